/*
 * Locks a unit and shows its lock on a map screen. The list of units already locked arrives as the
 * "data" extra. Picking a unit that is already in that list opens UnitsLockMap for it at once;
 * otherwise the user enters an email and taps Lock. AsyncTask_lockUnit then calls setUnitlock,
 * reloads the locked list on success, finds the unit's entry and opens the map with it. Any return
 * from the map clears the form, and unitLockList, unit and progressDialog are shared between the
 * activity and the task.
 */
package tracking.solutions.tsofleetbase;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.util.ArrayList;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.UnitLockStatus;
import tracking.solutions.tsofleetbase.entities.Units;

public class AddUnitsLock extends ActivityBase {

    public static final String TAG = "LockUnits";
    TextView btnUnitInfo;
    /**
     * Request codes are 1001 for the map screen and 1002 for the unit filter; they differ so
     * onActivityResult can tell the two returns apart.
     */
    int RESULT_VIEWMAP = 1001, RESULT_UNITFILTER = 1002;
    /**
     * Locked-unit entries, matched by ID against the chosen unit; the task replaces the list after
     * a successful lock and an unlock trims it.
     */
    ArrayList<UnitLockStatus> unitLockList;
    /**
     * Chosen unit; set from the filter result and reset to null when the map screen returns.
     */
    Units unit;
    ProgressDialog progressDialog;
    EditText txtEmail;
    Bundle bundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_lock_units);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.ToolbarColor(R.color.blue_tso);
        SetTitle(getString(R.string.unit_lock), R.drawable.icon_back_white, false, true);

        bundle = getIntent().getExtras();
        // When the extras hold no "data" entry the list is null, which onActivityResult checks
        // before searching it.
        unitLockList = (ArrayList<UnitLockStatus>) bundle.get("data");

        LoadControls();
    }

    /**
     * Starts with no unit and the select prompt; a unit comes only from the FilterUnits result.
     */
    public void LoadControls() {

        Registry oRegistry = Registry.GetInstance();

        txtEmail = (EditText) this.findViewById(R.id.txtEmail);

        btnUnitInfo = (TextView) this.findViewById(R.id.btnUnitInfo);
        btnUnitInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddUnitsLock.this, FilterUnits.class);
                intent.putExtra("Type", FilterUnits.enumFilterUnitsType.SINGLE.Value);
                startActivityForResult(intent, AddUnitsLock.this.RESULT_UNITFILTER);
            }
        }); // LISTENER BUTTON

        btnUnitInfo.setText(getString(R.string.select_a_unit));

    }//LoadControls

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(Menu.NONE, 0, 0, getString(R.string.lock)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }//onCreateOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }

        // The Lock item is recognised by its title, not its item ID.
        if (getString(R.string.lock).equals(item.getTitle())) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Needs a unit and an email matching Patterns.EMAIL_ADDRESS; the email text is copied
            // into the task here, so later edits do not change the request.
            if(this.unit != null){
                if(Patterns.EMAIL_ADDRESS.matcher(txtEmail.getText()).matches()){
                    new AsyncTask_lockUnit(txtEmail.getText().toString()).execute();
                } else{
                    ShowToast(getString(R.string.email_invalid), ToastType.Warning);
                }
            } else{
                ShowToast(getString(R.string.select_a_unit), ToastType.Warning);
            }
        }

        super.onOptionsItemSelected(item);
        return true;
    }//onOptionsItemSelected

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful unit pick is handled here; a cancelled filter leaves the current unit.
        if (resultCode == RESULT_OK) {
            if (requestCode == RESULT_UNITFILTER) {
                Units selectedUnit = (Units) data.getExtras().get("result");
                unit = selectedUnit;
                this.btnUnitInfo.setText(selectedUnit.ShortName);

                if (unitLockList != null) {
                    // For example, if the list holds entries with IDs "7" and "9" and unit "9" is
                    // picked, the map opens with entry "9"; picking "5" opens nothing and waits
                    // for Lock.
                    for (UnitLockStatus unitLock : unitLockList) {
                        if(unitLock.ID.equals(unit.ID)){
                            Intent intent = new Intent(this, UnitsLockMap.class);
                            intent.putExtra("unitLockInfo", unitLock);
                            startActivityForResult(intent, RESULT_VIEWMAP);
                        }
                    }
                }
            }
        }
        // Any return from the map resets the form; after an unlock (OK) the unit leaves the list.
        if (requestCode == RESULT_VIEWMAP) {
            if (resultCode == RESULT_OK)
                unitLockList.removeIf(unitLock -> unitLock.ID.equals(unit.ID));
            txtEmail.setText("");
            unit = null;
            btnUnitInfo.setText(getString(R.string.select_a_unit));
        }

    }

    /**
     * Runs the lock request off the main thread and opens the map for the result.
     */
    private class AsyncTask_lockUnit extends AsyncTask<Context, String, Integer> {
        private String serverMessage = "";
        boolean resultBolean;
        /**
         * Entry from the reloaded list that matches the unit; it stays null if no entry matches
         * and is passed to the map as it is.
         */
        UnitLockStatus resultUnit;
        /**
         * Email captured when the task was created.
         */
        String email;

        public AsyncTask_lockUnit(String email){
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            // Stored on the activity so onPostExecute can close it.
            progressDialog = ProgressDialog.show(AddUnitsLock.this, "", getString(R.string.sending_message), true);
        }//onPreExecute

        @Override
        protected Integer doInBackground(Context... params) {
            try {

                //Registry SINGLETON INSTANCE
                Registry oRegistry = Registry.GetInstance();
                OperationLogic oOperationLogic = new OperationLogic();

                // unit is read here in the background, so it must still be set when the task runs.
                resultBolean = oOperationLogic.setUnitlock(
                        oRegistry.GetAttributeAsString("Token"),
                        unit.ID, this.email
                );

                // Only a lock that succeeded reloads the list, so it contains the entry for the
                // unit just locked and replaces the caller's list; a refused lock keeps its status.
                if (resultBolean)
                    unitLockList = oOperationLogic.GetUnitsLocked(
                            oRegistry.GetAttributeAsString("Token")
                    );

                // The status is that of the last call made.
                beRestCallResult result = oOperationLogic.result;
                if (result != null) {
                    if (result.ErrorCode != beRestCallResult.enumErrorCode.OK) {
                        serverMessage = result.Result;
                    }
                    return result.ErrorCode.getValue();
                }
                // -1 when no status was recorded.
                return -1;

            } catch (Exception ex) {
                // An exception is logged and the task returns 10 below.
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "doInBackground");
            }

            publishProgress("MSG", "10");
            return 10;
        }//doInBackground

        @Override
        protected void onProgressUpdate(String... progress) {
            try {
                super.onProgressUpdate(progress);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }//onProgressUpdate

        @Override
        protected void onPostExecute(Integer result) {
            try {
                super.onPostExecute(result);
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode) {
                    case OK:
                        if (resultBolean) {
                            // Searches the list reloaded in doInBackground; with duplicate IDs the
                            // last match wins.
                            for (UnitLockStatus itemLock : unitLockList) {
                                if(itemLock.ID.equals(unit.ID)){
                                    resultUnit = itemLock;
                                }
                            }
                            Intent intent = new Intent(AddUnitsLock.this, UnitsLockMap.class);
                            intent.putExtra("unitLockInfo", resultUnit);
                            // Uses the same request code as a direct open, so the map's return
                            // resets the form the same way.
                            startActivityForResult(intent, RESULT_VIEWMAP);
                        } else {
                            // The call completed but the lock was refused; the form keeps its unit
                            // and email for another try.
                            ShowToast(getString(R.string.unit_not_lock), ToastType.Warning);
                        }
                        break;

                    // All of these failures share one connection-error toast.
                    case RESPONSE_INVALID:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case CONNECTION_ERROR:
                        ShowToast(getString(R.string.error_connection), ToastType.Warning);
                        break;

                    case SERVERMESSAGE:
                        ShowToast(serverMessage, ToastType.Warning);
                        break;

                    default:
                        break;
                }//switch
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onPostExecute");
            } finally {
                // Dismissed on every outcome, including an exception in the switch.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }//onPostExecute
    }
}//CLASS
