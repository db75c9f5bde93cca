/*
 * Lets the user pick a work-order search filter (a date-time range, one unit and one status) and
 * hands it back to the calling screen as Intent extras. LoadControls wires the four buttons. The
 * two date buttons keep their current DateTime in the view tag and edit it through a date/time
 * picker dialog. Unit and status are chosen in other activities, and their results arrive in
 * onActivityResult. The fields unit and status hold the current selection and start as an "all"
 * entry with ID "-1", unless a saved unit preference matches a registered unit. The Search menu
 * item checks the range and returns the extras with RESULT_OK.
 */
package tracking.solutions.tsofleetbase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import general.ActivityBase;
import general.DateManagement;
import general.Registry;

import java.util.ArrayList;

import org.joda.time.DateTime;

import tracking.solutions.tsofleetbase.entities.Units;
import tracking.solutions.tsofleetbase.entities.WorkOrderStatus;

public class WorkOrdersFilter extends ActivityBase {
	
	/**
	 * Request codes passed to startActivityForResult so that onActivityResult can tell which
	 * picker screen returned.
	 */
	int RESULT_SEARCH=1002;
	int RESULT_UNITFILTER=1001;
	int RESULT_STATUS=1003;
	
	TextView btnDateFrom;
	TextView btnDateTo;
	TextView btnUnitInfo;
	TextView btnStatus;
	
	/**
	 * Current unit and status choices, set in LoadControls and replaced by picker results; their
	 * IDs are what Search sends back, with "-1" meaning all.
	 */
	Units unit;
	WorkOrderStatus status;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_work_orders_filter);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		SetTitle(getString(R.string.work_orders), R.drawable.icon_cancel_48_white, false, true);
		ToolbarColor(R.color.blue_tso);
		
		this.LoadControls();
		
			
	}
	
	public void LoadControls(){
		try{
			btnDateFrom=(TextView) findViewById(R.id.btnDateFrom);
			btnDateTo=(TextView) findViewById(R.id.btnDateTo);
			btnUnitInfo=(TextView) findViewById(R.id.btnUnitInfo);
			btnStatus=(TextView) findViewById(R.id.btnStatus);
			
			
			// The default range is the whole current local day, from 00:00:00 here to 23:59:59
			// below, a span of 86,399 seconds.
			DateTime dtNow=DateManagement.LocalDateNow();			
			DateTime dtFrom=DateManagement.LocalConvertToDate(dtNow.getYear(),dtNow.getMonthOfYear(),dtNow.getDayOfMonth(),00,00,00,00);
						
			btnDateFrom=(TextView) findViewById(R.id.btnDateFrom);
			btnDateFrom.setText(DateManagement.ConverToString(dtFrom,"yyyy-MM-dd hh:mm a"));
			// The tag, not the 12-hour text, holds the value: the picker dialog and Search both
			// read the DateTime back from it, so the display format can change without affecting
			// either.
			btnDateFrom.setTag(dtFrom);
			btnDateFrom.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					try{
						String name = getString(R.string.from_title);
						// A fresh picker layout is inflated on each click, so every dialog starts
						// from the tag's value rather than from leftover picker state.
						final LinearLayout lila1= (LinearLayout) getLayoutInflater().inflate(R.layout.datetime_pickerdialog, null);
						final DatePicker dpDateDialog=(DatePicker)lila1.findViewById(R.id.dpDateDialog);
						final TimePicker tpTimeDialog=(TimePicker)lila1.findViewById(R.id.tpTimeDialog);
						
						DateTime dtCurrent= (DateTime) btnDateFrom.getTag();
						// DatePicker months are zero-based, Joda months start at 1
						dpDateDialog.updateDate(dtCurrent.getYear(), dtCurrent.getMonthOfYear()-1,dtCurrent.getDayOfMonth());
						// setHour and setMinute exist from API 23 on; older devices only offer
						// setCurrentHour and setCurrentMinute.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							tpTimeDialog.setHour(dtCurrent.getHourOfDay());
							tpTimeDialog.setMinute(dtCurrent.getMinuteOfHour());
				        }else{
				        	tpTimeDialog.setCurrentHour(dtCurrent.getHourOfDay());
							tpTimeDialog.setCurrentMinute(dtCurrent.getMinuteOfHour());
				        }
						AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(WorkOrdersFilter.this);
						alertDialogBuilderUserInput.setView(lila1).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					            try{
					            	// The picker month is zero-based, hence the +1, and seconds
					            	// are fixed at 0, so a picked time falls on a whole minute.
					            	// Only OK updates the text and tag; Cancel leaves both as they
					            	// were.
					            	DateTime dtSelected=DateManagement.LocalConvertToDate(dpDateDialog.getYear(),dpDateDialog.getMonth()+1,dpDateDialog.getDayOfMonth(),tpTimeDialog.getCurrentHour(),tpTimeDialog.getCurrentMinute(),00,00);					            	
					            	btnDateFrom.setText(DateManagement.ConverToString(dtSelected, "yyyy-MM-dd hh:mm a"));
					            	btnDateFrom.setTag(dtSelected);
					            }catch(Exception ex){ex.printStackTrace();}	            
					      }
					    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialogBox, int id) {
					       /*Cancel message	*/
					        }
					    });
						alertDialogBuilderUserInput.setTitle(name);
						
						AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
						alertDialogAndroid.show();
						
					}catch(Exception ex){
						ex.printStackTrace();
					}			
				}
			});
			
			btnDateTo=(TextView) findViewById(R.id.btnDateTo);
			// The end of the day keeps 59 seconds, so the default span is 23 h 59 min 59 s;
			// confirming this dialog later drops those seconds.
			DateTime dtTo=DateManagement.LocalConvertToDate(dtNow.getYear(),dtNow.getMonthOfYear(),dtNow.getDayOfMonth(),23,59,59,00);
						
			btnDateTo.setText(DateManagement.ConverToString(dtTo,"yyyy-MM-dd hh:mm a"));
			btnDateTo.setTag(dtTo);
			btnDateTo.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					try{
						String name = getString(R.string.to_title);
						final LinearLayout lila1= (LinearLayout) getLayoutInflater().inflate(R.layout.datetime_pickerdialog, null);
						final DatePicker dpDateDialog=(DatePicker)lila1.findViewById(R.id.dpDateDialog);
						final TimePicker tpTimeDialog=(TimePicker)lila1.findViewById(R.id.tpTimeDialog);
						
						DateTime dtCurrent= (DateTime) btnDateTo.getTag();
						// DatePicker months are zero-based, Joda months start at 1
						dpDateDialog.updateDate(dtCurrent.getYear(), dtCurrent.getMonthOfYear()-1,dtCurrent.getDayOfMonth());
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							tpTimeDialog.setHour(dtCurrent.getHourOfDay());
				        	tpTimeDialog.setMinute(dtCurrent.getMinuteOfHour());
						}else{
				        	tpTimeDialog.setCurrentHour(dtCurrent.getHourOfDay());
				        	tpTimeDialog.setCurrentMinute(dtCurrent.getMinuteOfHour());
						}
						AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(WorkOrdersFilter.this);
						alertDialogBuilderUserInput.setView(lila1).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					            try{
					            	DateTime dtSelected=DateManagement.LocalConvertToDate(dpDateDialog.getYear(),dpDateDialog.getMonth()+1,dpDateDialog.getDayOfMonth(),tpTimeDialog.getCurrentHour(),tpTimeDialog.getCurrentMinute(),00,00);					            	
					            	btnDateTo.setText(DateManagement.ConverToString(dtSelected, "yyyy-MM-dd hh:mm a"));
					            	btnDateTo.setTag(dtSelected);
					            }catch(Exception ex){ex.printStackTrace();}	            
					      }
					    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialogBox, int id) {
					       /*Cancel message	*/
					        }
					    });
						alertDialogBuilderUserInput.setTitle(name);
						
						AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
						alertDialogAndroid.show();
						
					}catch(Exception ex){
						ex.printStackTrace();
					}			
				}
			});
			
			// The Registry supplies the saved unit preference and the unit list below, and the
			// status list in the status click handler.
			Registry r=Registry.GetInstance();
			
			
			btnUnitInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent passIntent = new Intent(WorkOrdersFilter.this,FilterUnits.class);
					// The chosen Units comes back under "result" with request code
					// RESULT_UNITFILTER.
					passIntent.putExtra("Type", FilterUnits.enumFilterUnitsType.SINGLE_ALL.Value);
					startActivityForResult(passIntent,RESULT_UNITFILTER);
				}
			});
			
			//elemento por defecto			
			unit=new Units("-1",getString(R.string.all));
			btnUnitInfo.setText(unit.ShortName);
			
			status=new WorkOrderStatus("-1", getString(R.string.all));
			btnStatus.setText(status.StatusName);
			btnStatus.setOnClickListener(new View.OnClickListener() {			
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View v) {
					/*obtener estatus*/
					Registry r=Registry.GetInstance();
					// Cloning gives a separate list (sharing the same elements), so inserting the
					// all entry at index 0 leaves the list kept in the Registry unchanged for
					// later clicks.
					ArrayList<WorkOrderStatus> statuses=(ArrayList<WorkOrderStatus>)((ArrayList<WorkOrderStatus>)r.GetAttribute("WorkOrderStatus")).clone();
					
					/*agregar general*/
					String name = getString(R.string.all);
					statuses.add(0,new WorkOrderStatus("-1",name));
					
					Intent passIntent = new Intent(WorkOrdersFilter.this,List.class);
					passIntent.putExtra("Type", List.enumListType.SIMPLE_SELECT.Value);
					// The list screen returns the picked WorkOrderStatus under "result", which
					// onActivityResult handles for RESULT_STATUS.
					passIntent.putExtra("data", statuses);
					passIntent.putExtra("title", getString(R.string.send_to));
					startActivityForResult(passIntent, RESULT_STATUS);
				}
			});
			
			String unitSelectedID="";
			// An empty preference keeps the all unit. If a preference is set but no registered
			// unit has that ID, the loop ends without a match and all stays selected.
			if (r.GetAttributeAsString("unitPreference").length()>0){
				unitSelectedID=r.GetAttributeAsString("unitPreference");
				ArrayList<Units> units=(ArrayList<Units>) r.GetAttribute("Units");
				for(int i=0;i<units.size();i++){
					Units s=units.get(i);
					if (s.ID.equals(unitSelectedID)){
						unit=s;
						btnUnitInfo.setText(unit.ShortName);				
						break;
					}				
				}
			}
			
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
        // The item is recognised by its title in onOptionsItemSelected, not by its ID.
        menu.add(0, 0, 0, getString(R.string.search)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home ends the screen with RESULT_CANCELED and an empty Intent, so the caller starts no
		// new search.
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
		if (item.getTitle().equals(getString(R.string.search))){
			
			DateTime datetimeFrom=(DateTime) btnDateFrom.getTag();
			// The search string uses HH (00-23) without AM/PM, unlike the text shown on the buttons.
			// WorkOrdersList's default search sends the same (Android's DateFormat reads its kk as HH).
			String dateFrom=DateManagement.ConverToString(datetimeFrom, "yyyy-MM-dd HH:mm");
			
			DateTime datetimeTo=(DateTime) btnDateTo.getTag();
			String dateTo=DateManagement.ConverToString(datetimeTo, "yyyy-MM-dd HH:mm");
			
			// The span is cut to whole minutes before it becomes hours, and it must be over 0 and
			// at most 168 hours. The default day gives 86,399,000 ms, 1,439 min and about 23.98 h,
			// which is accepted. A To equal to or before From gives 0 or less and shows the
			// warning. A span of 168 h 0 min 59 s gives 10,080 min, exactly 168.0, and still
			// passes.
			long todayMillis = datetimeTo.getMillis() - datetimeFrom.getMillis(); 
			long todayMinutes = todayMillis / 1000 / 60; 
			float todayHours = todayMinutes / 60f;
			if (todayHours>0 && todayHours<=168){				
				// WorkOrdersList reads these four keys in its onActivityResult to start a new
				// search.
				Intent intent = new Intent();
				intent.putExtra("UnitID", unit.ID);
				intent.putExtra("StatusID", status.Id);
				intent.putExtra("DateFrom", dateFrom);
				intent.putExtra("DateTo", dateTo);
				setResult(RESULT_OK, intent);
				finish();
			}else
				this.ShowToast(getString(R.string.date_186_invalid), ToastType.Warning);
		}	
	
		super.onOptionsItemSelected(item);
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK replaces a selection. Any other result, which may carry no Intent, keeps the
		// previous unit or status.
		if (resultCode==RESULT_OK){ 
			// Both pickers use the key "result"; the request code decides whether it is cast to
			// Units or to WorkOrderStatus.
			Bundle b=data.getExtras();
			if (requestCode==RESULT_UNITFILTER){
				unit=(Units) b.get("result");
				btnUnitInfo.setText(unit.ShortName);
			}else if (requestCode==RESULT_STATUS){
				status=(WorkOrderStatus) b.get("result");
				btnStatus.setText(status.StatusName);
			}			
		}		
	}

}
