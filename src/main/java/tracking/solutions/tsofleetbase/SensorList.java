/*
 * Shows the sensors of one selected unit in a list and lets the user open a sensor's detail, view
 * its heartbeat list, or snooze several sensors at once. The unit comes from the "unitPreference"
 * entry in Registry when the view is built, or from the FilterUnits screen. Either way
 * AsyncTask_LoadInfo fetches the unit's sensors into the adapter and resets intSelectArray. The
 * snooze button toggles edit mode, in which row taps flip 0/1 flags in intSelectArray. The
 * options-menu item then opens a duration popup whose choice drives AsyncTask_Snooze. Both tasks
 * share the single progressDialog field and hold no lock.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;
import general.FragmentBase;
import general.Registry;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.Sensors;
import tracking.solutions.tsofleetbase.entities.Units;
import tracking.solutions.tsofleetbase.entities.Users;

import utilities.AppConstants;
import utilities.Utilities;

public class SensorList extends FragmentBase{
	public static String TAG = "SensorList";
	View view;
	LinearLayout lyBarBottom;
	ListView listView;
	GenericAdapter adapter;
	ProgressDialog progressDialog;
	TextView btnHeartBeat, btnSnooze, btnUnitInfo, txtLastCheckin;
	/**
	 * Menu kept from onCreateOptionsMenu so the snooze toggle and a successful snooze can later
	 * add or clear the action item.
	 */
	Menu _menu;
	ScrollView scrollView1;
	/**
	 * Unit whose sensors are listed; stays null until a preference match or a FilterUnits result
	 * sets it, and while null no reload runs in onActivityResult.
	 */
	Units unit;
	boolean isEdit = false;
	/**
	 * Request codes passed to startActivityForResult; only RESULT_UNITFILTER is checked against
	 * requestCode, and a reload follows any returning request.
	 */
	int RESULT_UNITFILTER = 1001;
	int RESULT_SENSORDETAIL = 1002;
	int RESULT_SENSORHEARTBEAT = 1003;
	PopupMenu popup;
	/**
	 * One flag per adapter row, 1 meaning selected for snooze; it is rebuilt at the list's size
	 * after each successful load, on leaving edit mode and after a snooze.
	 */
	int[] intSelectArray;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu starts empty; the snooze item is added only while in edit mode.
		menu.clear();
		_menu = menu;
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean opSel = false;
		try {
			// The scan looks for any selected row; with none, a warning toast is shown instead of
			// the duration popup.
			for (int i = 0; i < intSelectArray.length; i++) {
				if(intSelectArray[i] == 1)
					opSel = true;
			}
			
			if(opSel)
				popup.show();
			else
				ShowToast(getString(R.string.selecting_lest_sensor), ActivityBase.ToastType.Warning);
			
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onOptionsItemSelected");
		}
		return true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			getActivity().setTitle(getString(R.string.sensors));
			
			view = inflater.inflate(
					R.layout.fragment_sensor_list, container, false);

			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			Registry registry = Registry.GetInstance();

			lyBarBottom = (LinearLayout) view.findViewById(R.id.lyBarBottom);
			btnHeartBeat = (TextView) view.findViewById(R.id.btnHeartBeat);
			
			btnSnooze = (TextView) view.findViewById(R.id.btnSnooze);
			btnSnooze.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Entering edit mode adds the always-visible snooze action; leaving it removes
					// that action and clears all selections by allocating a fresh zeroed array.
					isEdit = !isEdit;
					if (isEdit) {
						btnSnooze.setText(R.string.cancel);						
						_menu.add(0,0, 0, getString(R.string.snooze)).setShowAsAction(
								MenuItem.SHOW_AS_ACTION_ALWAYS);
					} else {
						btnSnooze.setText(R.string.snooze);
						_menu.clear();
						intSelectArray = new int[adapter.getAllItems().size()];

					}
					// Rows are redrawn because LoadItemView shows or hides the check image
					// depending on isEdit.
					adapter.notifyDataSetChanged();
					AppConstants.setListViewHeightBasedOnChildren(listView);
				}
			});			
			
			btnHeartBeat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Opens the heartbeat results for the current unit, which may still be null if
					// no unit was picked.
					Intent intent = new Intent(getActivity(),
							SensorListResults.class);
					intent.putExtra("unitInfo", unit);
					intent.putExtra("type", SensorListResults.enumSensorResultType.HeartBeatList.Value);
					startActivityForResult(intent, RESULT_SENSORHEARTBEAT);
				}
			});			

			
			// Eight fixed durations; the listener matches the chosen title back to a minute count.
			popup = new PopupMenu(getActivity(), btnSnooze, Gravity.CENTER_HORIZONTAL);
			popup.getMenu().add(getString(R.string.ten_min));
			popup.getMenu().add(getString(R.string.thirty_min));
			popup.getMenu().add(getString(R.string.one_hour));
			popup.getMenu().add(getString(R.string.three_hour));
			popup.getMenu().add(getString(R.string.eight_hour));
			popup.getMenu().add(getString(R.string.one_day));
			popup.getMenu().add(getString(R.string.two_day));
			popup.getMenu().add(getString(R.string.three_day));
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem mItem) {
					// Snooze duration in minutes for the chosen entry
					String minutes = "";
					// Titles are compared against the same string resources used to build the
					// popup, e.g. the one_day entry maps to 1440 (24 × 60); a title matching none
					// yields "0".
					minutes = mItem.getTitle().equals(getString(R.string.ten_min)) ? "10"
							: mItem.getTitle().equals(getString(R.string.thirty_min)) ? "30"
									: mItem.getTitle().equals(getString(R.string.one_hour)) ? "60"
											: mItem.getTitle().equals(getString(R.string.three_hour)) ? "180"
													: mItem.getTitle().equals(getString(R.string.eight_hour)) ? "480"
															: mItem.getTitle().equals(getString(R.string.one_day)) ? "1440"
																	: mItem.getTitle().equals(getString(R.string.two_day)) ? "2880"
																			: mItem.getTitle().equals(getString(R.string.three_day)) ? "4320" : "0";
					
					new AsyncTask_Snooze().execute(minutes);
					
					return true;
				}
			});
			
			btnUnitInfo = (TextView) view.findViewById(R.id.btnUnitInfo);
			scrollView1 = (ScrollView) view.findViewById(R.id.scrollView1);
			txtLastCheckin = (TextView) view.findViewById(R.id.txtLastCheckin);
			btnUnitInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							FilterUnits.class);
					// Requests a single unit; the pick comes back in onActivityResult under the
					// "result" key.
					intent.putExtra("Type", FilterUnits.enumFilterUnitsType.SINGLE.Value);
					startActivityForResult(intent, RESULT_UNITFILTER);
				}
			});

			adapter = new GenericAdapter(getActivity(),
					R.layout.item_sensor_list, new ArrayList<Object>(),0) {
				@Override
				protected boolean ContainsString(Object obj,
						CharSequence filterText) {
					// Accepts every item, so any filter text leaves the list unchanged.
					return true;
				}

				@SuppressWarnings("deprecation")
				@Override
				protected void LoadItemView(View view, final Object obj,int position) {

					try {
						final Sensors item = (Sensors) obj;
						ImageView imgSel = (ImageView) view.findViewById(R.id.imgSel);
						// In edit mode the check image reflects intSelectArray at this row
						// position, so the array must be at least as long as the list.
						if(isEdit)
						{
							imgSel.setVisibility(View.VISIBLE);
							if(intSelectArray[position] == 0)
								imgSel.setImageDrawable(Utilities.GetDrawable(getActivity(), R.drawable.check_unselect));
							else
								imgSel.setImageDrawable(Utilities.GetDrawable(getActivity(), R.drawable.check_select));
						}
						else
							imgSel.setVisibility(View.GONE);
						
						TextView txtItemList = (TextView) view
								.findViewById(R.id.txtItemList);
						txtItemList.setText(item.Name);
						
						final TextView txtSubItemList = (TextView) view
								.findViewById(R.id.txtSubItemList);
						final ImageView imgIcon = (ImageView) view
								.findViewById(R.id.imgIcon);
						
						TextView txtEmails = (TextView) view.findViewById(R.id.txtEmails);

						// Collects the third comma-separated field of each NotifyTo entry, e.g.
						// entries "a,b,x" and "c,d,y" give "(x; y)"; entries with fewer than three
						// fields add nothing, and the separator is only added once something
						// precedes it.
						String Emails = "(";
						
						for(String str : item.NotifyTo)
						{
							if(!Emails.equals("("))
								Emails += "; ";
							
							String[] values = str.split(",");
							if(values.length>2)
								Emails +=values[2];
						}
						
						Emails += ")";
						
						// An empty result, including an empty NotifyTo, is replaced by the
						// not_alerts text.
						if(Emails.equals("()"))
							Emails = "(" + getString(R.string.not_alerts) + ")";
						
						txtEmails.setText(Emails);
						
						
						txtSubItemList.setText(item.Label);
						// Non-bit sensors also show their range after the name and their value
						// format after the label.
						if (!item.IsBit) {
							txtItemList.setText(item.Name + " (" + item.MinValue + " - " + item.MaxValue + ")");
							txtSubItemList.setText(item.Label +" - "+ item.ValueFormat);
						}

						// Status 1 paints the subtitle green; any other status paints it red and,
						// below, selects the red icon variant.
						if (item.Status == 1) {
							txtSubItemList.setTextColor(Utilities.GetColor(
									getActivity(), R.color.green));
						} else {
							txtSubItemList.setTextColor(Utilities.GetColor(
									getActivity(), R.color.red));
						}

						// Icons containing "http" are downloaded on a separate thread and set on
						// the UI thread; any failure is swallowed and the image is left as it was.
						if (item.Icon.contains("http")) {
							Thread thread = new Thread(new Runnable() {

								@Override
								public void run() {
									// a potentially time consuming task
									try {
										URL url = new URL(item.Icon);
										HttpURLConnection conn = (HttpURLConnection) url
												.openConnection();
										conn.connect();
										final Bitmap bmp = BitmapFactory
												.decodeStream(conn
														.getInputStream());
										conn.disconnect();
										getActivity().runOnUiThread(
												new Runnable() {
													public void run() {
														imgIcon.setImageBitmap(bmp);
													}
												});
									} catch (Exception e) {

									}

								}
							});
							thread.start();
						} else {
							
							String strID = item.Status == 1 ? "" : "Red.png";
							
							// Builds a drawable resource name, e.g. "temp120_0.png" with status 0
							// becomes "temp120_0Red.png", then "temp120_0Red", "temp_0Red",
							// "tempRed", and finally "tempred"; with status 1 the same input ends
							// as "temp".
							String Icon = item.Icon.replace(".png", strID).replace(".png", "").replace("120", "").replace("_0", "").toLowerCase();
							imgIcon.setImageResource(getActivity().getResources()
									.getIdentifier(Icon, "drawable", getActivity().getPackageName()));

						}

					} catch (Exception ex) {
						ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "loadSensorList");
					}
				}
			};

			listView = (ListView) view.findViewById(R.id.listview);
			listView.setEmptyView(view.findViewById(R.id.emptyElement));
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> av, View view,
						final int pos, long l) {
					try {
						// Outside edit mode a tap opens the sensor's detail with its unit; in edit
						// mode it only toggles that row's selection flag.
						if(!isEdit)
						{
							Sensors item = (Sensors) adapter.getItem(pos);
							Intent intent = new Intent(getActivity(),
									SensorDetail.class);
							intent.putExtra("sensorInfo", item);
							intent.putExtra("unitInfo", unit);
							startActivityForResult(intent, RESULT_SENSORDETAIL);
						}
						else
						{
							intSelectArray[pos] = intSelectArray[pos] == 0 ? 1: 0;
							adapter.notifyDataSetChanged();
						}
					} catch (Exception ex) {
						ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onItemClick");
					}
				}
			});			
					
			// A stored unit preference is matched by ID against the "Units" list in Registry; on
			// the first match the unit is shown and its sensors load, and with no match nothing
			// loads.
			if(registry.GetAttributeAsString("unitPreference").length()>0)
			{
				String unitPreference = registry.GetAttributeAsString("unitPreference");
				ArrayList<Units> arrList = (ArrayList<Units>) registry.GetAttribute("Units");
				
				for (int i = 0; i < arrList.size(); i++) {
					Units itm = arrList.get(i);
					if(itm.ID.equals(unitPreference))
					{
						unit = itm;
						btnUnitInfo.setText(unit.ShortName);
				
						lyBarBottom.setVisibility(View.VISIBLE);

						AsyncTask_LoadInfo asyncLoadInfo = new AsyncTask_LoadInfo(unit.ID);
						asyncLoadInfo.execute(getActivity());
						break;
					}
				}
				
			}				
			
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreateView");
		}
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only an OK result from the unit filter with a "result" extra replaces the unit and
		// reveals the bottom bar.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == RESULT_UNITFILTER) {
				Bundle bundle = data.getExtras();
				if(bundle != null)
				{
					if (bundle.containsKey("result")) {
						unit = (Units) bundle.get("result");
						btnUnitInfo.setText(unit.ShortName);				
						lyBarBottom.setVisibility(View.VISIBLE);
					}
				}
			}
			
		}		
		
		// Sensors are reloaded after every returning screen, whatever its result code, as long as
		// a unit is set.
		if (unit != null) {
			AsyncTask_LoadInfo asyncLoadInfo = new AsyncTask_LoadInfo(unit.ID);
			asyncLoadInfo.execute(getActivity());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	/**
	 * Sends the selected sensors and a minute count to the server, then on success leaves edit
	 * mode and clears the selection.
	 */
	private class AsyncTask_Snooze extends AsyncTask<String, String, Integer> {
		private String serverMessage = "";
		/**
		 * Set by sensorSnooze and read only on an OK error code.
		 */
		Boolean snoozed;
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), "",
					getString(R.string.getting_information), true);
		}

		@Override
		protected Integer doInBackground(final String... args) {
			try {
				Registry registry = Registry.GetInstance();
				OperationLogic logic = new OperationLogic();
				String sensorList = "";
				// Builds a comma-terminated ID list, e.g. rows 0 and 2 selected with IDs 5 and 9
				// give "5,9,".
				for (int i = 0; i < adapter.getCount(); i++) {
					if (intSelectArray[i] != 0)
						sensorList +=((Sensors) adapter.getItem(i)).Id + ",";
				}
				
				String min = args[0]; 
	
				snoozed = logic.sensorSnooze(
						registry.GetAttributeAsString("Token"), sensorList, min);

				serverMessage = logic.result.Result;
				// The server's error code drives onPostExecute; its message is kept for the
				// SERVERMESSAGE case.
				return logic.result.ErrorCode.getValue();

			} catch (Exception ex) {
				ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "doInBackground");
				publishProgress("MSG", "10");
			}
			// Reached only after an exception; 10 is then mapped through fromInteger like any
			// other code.
			return 10;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			try {
				// Progress values are not shown; the update only defers to the base class.
				super.onProgressUpdate(values);
				
			} catch (Exception e) {
				ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onProgressUpdate", false);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				super.onPostExecute(result);
				switch (beRestCallResult.enumErrorCode.fromInteger(result)) {
				case OK:
						// An OK call can still report the sensors as not snoozed, which gives a
						// warning rather than the success toast.
						if (snoozed) {
							isEdit = false;
							btnSnooze.setText(R.string.snooze);
							_menu.clear();
							intSelectArray = new int[adapter.getAllItems().size()];
							adapter.notifyDataSetChanged();
							AppConstants.setListViewHeightBasedOnChildren(listView);
							ShowToast(getString(R.string.sensor_snooze), ActivityBase.ToastType.Succeed);
						} else
							ShowToast(getString(R.string.sensor_not_snooze), ActivityBase.ToastType.Warning);

					break;
				case SERVERMESSAGE:
					ShowToast(serverMessage, ActivityBase.ToastType.Warning);
					break;
				case CONNECTION_DISABLED:
				case CONNECTION_ERROR:
				case REQUEST_EXCEPTION:
				case RESPONSE_INVALID:
					ShowToast(getString(R.string.error_connection),
							ActivityBase.ToastType.Warning);
					break;
				default:
					break;
				}
			} catch (Exception ex) {
				ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onPostExecute");
			} finally {
				// Dismissal runs whether or not the switch threw.
				if (progressDialog != null)
					progressDialog.dismiss();
				while (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

		}
	}
	
	/**
	 * Fetches the sensors of one unit, passing the user's TemperatureUnit from Registry, and fills
	 * the adapter and header from the result.
	 */
	private class AsyncTask_LoadInfo extends
			AsyncTask<Context, String, Integer> {
		private String serverMessage = "";
		/**
		 * Server result, cast to a list of sensors only in the OK branch.
		 */
		Object resultList;
		String unitID = "";
		

		public AsyncTask_LoadInfo(String ID) {
			unitID = ID;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), "",
					getString(R.string.getting_information), true);
		}

		@Override
		protected Integer doInBackground(final Context... args) {
			try {
				Registry registry = Registry.GetInstance();

				OperationLogic logic = new OperationLogic();
				Users user = (Users) registry.GetAttribute("User");
				resultList = logic.getSensors(
						registry.GetAttributeAsString("Token"),
						unitID, user.TemperatureUnit);

				serverMessage = logic.result.Result;
				return logic.result.ErrorCode.getValue();

			} catch (Exception ex) {
				ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "doInBackground");
				publishProgress("MSG", "10");
			}
			return 10;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			try {
				super.onProgressUpdate(values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				super.onPostExecute(result);
				switch (beRestCallResult.enumErrorCode.fromInteger(result)) {
				case OK:
					// A non-empty result allocates one zeroed flag per sensor and shows the last
					// check-in taken from the first sensor only.
					adapter.SetData((ArrayList<Object>) resultList);
					if(((ArrayList<Object>) resultList).size() > 0)
					{
						intSelectArray = new int[((ArrayList<Object>) resultList).size()];
						
						scrollView1.setVisibility(View.VISIBLE);
						Sensors item = (Sensors) adapter.getItem(0);
						if(item.LastCheckin!=null)
						txtLastCheckin.setText(DateManagement.ConverToString(item.LastCheckin, "yyyy-MM-dd hh:mm a"));
						}
					else
					{
						// An empty result hides both the bottom bar and the list container and
						// leaves an empty selection array.
						lyBarBottom.setVisibility(View.GONE);
						scrollView1.setVisibility(View.GONE);
						intSelectArray = new int[0];
					}
					break;
				case SERVERMESSAGE:
					// Every error path empties the list so sensors of a previous unit are not left
					// on screen.
					adapter.SetData(new ArrayList<Object>());
					ShowToast(serverMessage, ActivityBase.ToastType.Warning);
					break;
				case CONNECTION_DISABLED:
				case CONNECTION_ERROR:
				case REQUEST_EXCEPTION:
				case RESPONSE_INVALID:
					adapter.SetData(new ArrayList<Object>());
					ShowToast(getString(R.string.error_connection),
							ActivityBase.ToastType.Warning);
					break;
				default:
					break;
				}
			} catch (Exception ex) {
				adapter.SetData(new ArrayList<Object>());
				ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onPostExecute");
			} finally {
				// The list is re-measured and the shared dialog dismissed on every outcome,
				// including exceptions.
				AppConstants.setListViewHeightBasedOnChildren(listView);
				if (progressDialog != null)
					progressDialog.dismiss();
				while (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
	}
}
