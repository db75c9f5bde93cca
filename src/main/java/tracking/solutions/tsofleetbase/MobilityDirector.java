/*
 * A fragment for sending a text message to one selected unit, or for listing that unit's messages
 * for the current day. The fields unit and type are shared by the click handlers, onActivityResult
 * and both AsyncTasks. unit is preset from the registry's "unitPreference" in onCreateView and can
 * later be replaced by a FilterUnits result. Sending and history both need a non-null unit, which
 * is checked before either task starts. Each task shows the shared progressDialog, calls
 * OperationLogic in the background, reads its result for an error code, and maps that code in
 * onPostExecute to a toast or to opening the List activity.
 */
package tracking.solutions.tsofleetbase;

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
import android.widget.EditText;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.FragmentBase;
import general.Registry;

import java.util.ArrayList;
import java.util.Date;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.GarminMessage;
import tracking.solutions.tsofleetbase.entities.Items;
import tracking.solutions.tsofleetbase.entities.Units;

public class MobilityDirector extends FragmentBase {
    View view;
    /**
     * Request codes tell apart the activities started for a result; only RESULT_UNITFILTER and
     * RESULT_SELECTTYPE are handled in onActivityResult, so whatever comes back for RESULT_HISTORY
     * is ignored.
     */
    int RESULT_UNITFILTER = 1001;
    int RESULT_HISTORY = 1002;
    int RESULT_SELECTTYPE = 1003;

    public static final String TAG = "MobilityDirector";

    TextView btnUnitInfo;
    TextView btnTypes;
    TextView btnHistory;
    EditText txtMessage;

    ProgressDialog progressDialog;

    /**
     * Stays null until a preference match or a FilterUnits result sets it; the send and history
     * actions refuse to start while it is null.
     */
    Units unit;
    /**
     * Set to a default in onCreateView, replaced by the type picker, and reset to that default
     * after a successful send.
     */
    Items type;

    public MobilityDirector(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu would not be called, and the Send
        // item would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only Send is shown for this
        // fragment.
        menu.clear();
        MenuItem action_sendmessage = menu.add(Menu.NONE, 0, Menu.NONE,
                getString(R.string.send));
        action_sendmessage.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The item is matched by its title against the same string resource used when it was
        // added, not by its item id 0.
        if (getString(R.string.send).equals(item.getTitle())) {
            if (unit != null) {
                // The keyboard is hidden before the progress dialog covers the screen.
                getActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                new AsyncTask_SendGarminMessage().execute();
            } else {
                ShowToast(getString(R.string.select_a_unit),ActivityBase.ToastType.Warning);
            }
        }
        super.onOptionsItemSelected(item);
        // The event is reported as handled for every item, whatever the title check decided.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        view = inflater.inflate(R.layout.fragment_mobility_director, container, false);

        Registry registry = Registry.GetInstance();

        txtMessage = (EditText) view.findViewById(R.id.txtMessage);
        btnUnitInfo = (TextView) view.findViewById(R.id.btnUnitInfo);

        // This default must match the first entry of the picker list below, with the same ID and
        // label, so that the button text and a reset after sending stay consistent with the list.
        type = new Items("2100", getString(R.string.message_simple));
        btnTypes = (TextView) view.findViewById(R.id.btnTypes);
        btnTypes.setText(type.Name);

        btnHistory = (TextView) view.findViewById(R.id.btnHistory);
        btnHistory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (unit != null)
                    new AsyncTask_HistoryGarminMessage().execute();
                else
                    ShowToast(getString(R.string.select_a_unit),ActivityBase.ToastType.Warning);
            }
        });

        btnUnitInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When the application ID is 69 the unit picker is not opened, so the unit can
                // only come from the stored preference.
                if (Registry.GetInstance().coreAppInfo.GetApplicationID() != 69) {
                    Intent intent = new Intent(getActivity(),
                            FilterUnits.class);
                    // SINGLE asks FilterUnits for one unit; it comes back as a Units object under
                    // the "result" extra.
                    intent.putExtra("Type",
                            FilterUnits.enumFilterUnitsType.SINGLE.Value);
                    startActivityForResult(intent, RESULT_UNITFILTER);
                }
            }
        });

        btnTypes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<Items> results = new ArrayList<Items>();
                results.add(new Items("2100", getString(R.string.message_simple)));
                results.add(new Items("2300", getString(R.string.message_yes_no)));
                results.add(new Items("2200", getString(R.string.message_ok)));
                results.add(new Items("2A00", getString(R.string.message_high_priority)));

                // List here is an activity class of this package, not java.util.List; it shows the
                // entries and returns the chosen Items under "result".
                Intent intent = new Intent(getActivity(), List.class);
                intent.putExtra("Type", List.enumListType.SIMPLE_SELECT.Value);
                // The ArrayList goes through the Serializable overload of putExtra, so the Items
                // entries are serialized with it.
                intent.putExtra("data",results);
                intent.putExtra("title",getString(R.string.type));
                startActivityForResult(intent, RESULT_SELECTTYPE);
            }
        });

        // A non-empty preference is looked up by ID in the registry's "Units" list. For example,
        // with preference "5" and units with IDs "3" and "5", the second is chosen and the loop
        // stops. If nothing matches, unit stays null and the button keeps its layout text.
        if (registry.GetAttributeAsString("unitPreference").length() > 0) {

            String unitId = registry.GetAttributeAsString("unitPreference");
            ArrayList<Units> units = (ArrayList<Units>) registry.GetAttribute("Units");
            for (int i = 0; i < units.size(); i++) {
                Units un = units.get(i);
                if (un.ID.equals(unitId)) {
                    unit = un;
                    btnUnitInfo.setText(unit.ShortName);
                    break;
                }
            }
        }

        return view;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored, so the earlier unit and type stay in place.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RESULT_UNITFILTER) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    unit = (Units) bundle.get("result");
                    // onActivityResult already runs on the main thread, so runOnUiThread runs this
                    // block at once. The try only publishes a failure, such as a null unit in the
                    // extras, instead of crashing.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                btnUnitInfo.setText(unit.ShortName);
                            } catch (Exception ex) {
                                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onActivityResult - Thread",
                                        false);
                            }
                        }
                    });
                }
            } else if(requestCode == RESULT_SELECTTYPE){
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    type = (Items) bundle.get("result");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                btnTypes.setText(type.Name);
                            } catch (Exception ex) {
                                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onActivityResult - Thread",
                                        false);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    private class AsyncTask_SendGarminMessage extends
            AsyncTask<Context, String, Integer> {
        /**
         * Filled only when the server returns a non-OK code; it is shown only for the
         * SERVERMESSAGE case.
         */
        private String serverMessage = "";

        boolean resultBolean;

        @Override
        protected void onPreExecute() {
            // progressDialog is a fragment field that the history task also writes; each
            // onPostExecute dismisses whichever dialog it refers to.
            progressDialog = ProgressDialog.show(getActivity(), "",
                    getString(R.string.sending_message), true);
        }

        @Override
        protected Integer doInBackground(Context... params) {

            // If OperationLogic leaves result null, -1 is what reaches onPostExecute.
            int ResultCode = -1;

            try {
                Registry _registry = Registry.GetInstance();

                OperationLogic operationLogic = new OperationLogic();
                // The session token comes from the registry, and the message text is read from the
                // field when the task runs, not when Send was tapped.
                resultBolean = operationLogic.sendGarminMessage(
                        _registry.GetAttributeAsString("Token"),
                        unit.ID, type.ID, txtMessage.getText().toString());

                beRestCallResult result = operationLogic.result;

                if (result != null) {
                    // The enum's integer value crosses into onPostExecute, where fromInteger turns
                    // it back into a case for the switch.
                    ResultCode = result.ErrorCode.getValue();
                    if (result.ErrorCode != beRestCallResult.enumErrorCode.OK) {
                        serverMessage = result.Result;
                    }
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(),
                        "doInBackground");
                // onProgressUpdate only calls super, so these values show nothing; the 10 returned
                // below is what onPostExecute maps.
                publishProgress("MSG", "" + 10);
                ResultCode = 10;
            }

            return ResultCode;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            try {
                super.onProgressUpdate(values);
            } catch (Exception ex) {
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                super.onPostExecute(result);

                // Connection and response failures share one generic toast, a server message is
                // shown as sent, and any other code only dismisses the dialog in finally.
                switch (beRestCallResult.enumErrorCode.fromInteger(result)) {
                    case OK: {
                        ShowToast(getString(R.string.message_successfully), ActivityBase.ToastType.Succeed);
                        // After a success the text is cleared and the type goes back to the
                        // default, while the selected unit is kept for the next message.
                        txtMessage.setText("");
                        type = new Items("2100", getString(R.string.message_simple));
                        btnTypes.setText(type.Name);
                        break;
                    }
                    case CONNECTION_DISABLED:
                    case CONNECTION_ERROR:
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

            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(),
                        "onPostExecute");
            } finally {
                // In finally, the dialog is closed even when showing a toast or resetting fields
                // throws.
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }

    private class AsyncTask_HistoryGarminMessage extends
            AsyncTask<Context, String, Integer> {
        private String serverMessage = "";

        ArrayList<GarminMessage> resultList;

        @Override
        protected void onPreExecute() {
            // The same "sending message" label is shown while the history is being fetched.
            progressDialog = ProgressDialog.show(getActivity(), "",
                    getString(R.string.sending_message), true);
        }

        @Override
        protected Integer doInBackground(Context... params) {

            int ResultCode = -1;

            try {
                Registry _registry = Registry.GetInstance();

                OperationLogic operationLogic = new OperationLogic();
                // The range covers the current local day, from 00:00:00 to 23:59:59, with both
                // dates formatted as MM/dd/yyyy followed by the time.
                resultList = operationLogic.historyGarminMessage(
                        _registry.GetAttributeAsString("Token"),
                        unit.ID,
                        DateFormat.format("MM/dd/yyyy", new Date()) + " 00:00:00",
                        DateFormat.format("MM/dd/yyyy", new Date()) + " 23:59:59");

                beRestCallResult result = operationLogic.result;

                if (result != null) {
                    ResultCode = result.ErrorCode.getValue();
                    if (result.ErrorCode != beRestCallResult.enumErrorCode.OK) {
                        // The server text is kept only for non-OK codes, so a successful fetch
                        // never shows it.
                        serverMessage = result.Result;
                    }
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(),
                        "doInBackground");
                // As in the send task, the progress values are dropped and 10 is what
                // onPostExecute receives.
                publishProgress("MSG", "" + 10);
                ResultCode = 10;
            }

            return ResultCode;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            try {
                super.onProgressUpdate(values);
            } catch (Exception ex) {
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                super.onPostExecute(result);

                switch (beRestCallResult.enumErrorCode.fromInteger(result)) {
                    case OK: {
                        Intent intent = new Intent(getActivity(),
                                List.class);
                        intent.putExtra("Type",
                                List.enumListType.MOBILITY_DIRECTOR_HISTORY.Value);
                        // The history list goes under the key "Data", capital D, while the type
                        // picker above uses "data"; List must read the key that matches its
                        // enumListType.
                        intent.putExtra("Data", resultList);
                        // Started for a result, but RESULT_HISTORY has no branch in
                        // onActivityResult, so the list only displays the messages.
                        startActivityForResult(intent, RESULT_HISTORY);
                        break;
                    }
                    case CONNECTION_DISABLED:
                    case CONNECTION_ERROR:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        ShowToast(getString(R.string.error_connection),
                                ActivityBase.ToastType.Warning);
                        break;
                    case SERVERMESSAGE:
                        ShowToast(serverMessage,
                                ActivityBase.ToastType.Warning);
                        break;
                    default:
                        break;
                }

            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(),
                        "onPostExecute");
            } finally {
                // In finally, the dialog is dismissed even if starting the List activity throws.
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }
}
