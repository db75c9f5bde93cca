/*
 * Lets the user pick a tracked unit, load that unit's remote outputs into a list, select one
 * output and send it as a command. A unit is chosen either at view creation from the registry's
 * "unitPreference" entry or later through the FilterUnits activity result, and both paths run
 * AsyncTask_GetRemoteControlInfo to fill the adapter. List clicks keep at most one output
 * selected, and the "send" menu item confirms with a dialog before running
 * AsyncTask_SendMessageOutput with the unit ID and the output's MessageId. Both tasks share the
 * fragment's unit, adapter and progressDialog fields and report results as toasts.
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
import android.widget.Spinner;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.FragmentBase;
import general.Registry;

import java.util.ArrayList;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.RemoteOutput;
import tracking.solutions.tsofleetbase.entities.Units;

public class RemoteControl extends FragmentBase {
    GenericAdapter adapter;
    ListView listView;
    View view;
    /**
     * Currently chosen unit; it stays null until a unit is picked, and the send action refuses to
     * proceed while it is null.
     */
    Units unit;
    TextView btnUnitInfo;

    Spinner spnUnits;
    /**
     * Request code for the FilterUnits activity, matched again in onActivityResult.
     */
    int RESULT_UNITFILTER = 1001;

    public static final String TAG = "RemoteControl";
    /**
     * Shared by both tasks: each onPreExecute stores a new dialog here and each onPostExecute
     * dismisses whatever this field holds.
     */
    ProgressDialog progressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked, so the send item would never
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        view = inflater.inflate(R.layout.fragment_remote_control, container, false);
        btnUnitInfo = view.findViewById(R.id.btnUnitInfo);
        btnUnitInfo.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent _newform = new Intent(getActivity(), FilterUnits.class);
                // Asks FilterUnits for single selection; the chosen unit comes back under the
                // "result" extra.
                _newform.putExtra("Type", FilterUnits.enumFilterUnitsType.SINGLE.Value);
                startActivityForResult(_newform, RESULT_UNITFILTER);
            }
        });
        Registry registry = Registry.GetInstance();
        // Starts empty; rows arrive only when AsyncTask_GetRemoteControlInfo succeeds and calls
        // SetData.
        adapter = new GenericAdapter(getActivity(), R.layout.item_simple_list, new ArrayList<RemoteOutput>(), 0) {
            @Override
            protected boolean ContainsString(Object object, CharSequence searchString) {
                // Returning true makes every output match any search text, so filtering never
                // hides a row.
                return true;
            }

            @Override
            protected void LoadItemView(View view, Object object, int position) {
                try {
                    RemoteOutput _data = (RemoteOutput) object;
                    TextView txtItem = view.findViewById(R.id.txtItemList);
                    txtItem.setText(_data.Name);
                    ImageView imgView = view.findViewById(R.id.imgListview);

                    // The check image marks the selected output; INVISIBLE rather than GONE keeps
                    // every row the same width.
                    if (_data.Selected == true) {
                        imgView.setVisibility(View.VISIBLE);
                        _data.Selected = true;
                    } else
                        imgView.setVisibility(View.INVISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        listView = (ListView) view.findViewById(R.id.listview);
        listView.setEmptyView(view.findViewById(R.id.emptyElement));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    RemoteOutput _remoteOutput = (RemoteOutput) adapter.getItem(position);
                    // Keeps at most one output selected: clicking the selected row clears it,
                    // clicking another clears all rows first. For example, with A selected,
                    // clicking B leaves only B selected, and clicking B again leaves none.
                    if (_remoteOutput.Selected) {
                        _remoteOutput.Selected = false;
                    } else {
                        int size = adapter.getCount();
                        for (int i = 0; i < size; i++) {
                            RemoteOutput output = (RemoteOutput) adapter.getItem(i);
                            output.Selected = false;
                        }
                        _remoteOutput.Selected = true;
                    }
                    // Redraws the rows so LoadItemView updates every check image.
                    adapter.notifyDataSetChanged();

                } catch (Exception ex) {
                    ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onItemClick");
                }
            }
        });

        // Restores the preferred unit: its ID is matched against the registry's "Units" list, and
        // only a match sets unit, the button label and starts the fetch. With no match, unit stays
        // null and the list stays empty.
        if (registry.GetAttributeAsString("unitPreference").length() > 0) {
            String unitID_temp = registry.GetAttributeAsString("unitPreference");
            ArrayList<Units> _tempunits = (ArrayList<Units>) registry.GetAttribute("Units");
            for (int i = 0; i < _tempunits.size(); i++) {
                Units _tempUnit = _tempunits.get(i);
                if (_tempUnit.ID.equals(unitID_temp)) {
                    unit = _tempUnit;
                    btnUnitInfo.setText(_tempUnit.ShortName);
                    // Runs with no parameters; doInBackground never reads them.
                    new AsyncTask_GetRemoteControlInfo().execute();
                    break;
                }
            }
        }


        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu first so the send item is the only entry this fragment shows.
        menu.clear();
        MenuItem item = menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.send));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The item is recognised by its title, since it was added with id 0.
        if (getString(R.string.send).equals(item.getTitle())) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            RemoteOutput remoteOutput = null;
            // Picks the last selected row; the click handler ensures there is at most one.
            for (int i = 0; i < adapter.getCount(); i++) {
                RemoteOutput _item = (RemoteOutput) adapter.getItem(i);
                if (_item.Selected)
                    remoteOutput = _item;
            }
            // The unit is checked before the output, so with neither chosen only the unit warning
            // is shown.
            if (unit == null) {
                ShowToast(getString(R.string.select_a_unit), ActivityBase.ToastType.Warning);
            } else if (remoteOutput == null) {
                ShowToast(getString(R.string.select_output), ActivityBase.ToastType.Warning);
            } else {
                new android.app.AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.remote_control))
                        .setMessage(getString(R.string.are_sure_command_send))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Selection is read again when OK is pressed, so the command uses
                                // the rows as they are at confirmation time.
                                RemoteOutput remoteOutput = null;
                                for (int i = 0; i < adapter.getCount(); i++) {
                                    RemoteOutput _item = (RemoteOutput) adapter.getItem(i);
                                    if (_item.Selected)
                                        remoteOutput = _item;
                                }
                                // The output's MessageId is what is sent as the output identifier.
                                AsyncTask_SendMessageOutput sendMessageOutput = new AsyncTask_SendMessageOutput(unit.ID, remoteOutput.MessageId);
                                sendMessageOutput.execute();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();

            }
        }
        super.onOptionsItemSelected(item);
        // Returns true for every item, so the menu event is always treated as handled here.
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled FilterUnits result or any other request code leaves the current unit and
        // list untouched.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RESULT_UNITFILTER) {
                Bundle _bundle = data.getExtras();
                if (_bundle != null) {
                    // Replaces the current unit with the returned one before the label update and
                    // the fetch below both read it.
                    unit = (Units) _bundle.get("result");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                btnUnitInfo.setText(unit.ShortName);
                            } catch (Exception ex) {
                                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onActivityResult - Thread", false);
                            }
                        }
                    });

                    // The activity passed here is not used by doInBackground, which reads the unit
                    // field instead.
                    new AsyncTask_GetRemoteControlInfo().execute(getActivity());
                } else {
                    // With no extras the list is emptied, but the previous unit is kept.
                    adapter.SetData(new ArrayList<RemoteOutput>());
                }
            }
        }
    }

    /**
     * Sends the selected output command for one unit and reports the outcome; resultBoolean and
     * serverMessage carry background results to onPostExecute.
     */
    private class AsyncTask_SendMessageOutput extends AsyncTask<Context, String, Integer> {
        boolean resultBoolean;
        private String serverMessage = "";
        public String unitID;
        public String outputID;

        public AsyncTask_SendMessageOutput(String idUnit, String idOutput) {
            unitID = idUnit;
            outputID = idOutput;
        }

        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.getting_information), true);
        }

        protected Integer doInBackground(Context... params) {
            // Stays -1 when OperationLogic leaves no result object, and that value is then passed
            // to fromInteger.
            int errorCode = -1;
            try {
                Registry registry = Registry.GetInstance();

                OperationLogic operationLogic = new OperationLogic();
                resultBoolean = operationLogic.sendUnitOutputs(registry.GetAttributeAsString("Token"), this.unitID, this.outputID);


                // The call's status is read from OperationLogic.result after the call; the server
                // text is kept only when the status is not OK.
                beRestCallResult _rest = operationLogic.result;
                if (_rest != null) {
                    errorCode = _rest.ErrorCode.getValue();
                    if (_rest.ErrorCode != beRestCallResult.enumErrorCode.OK) {
                        this.serverMessage = _rest.Result;
                    }
                }
                return errorCode;
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "doInBackground");
                // On any exception the task publishes a progress update and returns the fixed code
                // 10, which onPostExecute maps through fromInteger like any other code.
                publishProgress("MSG", "10");
                return 10;
            }
        }

        protected void onProgressUpdate(String... tipo) {
            try {
                super.onProgressUpdate(tipo);
            } catch (Exception ex) {

            } finally {

            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {

                super.onPostExecute(result);
                // Codes not listed in the switch show no toast, but the dialog is still dismissed
                // in finally.
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode) {
                    case OK:
                        // A successful send clears every selection, so the same output must be
                        // picked again before another send.
                        if (resultBoolean) {
                            ShowToast(getString(R.string.command_was_send), ActivityBase.ToastType.Succeed);
                            for (int i = 0; i < adapter.getCount(); i++) {
                                RemoteOutput _item = (RemoteOutput) adapter.getItem(i);
                                _item.Selected = false;
                            }
                            adapter.notifyDataSetChanged();

                        } else {
                            ShowToast(getString(R.string.command_was_not_send), ActivityBase.ToastType.Warning);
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
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onPostExecute");
            } finally {
                // Runs on every path, including exceptions, so the progress dialog never stays on
                // screen.
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }

    }

    /**
     * Fetches the remote outputs of the current unit and loads them into the adapter.
     */
    private class AsyncTask_GetRemoteControlInfo extends AsyncTask<Context, String, Integer> {
        ArrayList<RemoteOutput> resultList;
        private String serverMessage = "";

        public AsyncTask_GetRemoteControlInfo() {

        }

        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.getting_information), true);
        }

        protected Integer doInBackground(Context... params) {
            int errorCode = -1;
            try {
                Registry registry = Registry.GetInstance();

                OperationLogic operationLogic = new OperationLogic();
                // Reads unit on the background thread; both callers set unit before starting this
                // task.
                resultList = operationLogic.getInfoRemoteControl(registry.GetAttributeAsString("Token"), unit.ID);
                beRestCallResult _rest = operationLogic.result;
                if (_rest != null) {
                    errorCode = _rest.ErrorCode.getValue();
                    if (_rest.ErrorCode != beRestCallResult.enumErrorCode.OK) {
                        this.serverMessage = _rest.Result;
                    }
                }
                // Same status handling as the send task: -1 without a result object, otherwise the
                // enum's integer value.
                return errorCode;
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "doInBackground");
                publishProgress("MSG", "10");
                return 10;
            }
        }

        protected void onProgressUpdate(String... tipo) {
            try {
                super.onProgressUpdate(tipo);
            } catch (Exception ex) {

            } finally {

            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {

                super.onPostExecute(result);
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode) {
                    case OK:
                        // On success the list is replaced even when empty, in which case a warning
                        // says the unit has no outputs.
                        adapter.SetData(resultList);
                        if (resultList.size() <= 0) {
                            ShowToast(getString(R.string.unit_not_outputs), ActivityBase.ToastType.Warning);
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
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onPostExecute");
            } finally {
                // Dismisses the shared dialog whether loading succeeded, failed or threw.
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }

}
