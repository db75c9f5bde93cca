/*
 * Loads the maintenance units for the token stored in the Registry and lists each one with its
 * last maintenance, odometer, engine hours and a status icon. onCreateView builds an empty adapter
 * and the list, then starts AsyncTask_LoadInfo. The task fills resultList in the background, and
 * on an OK code its post-execute step hands that list to the adapter; other codes show a warning
 * toast. resultList is shared with the Add menu item and the row click, which both pass it as the
 * "maintenances" extra to the next screen.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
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

import androidx.core.content.res.ResourcesCompat;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.FragmentBase;
import general.Registry;

import java.util.ArrayList;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.MaintenanceUnits;

public class MaintenanceList extends FragmentBase {

    /**
     * Root view inflated in onCreateView; findViewById calls for the list go through it.
     */
    View view;

    GenericAdapter adapter;
    ListView listView;
    ProgressDialog progressDialog;
    /**
     * Written by doInBackground on the worker thread, then read on the UI thread by onPostExecute
     * and by the click and menu handlers; it holds nothing until the task has run.
     */
    ArrayList<MaintenanceUnits> resultList;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first makes the single Add item the only entry in the menu, whatever was added
        // before.
        menu.clear();
        menu.add(0, 0, 0, getString(R.string.add)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The item is matched by its localized title rather than its id, so any item whose title
        // equals the "add" string opens AddMaintenance.
        if (getString(R.string.add).equals(item.getTitle())) {

            Intent intent = new Intent(getActivity(), AddMaintenance.class);
            intent.putExtra("maintenances", resultList);
            startActivityForResult(intent, RESULT_ADDMAINTENANCE);
        }

        // Returns true for every item, including ones this handler did not act on.
        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_list, container, false);

        try {

            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            getActivity().setTitle(getString(R.string.maintenance));

            // Starts with an empty list; rows appear only after onPostExecute calls SetData.
            // ContainsString returns true for every item and constraint.
            adapter = new GenericAdapter(getActivity(), R.layout.item_maintenance, new ArrayList<>(), 0) {
                @Override
                protected boolean ContainsString(Object Item, CharSequence constraint) {
                    return true;
                }

                @Override
                protected void LoadItemView(View v, Object Item, int position) {

                    try {

                        MaintenanceUnits mTarea = (MaintenanceUnits) Item;

                        TextView txt = v.findViewById(R.id.txtTextList);
                        txt.setText(mTarea.ShortName);

                        TextView txtDetail1 = v.findViewById(R.id.txtDetailList1);
                        txtDetail1.setText(getString(R.string.last_title) + " " + mTarea.LastMaintenance);

                        TextView txtDetail2 = v.findViewById(R.id.txtDetailList2);
                        txtDetail2.setText(getString(R.string.odemeter_title) + " " + mTarea.Odometer);

                        TextView txtDetail3 = v.findViewById(R.id.txtDetailList3);
                        txtDetail3.setText(getString(R.string.engine_hours_title) + " " + mTarea.EngineHours);

                        ImageView imglist = v.findViewById(R.id.imgListview);
                        // Status text picks the icon by substring. "Overdue" is tested first, so a
                        // value containing both words, such as "Overdue Safe", gets red. Any value
                        // with neither word gets yellow.
                        if (mTarea.StatusGraph.contains("Overdue")) {
                            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.clipboard_red, null);
                            imglist.setImageDrawable(drawable);
                        } else if (mTarea.StatusGraph.contains("Safe")) {
                            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.clipboard_green, null);
                            imglist.setImageDrawable(drawable);
                        } else {
                            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.clipboard_yellow, null);
                            imglist.setImageDrawable(drawable);
                        }

                        adapter.notifyDataSetChanged();

                    } catch (Exception ignored) {

                    }
                }
            };

            listView = view.findViewById(R.id.listview);
            listView.setAdapter(adapter);
            // Registers the list so that long presses can open a context menu.
            registerForContextMenu(listView);


            //on item click--------
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {

                        // Maps the tapped position to its unit. Both that unit and the whole list
                        // are forwarded, so the detail screen can pass the list on again.
                        MaintenanceUnits oUnit = (MaintenanceUnits) adapter.getItem(position);
                        Intent intent = new Intent(getActivity(), MaintenanceSubList.class);
                        intent.putExtra("maintenance", oUnit);
                        intent.putExtra("maintenances", resultList);
                        startActivityForResult(intent, RESULT_DETAILMAINTENANCE);

                    } catch (Exception e) {
                        ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onItemClick");
                    }
                }
            });

            // Runs on each call to onCreateView, so the list is fetched again whenever the view is
            // recreated.
            AsyncTask_LoadInfo bgLoadInfo = new AsyncTask_LoadInfo();
            bgLoadInfo.execute(getActivity());

        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "LoadControls");
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Request codes passed to startActivityForResult for the detail and add screens.
     */
    int RESULT_DETAILMAINTENANCE = 1001, RESULT_ADDMAINTENANCE = 1001;


    /**
     * The task is an inner class and keeps a reference to the fragment so it can reach adapter,
     * resultList and progressDialog; the lint warning for this is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private class AsyncTask_LoadInfo extends AsyncTask<Context, String, Integer> {
        /**
         * Set only when the server returns a code other than OK; it is shown when the code is
         * SERVERMESSAGE.
         */
        private String serverMessage = "";

        @Override
        protected void onPreExecute() {
            // Shows an indeterminate dialog with no title. The finally block in onPostExecute
            // dismisses it.
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.getting_information), true);
        }


        @Override
        protected Integer doInBackground(Context... contexts) {

            // Stays -1 if logic.result is null, so that value is what onPostExecute converts.
            int lErrorCode = -1;

            try {

                Registry oRegistry = Registry.GetInstance();

                // Get Info
                OperationLogic logic = new OperationLogic();
                // The token is read as a string attribute named "Token" from the Registry
                // singleton.
                resultList = logic.getSensorsMaintenceTask(oRegistry.GetAttributeAsString("Token"));

                beRestCallResult result = logic.result;
                if (result != null) {

                    // The enum's integer value is returned, and onPostExecute converts it back to
                    // the enum with fromInteger.
                    lErrorCode = result.ErrorCode.getValue();

                    if (result.ErrorCode != beRestCallResult.enumErrorCode.OK)
                        serverMessage = result.Result;
                }
            } catch (Exception e) {
                ExceptionManager.Publish(e, this.getClass().getSimpleName(), "doInBackground");
                this.publishProgress("MSG", "10");
                // When an exception is thrown the task returns 10 as its code.
                lErrorCode = 10;

            }

            return lErrorCode;
        }

        @Override
        protected void onProgressUpdate(String... progress) {

            try {
                super.onProgressUpdate(progress);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onPostExecute(Integer lErrorCode) {

            try {
                super.onPostExecute(lErrorCode);

                // Only the listed cases act. OK loads the list, SERVERMESSAGE shows the server
                // text, and the four connection-related codes share one toast. Any other code
                // skips the switch without feedback.
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(lErrorCode);
                switch (errorCode) {
                    case SERVERMESSAGE:
                        ShowToast(serverMessage, ActivityBase.ToastType.Warning);
                        break;

                    case OK:
                        adapter.SetData(resultList);
                        break;

                    case CONNECTION_DISABLED:
                    case CONNECTION_ERROR:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID: {
                        ShowToast(getString(R.string.error_connection), ActivityBase.ToastType.Warning);
                        break;
                    }

                }


            } catch (Exception e) {
                ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onPostExecute");
            } finally {
                // Runs in finally, so the dialog is closed even when the result handling throws.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }
}
