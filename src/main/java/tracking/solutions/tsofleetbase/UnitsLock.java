/*
 * Lists the units that have a geofence lock, loads them from the server in a background task, and
 * reloads them whenever a screen it opened returns. onCreateView builds the adapter and the list,
 * then starts AsyncTask_LoadInfo. That task fills resultList on a worker thread and returns an
 * error code. Its onPostExecute runs on the UI thread and hands resultList to the adapter only
 * when the code is OK; otherwise it may show a toast. Tapping a row opens UnitsLockMap for that
 * unit, and the Add menu item opens AddUnitsLock with the current resultList.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;
import general.FragmentBase;
import general.Registry;

import java.util.ArrayList;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.UnitLockStatus;

import utilities.Utilities;

public class UnitsLock extends FragmentBase
{
    public static final String TAG = "UnitsLock";

    //region Vars
    View view;
    ProgressDialog progressDialog;
    GenericAdapter adapter;

    AdapterView.AdapterContextMenuInfo info;
    ListView listView;

    /**
     * Written by the background task on its worker thread and read on the UI thread by
     * onPostExecute and the Add item; it stays null until a first load assigns it.
     */
    ArrayList<UnitLockStatus> resultList;

    /**
     * Request codes for the screens started from here; onActivityResult does not compare them, so
     * both screens lead to the same reload.
     */
    int RESULT_ADDUNITSLOCK = 1001;
    int RESULT_VIEWMAP = 1002;
    //endregion

    //region Override Methods
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu is never called and the Add item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            getActivity().getWindow( ).setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

            view = inflater.inflate(R.layout.fragment_list, container, false);

            // The adapter starts empty; rows arrive only through SetData in onPostExecute.
            adapter = new GenericAdapter(getActivity(),R.layout.item_unitlock_list, new ArrayList<>(), 0) {
                @Override
                protected void LoadItemView(View convertView, Object source, int position)
                {
                    try
                    {
                        UnitLockStatus unitLockInfo = (UnitLockStatus) source;

                        TextView txtItemList = convertView.findViewById(R.id.txtItemList);
                        txtItemList.setText(unitLockInfo.ShortName);

                        TextView txtMidSubItemList = convertView.findViewById(R.id.txtMidSubItemList);
                        txtMidSubItemList.setText(DateManagement.ConverToString(unitLockInfo.GeofenceCreatedOn, "d MMM yyyy HH:mm"));

                        TextView txtMidSubItemList2 = convertView.findViewById(R.id.txtMidSubItemList2);
                        // Builds the bracketed address list: the separator is added only once the
                        // text holds more than "(", so Emails ["a", "b"] gives "(a, b)" and an
                        // empty list gives "()".
                        String emails = "(";
                        for (String email : unitLockInfo.Emails){
                                if (!emails.equals("("))
                                    emails += ", ";

                                emails += email;
                        }
                        txtMidSubItemList2.setText(emails + ")");

                        ImageView imgLeft = convertView.findViewById(R.id.imgleft);

                        TextView txtSubItemList = convertView.findViewById(R.id.txtSubItemList);
                        // Any event type other than exactly "OUT", including lower case, is drawn
                        // as inside.
                        if (unitLockInfo.GeofenceLastEventType.equals("OUT"))
                        {
                            imgLeft.setImageDrawable(Utilities.GetDrawable(getActivity(), R.drawable.icon_geofence_out));
                            txtSubItemList.setTextColor(Utilities.GetColor(getActivity(), R.color.red));
                            txtSubItemList.setText(getText(R.string.geofence_outside) + " - " + DateManagement.ConverToString(unitLockInfo.GeofenceLastEventDate, "d MMM yyyy HH:mm"));
                        }
                        else //IN
                        {
                            imgLeft.setImageDrawable(Utilities.GetDrawable(getActivity(), R.drawable.icon_geofence_in));
                            // A recycled row may still hold the outside red; the inside text has the plain colour.
                            txtSubItemList.setTextColor(txtMidSubItemList2.getTextColors());
                            txtSubItemList.setText(getText(R.string.geofence_inside) + " - " + DateManagement.ConverToString(unitLockInfo.GeofenceLastEventDate,"d MMM yyyy HH:mm"));
                        }
                    }
                    catch (Exception e)
                    {
                        // If a row throws, for example on a null Emails or GeofenceLastEventType,
                        // that row stays partly filled and the error is only printed.
                        e.printStackTrace();
                    }
                }

                @Override
                protected boolean ContainsString(Object source, CharSequence constraint) {
                    // Every item matches any filter text, so filtering never hides a row.
                    return true;
                }
            };

            listView = view.findViewById(R.id.listview);
            listView.setEmptyView(view.findViewById(R.id.emptyElement));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
                {
                    try
                    {
                        // The row's UnitLockStatus travels as an intent extra under
                        // "unitLockInfo", the key UnitsLockMap reads back in onMapReady.
                        UnitLockStatus unitLockStatus = (UnitLockStatus) adapter.getItem(pos);
                        Intent intent = new Intent(getActivity(), UnitsLockMap.class);
                        intent.putExtra("unitLockInfo", unitLockStatus);
                        startActivityForResult(intent, RESULT_VIEWMAP);
                    }
                    catch (Exception e)
                    {
                        ExceptionManager.Publish(e , getClass().getSimpleName(), "onItemClick");
                    }
                }
            });
            listView.setAdapter(adapter);

            // A load starts each time the view is created, so recreating the view also refetches
            // the list.
            new AsyncTask_LoadInfo().execute();
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName() , "LoadControls");
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first drops any items already in the menu, so Add is the only entry shown.
        menu.clear();
        MenuItem itemAdd = menu.add(0, 0, 0, getString(R.string.add));
        itemAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The item is matched by its title, not by its id 0.
        if( item.getTitle().equals(getString(R.string.add)))
        {
            Intent intent = new Intent(getActivity(), AddUnitsLock.class);
            intent.putExtra("data", resultList);
            startActivityForResult(intent, RESULT_ADDUNITSLOCK);
        }
        super.onOptionsItemSelected(item);
        // Returns true for every item, so any selection is reported as handled.
        return true;
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Replaces any entries with a single Delete item, id 0.
        menu.clear();
        MenuItem itemDelete = menu.add(0, 0, 0, getString(R.string.delete));
        itemDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateContextMenu(menu, v, menuInfo);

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
        // Empties the rows before reloading so old entries are not shown during the load. This
        // runs for any result code, including a cancelled map or add screen.
        adapter.SetData(new ArrayList<Object>());
        adapter.notifyDataSetChanged();
        new AsyncTask_LoadInfo().execute();
    }
    //endregion

    //region Async Task
    private class AsyncTask_LoadInfo extends AsyncTask<Context,String,Integer>
    {
        /**
         * Holds the server's Result text only when the error code is not OK; onPostExecute shows
         * it in the SERVERMESSAGE case.
         */
        String serverMessage = "";
        // This run's own dialog, which its onPostExecute dismisses even when a second run has
        // replaced the fragment field.
        ProgressDialog dialog;
        protected void onPreExecute ()
        {
            // Shows an indeterminate dialog before the worker starts; the field is pointed at the
            // newest run's dialog.
            progressDialog = dialog = ProgressDialog.show(getActivity(), "", getString(R.string.getting_information), true);
        }

        @Override
        protected Integer doInBackground(Context...params)
        {
            // Stays -1 when OperationLogic leaves result null, and that value is handed to
            // fromInteger as is.
            int errorCode = -1;

            try
            {
                Registry registry = Registry.GetInstance();

                OperationLogic operationsLogica = new OperationLogic();
                resultList = operationsLogica.GetUnitsLocked(registry.GetAttributeAsString("Token"));
                if(operationsLogica.result != null){
                    errorCode = operationsLogica.result.ErrorCode.getValue();
                    if(operationsLogica.result.ErrorCode != beRestCallResult.enumErrorCode.OK)
                        this.serverMessage = operationsLogica.result.Result;
                }

            }
            catch (Exception e)
            {
                ExceptionManager.Publish(e, getClass().getSimpleName(), "doInBackground");
                // Code 10 marks a thrown exception. publishProgress only reaches onProgressUpdate,
                // which calls the base method, so nothing is shown from it.
                errorCode = 10;
                publishProgress("MSG", "" + errorCode);
            }
            return errorCode;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            try
            {
                super.onProgressUpdate(values);
            }
            catch (Exception e)
            {

            }
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            try
            {
                super.onPostExecute(result);
                // Converts the integer back to the enum. Only OK loads the rows. SERVERMESSAGE
                // shows the server text, the four connection-type codes share one warning, and any
                // other code shows nothing.
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch(errorCode){
                    case OK: adapter.SetData(resultList); adapter.notifyDataSetChanged(); break;
                    case SERVERMESSAGE: ShowToast(this.serverMessage, ActivityBase.ToastType.Warning); break;
                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID: ShowToast(getString(R.string.error_connection), ActivityBase.ToastType.Warning); break;
                    default: break;
                }
            }
            catch (Exception e)
            {
                ExceptionManager.Publish(e, getClass().getSimpleName(), "onPostExecute");
            }
            finally
            {
                // Runs in finally so the dialog closes even when the switch throws.
                if (dialog != null)
                    dialog.dismiss();
            }
        }
    }
    //endregion
}
