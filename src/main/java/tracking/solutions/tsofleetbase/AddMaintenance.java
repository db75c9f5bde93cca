/*
 * Records maintenance work for one fleet unit. The user picks a unit and then a task type, each
 * through the List activity started for a result, and sets date, cost, quantity and comments. Each
 * added task is stacked in a local list shown in a ListView. The Save menu item checks that a unit
 * is chosen, that at least one task exists and that the odometer parses. AsyncTask_AddMaintenance
 * then sends the tasks as URL-encoded JSON with the date, unit ID, odometer, user Mileskms and
 * token through OperationLogic.addMaintenance, and maps the result code to toasts. Picking a
 * different unit discards the chosen type and all pending tasks.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;
import general.Registry;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.MaintenanceSchedule;
import tracking.solutions.tsofleetbase.entities.MaintenanceSchudleTask;
import tracking.solutions.tsofleetbase.entities.MaintenanceUnits;
import tracking.solutions.tsofleetbase.entities.Users;

import utilities.AppConstants;

public class AddMaintenance extends ActivityBase
{
	/**************************************************************************************************
   /* 																									
   /* 	VARIABLES																						
   /* 																								
   /**************************************************************************************************/
	
	ProgressDialog progressDialog;
	
	TextView btnUnitInfo;
	TextView btnType;
	TextView btnDateFrom;
	EditText txtValueOdometer;
	EditText txtComments;
	EditText txtValueCost;
	EditText txtValueCant;
		
	TextView btnAdd;
	ListView listView;
	GenericAdapter adapter; 
	
	/**
	 * Extras of the launching intent. LoadControls and the unit button read it without a null
	 * check, so the activity has to be started with extras.
	 */
	Bundle bundle;
	/**
	 * Tasks waiting to be saved. The adapter is always refilled from this list, and row positions
	 * match its indexes.
	 */
	ArrayList<MaintenanceSchudleTask> listTaskAdd;
	/**
	 * Selected unit. While it is null the type picker ignores clicks and Save shows a warning.
	 */
	MaintenanceUnits unit;
	/**
	 * Task type used by the next Add. It is cleared after each add and whenever the unit changes.
	 */
	MaintenanceSchedule type;
	
	boolean initRefresh = false;
	
	/**
	 * Request codes that tell onActivityResult which picker returned.
	 */
	int RESULT_UNITSELECTOR = 1001;
	int RESULT_TYPE = 1002;	
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) 
	 {
		    super.onCreate(savedInstanceState);
		    
		    try
			{
		        setContentView(R.layout.fragment_add_maintenance);
		        
		        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);    
		        
		        // The home icon is set to a cancel image; onOptionsItemSelected treats home as
		        // cancel.
		        ToolbarColor(R.color.blue_tso);
		        SetTitle(getString(R.string.add_maintenance),R.drawable.icon_cancel_48_white,false,true);
		        
		        // The extras are read before LoadControls because LoadControls depends on them.
		        bundle = getIntent().getExtras();
		        LoadControls();
			}
			catch (Exception ex) 
			{
				ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
			}	
    }
	
	/**************************************************************************************************
	/* 																									
	/* 	ROUTINES																						
	/* 																									
	/**************************************************************************************************/

		    private void LoadControls()
			{
		    	try
				{
						initRefresh = true;
						
						/************************************************************************************/
						/* btnUnitInfo																		*/
						/************************************************************************************/
						btnUnitInfo = (TextView) findViewById(R.id.btnUnitInfo);
						btnUnitInfo.setText(getString(R.string.select_a_unit) );
						
						btnUnitInfo.setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View v)
							{
								// Unchecked cast of the "maintenances" extra. The list is shown in
								// SIMPLE_SELECT mode, and the chosen item comes back under
								// RESULT_UNITSELECTOR.
								ArrayList<MaintenanceUnits> list = (ArrayList<MaintenanceUnits>)bundle.get("maintenances"); 
								
								Intent i = new Intent(AddMaintenance.this, List.class);								
								i.putExtra("Type", List.enumListType.SIMPLE_SELECT.Value);
								i.putExtra("data",list);
								i.putExtra("title", getString(R.string.select_a_unit));
								startActivityForResult(i, RESULT_UNITSELECTOR);
							}
						});
						
						/************************************************************************************/
						/* btnType																			*/
						/************************************************************************************/
						btnType = (TextView) findViewById(R.id.btnType);
						btnType.setText(getString(R.string.select));
						
						btnType.setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View v)
							{
								// Task types come from the selected unit's Maintenance list, so a
								// click does nothing until a unit is chosen.
								if (unit!=null) 
								{								
									ArrayList<MaintenanceSchedule> list = unit.Maintenance;
									
									Intent i = new Intent(AddMaintenance.this, List.class);								
									i.putExtra("Type", List.enumListType.SIMPLE_SELECT.Value);
									i.putExtra("data",list);
									i.putExtra("title", getString(R.string.type));
									startActivityForResult(i, RESULT_TYPE);
								}
							}
						});
						
						/************************************************************************************/
						/* btnDateFrom																		*/
						/************************************************************************************/
						btnDateFrom = (TextView) findViewById(R.id.btnDateFrom);
						
						// Defaults to now. The tag holds the actual DateTime that is sent on save,
						// while the text is only a 12-hour display with an AM/PM marker.
						final DateTime dtFrom = DateManagement.LocalDateNow();		
						btnDateFrom.setText(DateManagement.ConverToString(dtFrom, "yyyy-MM-dd hh:mm a"));
						btnDateFrom.setTag(dtFrom);
							
						btnDateFrom.setOnClickListener(new View.OnClickListener() 
						{
								@Override
								public void onClick(View v) 
								{
									try 
									{
											LinearLayout dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.datetime_pickerdialog, null);
											
											final DatePicker dpDateDialog = (DatePicker) dialogLayout.findViewById(R.id.dpDateDialog);
											final TimePicker tpTimeDialog = (TimePicker) dialogLayout.findViewById(R.id.tpTimeDialog);
											
											// The pickers are preloaded from the tag, so reopening
											// the dialog shows the last accepted value.
											DateTime dateTime = (DateTime)btnDateFrom.getTag();
											// DatePicker months are zero-based, Joda months start at 1
											dpDateDialog.updateDate(dateTime.getYear(), dateTime.getMonthOfYear() - 1, dateTime.getDayOfMonth());
											
											// setHour and setMinute exist from API 23; older
											// devices use the deprecated setCurrentHour and
											// setCurrentMinute.
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
											{
												tpTimeDialog.setHour(dateTime.getHourOfDay());
												tpTimeDialog.setMinute(dateTime.getMinuteOfHour());
											}
											else
											{
												tpTimeDialog.setCurrentHour(dateTime.getHourOfDay());
												tpTimeDialog.setCurrentMinute(dateTime.getMinuteOfHour());
											}
											
											AlertDialog.Builder dialog = new AlertDialog.Builder(AddMaintenance.this);
													   dialog.setView(dialogLayout)
													   		 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
													   		 {
																@Override
																public void onClick(DialogInterface dialog, int which) 
																{										
																	try 
																	{
																		// The picker's zero-based month is shifted back by
																		// one, seconds and milliseconds are zeroed, and
																		// getCurrentHour is used on every API level.
																		DateTime localDate = DateManagement.LocalConvertToDate(dpDateDialog.getYear(),
																												 			   dpDateDialog.getMonth()+1,
																												 			   dpDateDialog.getDayOfMonth(),
																												 			   tpTimeDialog.getCurrentHour(),
																												 			   tpTimeDialog.getCurrentMinute(),
																												 			   0,0);
																		
																		
																		btnDateFrom.setText(DateManagement.ConverToString(localDate, "yyyy-MM-dd hh:mm a"));
																		// The tag is updated together with the text because
																		// the save task reads the date from the tag.
																		btnDateFrom.setTag(localDate);
																		
																	}
																	catch (Exception e)
																	{
																		// If conversion fails, the button keeps its previous
																		// date and tag.
																		e.printStackTrace();
																	}
																}  
															})											 
													   		 .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
													   		 {					 
																// Cancel leaves both the text and the tag unchanged.
																@Override
																public void onClick(DialogInterface dialog, int which) 
																{									
																		//Cancel, so do nothing
																}
													   		 });
													   
													   dialog.setTitle(getString(R.string.from_title));								   
													   AlertDialog alert = dialog.create();
													   alert.show();
									} 
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							});
						
								/************************************************************************************/
								/* txtValueOdometer																	*/
								/************************************************************************************/
								txtValueOdometer = (EditText) findViewById(R.id.txtValueOdometer);	
					
								/************************************************************************************/
								/* txtComments																		*/
								/************************************************************************************/
								txtComments =  (EditText) findViewById(R.id.txtComments);	
					
								/************************************************************************************/
								/* txtValueCost																	*/
								/************************************************************************************/
								txtValueCost =  (EditText) findViewById(R.id.txtValueCost);	
								
								/************************************************************************************/
								/* txtValueCant																	*/
								/************************************************************************************/
								txtValueCant =  (EditText) findViewById(R.id.txtValueCant);
								
								// These defaults parse as numbers, so a task can be added without
								// editing cost or quantity.
								txtValueCost.setText("0.00");
								txtValueCant.setText("0");
								
								/************************************************************************************/
								/* btnAdd																*/
								/************************************************************************************/
								btnAdd = (TextView) findViewById(R.id.btnAdd);
								btnAdd.setOnClickListener(new View.OnClickListener() 
								{
									@Override
									public void onClick(View v)
									{
										// A task type must be chosen before a task can be added;
										// otherwise a warning toast is shown.
										if (type!=null) 
										{
											try 
											{
												// The parse only validates; the parsed value is
												// discarded and the raw text is stored. Empty text
												// or "1,5" fails, shows a toast and adds nothing.
												Double.parseDouble(txtValueCost.getText().toString());																				
											}
											catch (Exception e)
											{
												ShowToast(getString(R.string.cost_valid),ToastType.Warning);
												return;
											}
											
											try 
											{
												Double.parseDouble(txtValueCant.getText().toString());																				
											}
											catch (Exception e)
											{
												ShowToast(getString(R.string.cant_valid),ToastType.Warning);
												return;
											}
											
											MaintenanceSchudleTask task = new MaintenanceSchudleTask();
											
											// The task's ID is the schedule ID of the chosen type.
											task.ID = type.ScheduleID;											
											task.Comments =txtComments.getText().toString();
											task.Cost =txtValueCost.getText().toString();
											task.Units =txtValueCant.getText().toString();
											task.TaskName =  type.TaskName;
											
											listTaskAdd.add(task);
											
											// The adapter is cleared and refilled from the whole
											// list rather than given only the new item.
											adapter.clear();                               
											adapter.addAll(listTaskAdd);
									        adapter.notifyDataSetChanged();
											
									        // The form is reset and the type cleared, so each task
									        // needs a fresh type pick. The unit stays selected.
									        txtComments.setText("");
									        txtValueCost.setText("0.00");
									        txtValueCant.setText("0");
									        
									        type = null;
									        btnType.setText(getString(R.string.select));
									        
									        // Called after every change to the number of rows.
									        AppConstants.setListViewHeightBasedOnChildren(listView);
										}
										else
										{
											ShowToast(getString(R.string.select_task),ToastType.Warning);
										}
									}
								});

						// Starts empty. ContainsString always returns true, so filtering never
						// hides a row.
						adapter = new GenericAdapter(this,R.layout.item_maintenance, new ArrayList<Object>(),0)
						{
							@Override
							protected boolean ContainsString(Object itemList,CharSequence constraint) 
							{return true;}
							
							@Override
							protected void LoadItemView(View v, Object itemList, int position) 
							{
								try 
								{
									// Rows are assumed to be MaintenanceSchudleTask. The first
									// detail line reads cost label, Cost, " - ", quantity label,
									// Units.
									MaintenanceSchudleTask item = (MaintenanceSchudleTask)itemList;
									
									TextView txtText = (TextView) v.findViewById(R.id.txtTextList);
									txtText.setText(item.TaskName);
									
									TextView txtDetailList1 = (TextView) v.findViewById(R.id.txtDetailList1);
									txtDetailList1.setText(getString(R.string.cost_title)+item.Cost +" - "+getString(R.string.cant_title)+item.Units);
									
									TextView txtDetailList2 = (TextView) v.findViewById(R.id.txtDetailList2);
									txtDetailList2.setText(item.Comments);
									
									TextView txtDetailList3 = (TextView) v.findViewById(R.id.txtDetailList3);
									// The third detail line and the image in the shared item
									// layout are not used here.
									txtDetailList3.setVisibility(View.GONE);
									
									ImageView imgListview = (ImageView) v.findViewById(R.id.imgListview);
									imgListview.setVisibility(View.GONE);
									
									adapter.notifyDataSetChanged();
								}
								catch (Exception e) 
								{
									e.printStackTrace();
								}
							}
						};
						listView = (ListView) findViewById(R.id.listview);
						listView.setAdapter(adapter);
						
						// A long press on a row opens the Delete context menu.
						registerForContextMenu(listView);
						
						// The list is created after the adapter, so adding it here leaves the
						// adapter empty.
						listTaskAdd = new ArrayList<MaintenanceSchudleTask>();
						adapter.addAll(listTaskAdd);						
						
						/************************************************************************************/
						/* Values																			*/
						/************************************************************************************/
						if (bundle.containsKey("maintenanceUnit"))
						{
							// Preselected unit from the caller. The odometer keeps only digits and
							// dots, so "12,345 km" becomes "12345".
							unit =(MaintenanceUnits) bundle.get("maintenanceUnit");
							btnUnitInfo.setText(unit.ShortName);
							txtValueOdometer.setText(unit.Odometer.replaceAll("[^\\d.]", ""));
							
							// A preselected schedule is only honoured when a preselected unit is
							// also present.
							if (bundle.containsKey("maintenanceSchedule"))
							{
								 type =(MaintenanceSchedule) bundle.get("maintenanceSchedule");
								 btnType.setText(type.TaskName);
							}
						}
				}
				catch(Exception ex)
				{
					ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadControls");	
				}
			}
		 
		  @Override
			protected void onActivityResult(int requestCode, int resultCode,
					Intent data) 
			{
				super.onActivityResult(requestCode, resultCode, data);
			  
				// A cancelled pick leaves unit, type and tasks unchanged.
				if (resultCode==RESULT_OK)
				{
					if (requestCode==RESULT_UNITSELECTOR) 
					{						 
						 // Task types belong to the unit, so a new unit clears the chosen type and
						 // every pending task.
						 unit = (MaintenanceUnits) data.getExtras().get("result");
						 
						 btnUnitInfo.setText(unit.ShortName);
						 
						type = null;
				        btnType.setText(getString(R.string.select));
				        
				        // A fresh list instance is handed to the adapter through SetData.
				        listTaskAdd = new ArrayList<MaintenanceSchudleTask>();
				        adapter.clear();
				        adapter.SetData(listTaskAdd);
				        adapter.notifyDataSetChanged();
				        AppConstants.setListViewHeightBasedOnChildren(listView);
	
					}		
					else if (requestCode==RESULT_TYPE)  
					{
						 type = (MaintenanceSchedule) data.getExtras().get("result");
						 btnType.setText(type.TaskName);
					}
				}
			  
			}
		  
		  /**************************************************************************************************
			/* 																									
			/* 	MENU																						
			/* 																									
			/**************************************************************************************************/			
			@Override
			public boolean onCreateOptionsMenu(Menu menu) 
			{
				// The menu holds only Save, always shown as an action.
				menu.clear();
				
				MenuItem mit = menu.add( Menu.NONE, 0, 0, getString(R.string.save));
			     mit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			     
			     return super.onCreateOptionsMenu(menu);
			}
			
			@Override
			public boolean onOptionsItemSelected(MenuItem item) 
			{
				// Home acts as cancel. There is no return here, but the title check that follows
				// does not match this item.
				if (item.getItemId() == android.R.id.home)					
				{ 
					Intent result = new Intent();
					setResult(RESULT_CANCELED, result);
					finish();
				}
				
				// The Save item is identified by its title text.
				if (getString(R.string.save).equals(item.getTitle()))
				{					
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					
					if (unit!=null) 
					{				
						// At least one task is required, and the odometer must parse as a double
						// before sending.
						if (listTaskAdd.size()>0)
					    {						
							try 
							{
								Double.parseDouble(txtValueOdometer.getText().toString());
								
							}
							catch (Exception e)
							{
								ShowToast(getString(R.string.odometer_valid),ToastType.Warning);
								// Returning true consumes the event without starting the save.
								return true;
							}
							
							new AsyncTask_AddMaintenance().execute();
					    }
					    else
					    {
					    	ShowToast(getString(R.string.add_lest_maintenance),ToastType.Warning);
					    }
					}
					else
					{
						ShowToast(getString(R.string.select_a_unit),ToastType.Warning);
					}
				}
				// super is called for every item, and the method always reports the event as
				// handled.
				super.onOptionsItemSelected(item);
				
			    return true;
			}
			 
			/**************************************************************************************************
			/* 																									
			/* 	MENU CONTEXT																						
			/* 																									
			/**************************************************************************************************/
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
			    menu.clear();
			    
			    // Delete is the only context item, offered for any row.
			    MenuItem mit = menu.add(Menu.NONE, 0, 0, getString(R.string.delete));
			         mit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    
			    super.onCreateContextMenu(menu, v, menuInfo);
			}
			
			@Override
			public boolean onContextItemSelected(MenuItem item) 
			{	
					if (getString(R.string.delete).equals(item.getTitle()))
					{
						// info.position is the long-pressed row, which matches the listTaskAdd
						// index because the adapter is filled in list order.
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
						
						listTaskAdd.remove(info.position);
						adapter.SetData(listTaskAdd);
						AppConstants.setListViewHeightBasedOnChildren(listView);
					}
					return super.onContextItemSelected(item);
			}
			
			 /**************************************************************************************************
			/* 																									
			/* 	SAVE																						
			/* 																									
			/**************************************************************************************************/				 
			private class AsyncTask_AddMaintenance extends AsyncTask<Context, String, Integer>
			{
				/**
				 * Boolean returned by addMaintenance. It is only consulted when the result code is
				 * OK.
				 */
				boolean resultBolean;
				
				/**
				 * Filled from res.Result when the call returns a non-OK code, and shown for
				 * SERVERMESSAGE.
				 */
				private String serverMessage="";
					
				@Override
				protected void onPreExecute() 
				{
					// Indeterminate dialog that blocks the screen while sending.
					progressDialog = ProgressDialog.show(AddMaintenance.this, "", getString(R.string.sending_message),true);
				}
				
				@Override
				protected Integer doInBackground(Context... params)
				{	
					// Stays -1 when businessLogic.result is null; onPostExecute then passes -1
					// through fromInteger.
					int errorCode = -1;	
					try 
					{
							Registry registry = Registry.GetInstance();
							OperationLogic businessLogic = new OperationLogic();
							
							final DateTime dtTime = (DateTime)btnDateFrom.getTag();
																						
							JSONArray array = new JSONArray();				
							// Each pending task is serialized with its own getJSONObject into one
							// JSON array.
							for(int i=0; i<listTaskAdd.size(); i++)
							{
								JSONObject jTask = listTaskAdd.get(i).getJSONObject();
								array.put(jTask);
							}		
							
							// The array text is URL-encoded as UTF-8 before it is passed on.
							String listTask = URLEncoder.encode(array.toString(), "UTF-8");
							
				            Users user = (Users)registry.GetAttribute("User");
				            
				            // The date is sent in 24-hour "yyyy-MM-dd HH:mm" form, unlike the
				            // 12-hour display on the button.
				            resultBolean = businessLogic.addMaintenance(registry.GetAttributeAsString("Token"),
																 	    DateManagement.ConverToString(dtTime, "yyyy-MM-dd HH:mm"),
																	    unit.ID,																	 
																	    txtValueOdometer.getText().toString(),
																	    user.Mileskms,																		    
																	    listTask);			  				       		
			                      			 
			    			 beRestCallResult res = businessLogic.result;
							 if (res != null) 
							 {									
								 // The numeric code is kept for onPostExecute, and the server's
								 // text is captured only for non-OK codes.
								 errorCode = res.ErrorCode.getValue();
								 if (res.ErrorCode != beRestCallResult.enumErrorCode.OK)
								 {										 			
									 serverMessage = res.Result;									 			
								 }																		
							 }			    			            			    		
					}
					catch (Exception e) 
					{
						ExceptionManager.Publish(e, getClass().getSimpleName(), "doInBackground");
						// onProgressUpdate only calls super, so this update shows nothing. The
						// returned code 10 is what onPostExecute maps.
						publishProgress("MSG", "10");
						errorCode=10;
					}
			        					
					return errorCode;
				}
				
				@Override
				protected void onProgressUpdate(String... values) 
				{
					try 
					{
						super.onProgressUpdate(values);	
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				
				@Override
				protected void onPostExecute(Integer errorCode) 
				{			
					try 
					{
						super.onPostExecute(errorCode);						
						// The integer is mapped back to enumErrorCode to choose the feedback.
						switch (beRestCallResult.enumErrorCode.fromInteger(errorCode))
						{
									case OK: 		
											 // OK with a false result shows an error and keeps the
											 // screen open with its tasks. Success sets RESULT_OK
											 // and closes.
											 if (resultBolean)
											 {												 
												 ShowToast(getString(R.string.maintenance_add),ToastType.Succeed);													 
												 setResult(RESULT_OK);
												 finish();
											 }
											 else
											 {
												 ShowToast(getString(R.string.maintenance_not_add),ToastType.Error);
											 }
											 break; 	
											 
									// All request and connection failures share one
									// connection-error toast.
									case REQUEST_EXCEPTION : 
									case RESPONSE_INVALID : 
									case CONNECTION_DISABLED : 
									case CONNECTION_ERROR : 
											ShowToast(getString(R.string.error_connection),ToastType.Error);
											break;
											
									case SERVERMESSAGE : 
											ShowToast(serverMessage, ToastType.Error);												
											break;	
											
									// Any other code shows no message, but the progress dialog is
									// still dismissed.
									default:break;						
					    }											
			    	} 
					catch (Exception e) 
					{
						ExceptionManager.Publish(e, getClass().getSimpleName(), "onPostExecute");
					}
					
					finally 
					{
						// The progress dialog is dismissed on every path, including exceptions.
						if (progressDialog!=null) progressDialog.dismiss();
					}
			  }
			}
}
