/*
 * Shows a list of work orders from OperationLogic and lets the user narrow it through the
 * WorkOrdersFilter screen. When the view is created, it starts a search for any unit and status
 * ("-1") from five days before today up to the end of today. A filter result with RESULT_OK starts
 * the same background task with the returned unit, status and dates. Each
 * AsyncTask_SearchWorkOrders shows the shared progress dialog, runs the query with the Registry
 * token off the main thread, and then either replaces the adapter data or shows a warning toast,
 * dismissing the dialog in a finally block.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.FragmentBase;
import general.Registry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.WorkOrders;

public class WorkOrdersList extends FragmentBase {
	
	public static final String TAG = "WorkOrdersList";
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on RESULT_FILTER.
	 */
	int RESULT_DETAIL=1002;
	int RESULT_FILTER=1001;
	
	ListView listView;
	GenericAdapter adapter;
	/**
	 * Shared by every search task: each onPreExecute overwrites it, and onPostExecute dismisses
	 * whichever dialog it holds at that moment.
	 */
	ProgressDialog progressDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		View rootView = inflater.inflate(R.layout.fragment_list, container, false);		
		
		try{
			listView=(ListView) rootView.findViewById(R.id.listview);
			View emptyView = rootView.findViewById(R.id.emptyElement);
			listView.setEmptyView(emptyView);
			
			// Rows start empty and are filled only when a search returns OK.
			adapter=new GenericAdapter(getActivity(), R.layout.item_work_order_list, new ArrayList<WorkOrders>(), 0) {
				@Override
				protected boolean ContainsString(Object data, CharSequence constraint) {						
					return true;
				}
				@Override
				protected void LoadItemView(View v, Object data, int position) {
					TextView txtTitle,txtDescription,txtUnitID,txtDate;
					try{
						WorkOrders wo=(WorkOrders) data;
						txtTitle=(TextView)v.findViewById(R.id.txtItemWorkOrderTitle);
						txtTitle.setText(wo.JobNumber);

						txtUnitID=(TextView)v.findViewById(R.id.txtUnitID);
						txtUnitID.setText(wo.UnitName);
						
						txtDescription=(TextView)v.findViewById(R.id.txtDescription);
						txtDescription.setText(wo.CustumerName);	
						
						txtDate=(TextView)v.findViewById(R.id.txtDate);
						// ActiveDate is shown exactly as the WorkOrders object holds it, with no
						// reformatting.
						txtDate.setText(wo.ActiveDate);
						
					}catch(Exception ex){
						ex.printStackTrace();
					}				
				}
			};
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try{
						WorkOrders wo=(WorkOrders)adapter.getItem(position);
						Intent passIntent = new Intent(getActivity(),WorkorderDetail.class);
						// The whole WorkOrders object goes to the detail screen under "data".
						passIntent.putExtra("data", wo);
						startActivityForResult(passIntent, RESULT_DETAIL);	
					}catch(Exception ex){ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onItemClick");}
				}
			});
			listView.setAdapter(adapter);
			adapter.SetData(new ArrayList<WorkOrders>());
			adapter.notifyDataSetChanged();			
			
			// The block below builds the default range. defaultDate is today as yyyy-MM-dd; parsed
			// at 00:00 and moved back five days it gives the start, and parsed at 23:59 it gives
			// the end. If today is the 10th, the search runs from the 5th at 00:00 to the 10th at
			// 23:59, which is 143 h 59 min and within the 168 hours the filter screen accepts.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
			String dateFrom;
			String dateTo;
			String defaultDate;
			{
				Calendar calendar= Calendar.getInstance();
				defaultDate=(String) DateFormat.format("yyyy-MM-dd", new Date());  
				calendar.setTime(dateFormat.parse(defaultDate+" 00:00"));
				calendar.add(Calendar.DAY_OF_YEAR, -5);				
				dateFrom=(String) DateFormat.format("yyyy-MM-dd kk:mm", calendar.getTime());
				
				calendar= Calendar.getInstance();
				calendar.setTime(dateFormat.parse(defaultDate+" 23:59"));
				dateTo=(String) DateFormat.format("yyyy-MM-dd kk:mm", calendar.getTime());
			}
			
			// "-1" for unit and status matches the all entries that WorkOrdersFilter returns.
			AsyncTask_SearchWorkOrders downloadDataTask = new AsyncTask_SearchWorkOrders("-1","-1",dateFrom, dateTo);
			downloadDataTask.execute();	
			
			
			
		}catch(Exception ex){ex.printStackTrace();}
		return rootView;
	}	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {		
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
		menu.add(0, 0, 0, getString(R.string.filters_m)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Recognised by title, the same string used when the item is added in onCreateOptionsMenu.
		if (getString(R.string.filters_m).equals(item.getTitle())){
			
			Intent passIntent = new Intent(getActivity(),WorkOrdersFilter.class);
			startActivityForResult(passIntent, RESULT_FILTER);		
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onDetach() {
		super.onDetach();			
	}
	@SuppressWarnings("static-access")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Activity a=getActivity();
		// A cancelled filter screen returns RESULT_CANCELED, so the list stays as it was.
		if (resultCode==a.RESULT_OK){ 
			if (requestCode==RESULT_FILTER){					
				Bundle b=data.getExtras();
				String unitID=b.getString("UnitID");
				String statusID=b.getString("StatusID");
				String dateFrom=b.getString("DateFrom");
				String dateTo=b.getString("DateTo");
				// Each filter result starts a new task; the shown list is replaced only if this
				// search returns OK.
				AsyncTask_SearchWorkOrders downloadDataTask = new AsyncTask_SearchWorkOrders(unitID,statusID,dateFrom, dateTo);
				downloadDataTask.execute();	
			}
		}
	}

	private class AsyncTask_SearchWorkOrders extends AsyncTask<Context, String, Integer>{
		String serverMessage="";
		String unitId,statusId,dateFrom,dateTo;
		ArrayList<WorkOrders> resultList;
		public AsyncTask_SearchWorkOrders(String unitId,String statusId,String dateFrom,String dateTo){
			this.dateFrom=dateFrom;
			this.dateTo=dateTo;
			this.statusId=statusId;
			this.unitId=unitId;
		}
		@Override
		protected void onPreExecute() {
			// Indeterminate dialog with no title, shown on the main thread before the background
			// work starts.
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.getting_information), true);
		 };
		@Override
		protected Integer doInBackground(Context... params) {
			
			beRestCallResult result=null;
			// -1 remains the code when OperationLogic leaves result null, and an exception sets 10
			// instead; onPostExecute maps either through enumErrorCode.fromInteger.
			int resultCode=-1;
			try{
				Registry r=Registry.GetInstance();
				String token=r.GetAttributeAsString("Token");				
				OperationLogic oLogic=new OperationLogic();
				// The token and all four filter values go to getWorkOrders on the background
				// thread; the returned list is read later in onPostExecute.
				resultList=oLogic.getWorkOrders(token, unitId, statusId, dateFrom, dateTo);
				result=oLogic.result;				
				if (result!=null){
					resultCode=result.ErrorCode.getValue();
					// The server text is kept only for codes other than OK, where the
					// SERVERMESSAGE branch shows it.
					if (result.ErrorCode!=beRestCallResult.enumErrorCode.OK)
						serverMessage=result.Result;
				}	
			}catch(Exception ex){
				ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "doInBackground");
				resultCode=10;
				// onProgressUpdate only calls the superclass, so this "MSG" update changes nothing
				// on screen.
				publishProgress("MSG",resultCode+"");							
			}
			return resultCode;
		}
		@Override
		protected void onProgressUpdate(String... values) {
			try{
				super.onProgressUpdate(values);
				
			}catch(Exception ex){ex.printStackTrace();}
		}
		@Override
		protected void onPostExecute(Integer result) {
			try {
				super.onPostExecute(result);
				// Codes not listed in the switch change neither the list nor the toasts; the
				// finally block still dismisses the dialog.
				beRestCallResult.enumErrorCode resultEnum = beRestCallResult.enumErrorCode.fromInteger(result);
				switch (resultEnum){
					case OK:
						adapter.SetData(resultList);
						adapter.notifyDataSetChanged();
						break;
					case SERVERMESSAGE:
						ShowToast(serverMessage,ActivityBase.ToastType.Warning);
						break;
					case CONNECTION_ERROR:
					case CONNECTION_DISABLED:
					case REQUEST_EXCEPTION:
					case RESPONSE_INVALID:
						ShowToast(getString(R.string.error_connection),ActivityBase.ToastType.Warning);
						break;
				}
			} catch (Exception e) {
				ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onPostExecute");
			}finally{
				if (progressDialog!=null)
				progressDialog.dismiss();
			}
		}
	}
	
}
