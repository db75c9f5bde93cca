/*
 * Shows the signed-in user's tracking numbers in a list and runs the server work behind it as
 * three AsyncTasks: one loads the list, one fetches a unit for the map, and one deletes a number.
 * Each task reads the "Token" attribute from Registry, calls OperationLogic on a background
 * thread, takes the error code from OperationLogic.result and switches on it in onPostExecute. The
 * result either fills the list, opens GenericMap or shows a toast. The tasks share the fragment's
 * adapter and its progressDialog field. The info field carries the pressed row's position from the
 * context menu to the delete dialog's callback.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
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

import androidx.fragment.app.Fragment;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.FragmentBase;
import general.Registry;

import java.util.ArrayList;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.TrackingNumber;
import tracking.solutions.tsofleetbase.entities.Units;

/**
 * Lists the user's tracking numbers. The options menu opens AddTrackingNumber, and a long press
 * offers show (the unit on GenericMap) and delete after a confirmation dialog; add and delete end
 * in a reload of the list.
 */
public class SharePosition extends FragmentBase
{
	public static final String TAG = "SharePosition";
	View view;
	GenericAdapter adapter;		
	Fragment fragmentBack;
	/**
	 * Request code sent with AddTrackingNumber; onActivityResult reloads the list only for this
	 * code together with RESULT_OK.
	 */
	int RESULT_ADDTRACKING=1001;
	/**
	 * Request code for GenericMap; onActivityResult has no branch for it, so coming back from the
	 * map leaves the list as it was.
	 */
	int RESULT_VIEWMAP = 1002;
	ListView listView;
	/**
	 * Set when a context item is chosen and read again in the delete dialog's OK callback, which
	 * runs only after the user confirms, so the position of the pressed row must outlive this
	 * method.
	 */
	AdapterView.AdapterContextMenuInfo info;
	/**
	 * Shared by all three tasks: each onPreExecute stores its new dialog here, and LoadInfo and
	 * FindUnit dismiss whatever the field holds when they finish.
	 */
	ProgressDialog progressDialog;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is not called and the add item never
		// appears.
		setHasOptionsMenu(true);			
    }    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {		
    	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		view = inflater.inflate(R.layout.fragment_list, container, false);				
		// Items are TrackingNumber objects; the list starts empty and LoadInfo replaces it through
		// SetData.
		adapter = new GenericAdapter(getActivity(),R.layout.item_simple_list,new ArrayList(),0) 
		{
    		@Override
    		protected boolean ContainsString(Object item, CharSequence constraint) 
    		{
    			// Every item passes any filter constraint, so filtering never hides a row.
    			return true;
    		}

    		@Override
    		protected void LoadItemView(View itemView, Object item, int pos) 
    		{
    			try 
    			{
    				TrackingNumber tn = (TrackingNumber)item;
    				//main - number-description
    				TextView listName = (TextView)itemView.findViewById(R.id.txtItemList);
    				TextView listDate = (TextView)itemView.findViewById(R.id.txtSubItemList);
    				
    				// For example, Number 555 and ShortName Truck 7 give the title 555 - Truck 7;
    				// the subtitle joins ValidUntil and SendTo in the same way.
    				listName.setText(tn.Number+" - "+tn.ShortName);   			
    				listDate.setText(tn.ValidUntil+" - "+tn.SendTo);
    			} 
    			catch (Exception e) 
    			{
    				// A failure is only printed, and the row's text views keep whatever they held
    				// before this call.
    				e.printStackTrace();
    			}

    		}
    	};
    	listView = (ListView)view.findViewById(R.id.listview);
    	// The emptyElement view stands in for the list while the adapter has no items, for example
    	// before the first load finishes.
    	listView.setEmptyView(view.findViewById(R.id.emptyElement));
    	// Registration makes a long press on a row open the menu built in onCreateContextMenu.
    	registerForContextMenu(listView);
    	listView.setAdapter(adapter);
    	// The first load starts as soon as the view exists; it runs again after a successful add
    	// or delete.
    	new AsyncTask_LoadInfo().execute(getActivity());
		return view;
    }
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
        // Clearing first drops any items already in the menu, leaving only add with id 0.
        menu.clear();
        menu.add(0,0,0, getString(R.string.add)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);                                                                       
        super.onCreateOptionsMenu(menu,inflater);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{				
		// The item is matched by its title rather than its id, and the method returns true
		// whatever the title.
		if(item.getTitle().equals(getString(R.string.add)))
	    {		
			startActivityForResult(new Intent(getActivity(),AddTrackingNumber.class), RESULT_ADDTRACKING);				
	    }
		super.onOptionsItemSelected(item);
        return true;            
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
	{                    
    	// The context menu holds the show and delete entries.
    	menu.clear();    	    	
        // Show has id 1 and delete has id 0, but onContextItemSelected tells them apart only by
        // title.
        menu.add(0,1,0,getString(R.string.show));
        menu.add(0,0,0,getString(R.string.delete)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);   
        super.onCreateContextMenu(menu, v, menuInfo);    	    
	}
	    		
	@Override
    public boolean onContextItemSelected(final MenuItem item)     
    {     
    	// The pressed row's UnitId goes to FindUnit, which opens the map only if the server
    	// returns at least one unit.
    	if(getString(R.string.show).equals(item.getTitle()))
    	{
    		info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            try 
            {
            	TrackingNumber tn = (TrackingNumber) adapter.getItem(info.position);
	    		new AsyncTask_FindUnit(tn.UnitId).execute();
			} 
            catch (Exception e) 
			{
				ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onItemClick");
			}
    	}
    	else if(getString(R.string.delete).equals(item.getTitle()))
    	{
    		// Stored in the field so the OK callback below reads the row chosen here, after the
    		// user confirms.
    		info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();  		
    		AlertDialog listDialog =new AlertDialog.Builder(getActivity())
    		.setTitle(getString(R.string.delete_message_title))
    		.setMessage(getString(R.string.delete_message_tn))
    		.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() 
    		{
    			@Override
    			public void onClick(DialogInterface dialog,int which) 
    			{
    				// The row is looked up only on confirm, and its Id is the single argument
    				// handed to the delete task.
    				TrackingNumber tn = (TrackingNumber) adapter.getItem(info.position);  
	    			new AsyncTask_Delete_TN().execute(tn.Id);
    			}
    		})   		
    		.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() 
    		{
    			// Cancel only closes the dialog; nothing is sent to the server.
    			@Override
    			public void onClick(DialogInterface dialog,int which) {  				
    			}
    		}).create();   		
    		listDialog.show();
    	}    	
       	return super.onContextItemSelected(item);        	
     }
		
	@Override
	public void onDetach() 
    {
		super.onDetach();
	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as backing out of AddTrackingNumber, leaves the
		// list unchanged.
		if(resultCode==Activity.RESULT_OK)
		{			
			if(requestCode==RESULT_ADDTRACKING)													
			{
				new AsyncTask_LoadInfo().execute(getActivity());
			}			
		}		
	}
	
	/**
	 * Loads the tracking numbers; the result is held as an Object and cast to
	 * ArrayList<TrackingNumber> only in the OK branch.
	 */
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
				resultList = operationLogic.getTrackingNumbers(reg.GetAttributeAsString("Token"));
				beRestCallResult callResult = operationLogic.result;
				if(callResult != null)
				{
					errorCode = callResult.ErrorCode.getValue();					
					if(callResult.ErrorCode != beRestCallResult.enumErrorCode.OK)
					{						
						// The server's text is kept only for a non-OK result, for the
						// SERVERMESSAGE toast.
						serverMessage = callResult.Result;						
					}					
				}				
			} 
			catch (Exception ex) 
			{
				ExceptionManager.Publish(ex,this.getClass().getSimpleName(), "doInBackground");
				this.publishProgress("MSG","10");
				// Any exception replaces the code with 10; the publishProgress call above reaches
				// onProgressUpdate, which only calls super.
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
				// The four connection codes share one warning toast, SERVERMESSAGE shows the
				// server's text, and any other code only dismisses the dialog.
				switch (localError) 
				{
					case OK:												
						ArrayList<TrackingNumber> trackingNumberList = (ArrayList<TrackingNumber>)resultList;
						adapter.SetData(trackingNumberList);
						adapter.notifyDataSetChanged();
						break;
					case CONNECTION_ERROR:
					case CONNECTION_DISABLED:
					case REQUEST_EXCEPTION:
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
				// In finally so the dialog closes even when a case throws.
				if(progressDialog!=null)
					progressDialog.dismiss();
			}
		}
	}	
	
	/**
	 * Fetches the units for one unit id and opens GenericMap on them as a ViewPoint.
	 */
	private class AsyncTask_FindUnit extends AsyncTask<Context, String, Integer>
	{
		ArrayList <Units> resultList;
		private String serverMessage = "";
		String unidID = "";
		
		public AsyncTask_FindUnit(String unidID) {
			this.unidID = unidID;
		}
		
		@Override
		protected void onPreExecute() 
		{
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.getting_information),true);
		}

		
		@Override
		protected Integer doInBackground(Context... params) 
		{
			int errorCode = -1;
			try 
			{				
				Registry reg = Registry.GetInstance();
				OperationLogic operationLogic = new OperationLogic();				
				resultList = operationLogic.getUnitsInfo(reg.GetAttributeAsString("Token"), unidID);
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
						// An empty result opens no map and shows no message.
						if(resultList.size()>0)
						{
							Intent intentGenericMap = new Intent(getActivity(), GenericMap.class);
							intentGenericMap.putExtra("type", GenericMap.enumGenericMapType.ViewPoint.Value);
							// The whole result list goes as the data extra; UnitStatus sends a
							// one-element list under the same keys.
							intentGenericMap.putExtra("data", resultList);
							startActivityForResult(intentGenericMap, RESULT_VIEWMAP);	
						}
						break;
					case CONNECTION_ERROR:
					case CONNECTION_DISABLED:
					case REQUEST_EXCEPTION:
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
				if(progressDialog!=null)
					progressDialog.dismiss();
			}
		}
		
	}
	
	/**
	 * Deletes the tracking number whose Id is the first argument, and reloads the list when the
	 * call succeeds.
	 */
	private class AsyncTask_Delete_TN extends AsyncTask<String, String, Integer> 
	{
		boolean resultBolean;
		private String serverMessage = "";
		// This task's own dialog: the reload started on success replaces the shared field.
		private ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() 
		{
			// Both fields get the same dialog: the shared one is overwritten by the next task's
			// onPreExecute, while the private one stays with this task.
			progressDialog = dialog = ProgressDialog.show(getActivity(), "", getString(R.string.sending_message),true);
		}
				
		@Override
		protected Integer doInBackground(String... params) 
		{			
			int errorCode = -1;
			try 
			{					
				Registry reg = Registry.GetInstance();
				OperationLogic operationLogic = new OperationLogic();				
				resultBolean = operationLogic.deleteTrackingNumber(reg.GetAttributeAsString("Token"), params[0]);				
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
						// An OK code with a false result from deleteTrackingNumber shows the
						// warning toast and starts no reload.
						if(resultBolean)
						{
							ShowToast(getString(R.string.delete_message_tn_yes), ActivityBase.ToastType.Succeed);
							// The shared field still points at this task's dialog here, so it
							// closes before LoadInfo's onPreExecute puts its own dialog in the
							// field.
							progressDialog.dismiss();
							new AsyncTask_LoadInfo().execute(getActivity());

						}
						else
							ShowToast(getString(R.string.delete_message_tn_no), ActivityBase.ToastType.Warning);
						break;
					case CONNECTION_ERROR:
					case CONNECTION_DISABLED:
					case REQUEST_EXCEPTION:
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
				// After a successful delete the shared field holds the reload's dialog, which has
				// to stay until that reload ends, so only this task's dialog is dismissed here.
				if(dialog!=null)
					dialog.dismiss();
			}
		}
	}
}
