/*
 * Lists the user's units with event date, name, address and an event icon, and opens a unit on
 * GenericMap when its row is tapped. onCreateView builds the adapter and the click listener, then
 * starts AsyncTask_LoadInfo. That task reads the "Token" from Registry and calls
 * OperationLogic.getUnitsInfo off the main thread. In onPostExecute it either fills the adapter or
 * shows a warning toast, depending on the error code. The progressDialog field is set in
 * onPreExecute and dismissed when the task ends.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.FragmentBase;
import general.Registry;

import java.util.ArrayList;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.Units;

public class UnitStatus extends FragmentBase 
{
	public static String TAG = "UnitStatus";
	View view;
	GenericAdapter adapter;		
	ListView listView;
	Object value;
	String type;
	/**
	 * Request code for the map screen; the fragment defines no onActivityResult, so the result is
	 * not read.
	 */
	int RESULT_VIEWMAP = 1001;
	ProgressDialog progressDialog;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);			
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {		
    	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		view = inflater.inflate(R.layout.fragment_list, container, false);		
		
		adapter = new GenericAdapter(getActivity(),R.layout.item_status_list,new ArrayList(),0) 
		{
    		@Override
    		protected boolean ContainsString(Object item, CharSequence constraint) 
    		{
    			// Any filter constraint keeps every unit.
    			return true;
    		}
    		
    		@Override
    		protected void LoadItemView(View itemView, Object item, int pos) 
    		{    			
    			try 
    			{    				
	    			Units unit = (Units)item;
	    			TextView txtDateList = (TextView)itemView.findViewById(R.id.txtDateList);
	    			TextView txtTextList = (TextView)itemView.findViewById(R.id.txtTextList);
	    			TextView txtDetailList = (TextView)itemView.findViewById(R.id.txtDetailList);
	    			ImageView listImg = (ImageView)itemView.findViewById(R.id.imgListview);
	    			
	    			txtDateList.setText(unit.EventDate);	    			
	    			txtTextList.setText(unit.ShortName);	    			
	    			txtDetailList.setText(unit.Address);
	    			// The icon is chosen by UnitsLocator from the unit's event code together with
	    			// its direction.
	    			listImg.setImageDrawable(UnitsLocator.getIconEventDrawable(UnitStatus.this.getActivity(), unit.EventCode,unit.Direction));
	    			
	    		}
    			catch (Exception e) { ExceptionManager.Publish(e, getClass().getSimpleName(), "LoadItemView"); }
    		}
    	};
    	
    	listView = (ListView)view.findViewById(R.id.listview);
    	listView.setAdapter(adapter);    	
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int pos,long id) 
			{
				try 
				{
					Units unit = (Units) adapter.getItem(pos);
					// Units flagged Sleep or Suspended ignore the tap: no map opens and no message
					// is shown.
					if(!unit.Sleep && !unit.Suspended)
					{
						Intent intentGenericMap = new Intent(getActivity(), GenericMap.class);
						intentGenericMap.putExtra("type", GenericMap.enumGenericMapType.ViewPoint.Value);
						// GenericMap takes a list under the data key, so the single unit is
						// wrapped in a one-element list.
						ArrayList<Units> listUnits = new ArrayList<Units>();
						listUnits.add(unit);
						intentGenericMap.putExtra("data", listUnits);
						startActivityForResult(intentGenericMap, RESULT_VIEWMAP);	
					}
				} 
				catch (Exception e) 
				{
					ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onItemClick");
				}			
			}
		});
    	
    	// Loaded once each time the view is created; nothing else in this fragment reloads the
    	// list.
    	new AsyncTask_LoadInfo().execute(getActivity());
		return view;
    }
    
	@Override
	public void onDetach() 
    {
		super.onDetach();	
	}
    		
	private class AsyncTask_LoadInfo extends AsyncTask<Context, String, Integer>
	{
		Object resultList;
		private String serverMessage = "";
		
		@Override
		protected void onPreExecute() 
		{
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.getting_information),true);
		}
				
		@Override
		protected Integer doInBackground(Context... params) 
		{
			// Stays -1 when OperationLogic.result is null; otherwise it takes the call's own code.
			int errorCode = -1;
			try 
			{				
				Registry reg = Registry.GetInstance();
				OperationLogic operationLogic = new OperationLogic();				
				// An empty unit id is passed here, where SharePosition's FindUnit passes the id of
				// one unit; the list shown is whatever the server returns for this call.
				resultList = operationLogic.getUnitsInfo(reg.GetAttributeAsString("Token"),"");				
				beRestCallResult callResult = operationLogic.result;
				if(callResult != null)
				{
					errorCode = callResult.ErrorCode.getValue();					
					if(callResult.ErrorCode != beRestCallResult.enumErrorCode.OK)
					{						
						serverMessage = callResult.Result;						
					}					
				}				
			} 
			catch (Exception ex) 
			{
				ExceptionManager.Publish(ex,this.getClass().getSimpleName(), "doInBackground");
				this.publishProgress("MSG","10");
				// Any exception replaces the server's code with 10, and the progress update it
				// publishes does nothing beyond super.
				errorCode = 10;				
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
			{}		
		}
    
		@Override
		protected void onPostExecute(Integer errorCode) 
		{	
			try  
			{
				super.onPostExecute(errorCode);
				beRestCallResult.enumErrorCode localError = beRestCallResult.enumErrorCode.fromInteger(errorCode);
				switch (localError) 
				{
					case OK:
						// The raw result is cast only here, once the code is OK.
						ArrayList <Units>units = (ArrayList<Units>) resultList;
						adapter.SetData(units);
						Registry.GetInstance();
						adapter.notifyDataSetChanged();
						break;
					case CONNECTION_ERROR:
					case CONNECTION_DISABLED:
					case REQUEST_EXCEPTION:
					// The connection codes share one warning toast; SERVERMESSAGE shows the server
					// text stored in doInBackground.
					case RESPONSE_INVALID:						
						ShowToast(getString(R.string.error_connection), ActivityBase.ToastType.Warning);
						break;
					case SERVERMESSAGE:
						ShowToast(serverMessage, ActivityBase.ToastType.Warning);
						break;
					default:
						break;
				}   				 
			}
			catch (Exception e) 
			{
				ExceptionManager.Publish(e,this.getClass().getSimpleName(), "onPostExecute");
			}
			finally
			{			
				// In finally so the dialog closes on every outcome, including an exception thrown
				// inside a case.
				if(progressDialog!=null)
					progressDialog.dismiss();
			}
		}
	}	
}
