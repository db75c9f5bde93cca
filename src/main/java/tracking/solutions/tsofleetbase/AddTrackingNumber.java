/*
 * Builds a form for sending a tracking number for one unit, made of a random serial, a recipient
 * email, a message, a start date and a unit. The unit comes either from the saved preference or
 * from the FilterUnits screen. The date button keeps the chosen DateTime in its tag, which the
 * picker dialog updates and the send task reads. Tapping Send checks that a unit is set and the
 * email is valid, then runs AsyncTask_Send, which calls OperationLogic.sendTrackingNumber off the
 * main thread and turns the returned error code into a toast. On success the screen closes with
 * RESULT_OK.
 */
package tracking.solutions.tsofleetbase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;
import general.Registry;

import java.util.ArrayList;
import java.security.SecureRandom;

import org.joda.time.DateTime;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.Units;

public class AddTrackingNumber extends ActivityBase {

    //VARIABLES
    //NEEDED FOR BUILDING THE DATE FROM CONTROL
    TextView btnDateFrom, btnUnitInfo;
    /**
     * Checked against Patterns.EMAIL_ADDRESS before any send is started.
     */
    EditText txtEmail;
    /**
     * Filled by getRandomSerial in LoadControls; the send task sends its current text as the
     * tracking number.
     */
    TextView textTrackingNumber;
    /**
     * Unit used for the send; null until set from the unitPreference match or the FilterUnits
     * result, and Send refuses to run while it or its ID is null.
     */
    Units unit;
    /**
     * Shown in onPreExecute and dismissed in the finally block of onPostExecute.
     */
    ProgressDialog progressDialog;
    String type = "";
    /**
     * Checked together with RESULT_OK in onActivityResult, so only a completed FilterUnits pick
     * changes the unit.
     */
    int RESULT_UNITFILTER = 1001; //REQUEST CODE FOR THE UNIT FILTER SCREEN
    /**
     * Free text sent as the message argument; it may be empty.
     */
    TextView txtMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_add_tracking_number);
        // Keeps the soft keyboard hidden when the screen opens, even if a text field takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.ToolbarColor(R.color.blue_tso);
        SetTitle(getString(R.string.add_tracking_number), R.drawable.icon_back_white, false, true);

        LoadControls();
    }

    private void LoadControls() {

        try {

            //CONFIGURATION INSTANCE
            Registry oRegistry = Registry.GetInstance();

            //BUTTONS

            btnUnitInfo = (TextView) this.findViewById(R.id.btnUnitInfo);
            btnUnitInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AddTrackingNumber.this, FilterUnits.class);
                    // The SINGLE value is passed as the "Type" extra; the chosen unit comes back
                    // as the "result" extra read in onActivityResult.
                    intent.putExtra("Type", FilterUnits.enumFilterUnitsType.SINGLE.Value);
                    startActivityForResult(intent, AddTrackingNumber.this.RESULT_UNITFILTER);
                }
            }); // LISTENER BUTTON
            btnUnitInfo.setText(getString(R.string.select_a_unit));
            txtEmail = (EditText) this.findViewById(R.id.txtEmail);
            textTrackingNumber = (TextView) this.findViewById(R.id.textTrackingNumber);
            // Each opening of the screen gets a new serial; see getRandomSerial for its format.
            textTrackingNumber.setText(getRandomSerial());

            txtMessage = (TextView) this.findViewById(R.id.txtMessage);

            btnDateFrom = (TextView) this.findViewById(R.id.btnDateFrom);
            final DateTime currentDate = DateManagement.LocalDateNow();
            btnDateFrom.setText(DateManagement.ConverToString(currentDate, "yyyy-MM-dd hh:mm a"));
            // The tag holds the DateTime itself and the text only its display; the picker and the
            // send task both read the tag, never the text.
            btnDateFrom.setTag(currentDate);
            btnDateFrom.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        LayoutInflater layoutInflater = AddTrackingNumber.this.getLayoutInflater();
                        LinearLayout dialogLayout = (LinearLayout) layoutInflater.inflate(R.layout.datetime_pickerdialog, null);

                        final DatePicker dpDateDialog = (DatePicker) dialogLayout.findViewById(R.id.dpDateDialog);
                        final TimePicker tpTimeDialog = (TimePicker) dialogLayout.findViewById(R.id.tpTimeDialog);

                        // Seeds the dialog from the last confirmed value, so reopening it shows
                        // the previous choice.
                        DateTime startDate = (DateTime) btnDateFrom.getTag();

                        // Joda months run 1 to 12 while DatePicker months run 0 to 11, hence the
                        // minus one; March is 3 in Joda and 2 in the picker.
                        dpDateDialog.updateDate(startDate.getYear(), startDate.getMonthOfYear()-1, startDate.getDayOfMonth());
                        // setHour and setMinute exist only from API 23, so older devices use
                        // setCurrentHour and setCurrentMinute.
                        if(Build.VERSION.SDK_INT >= 23) {
                            tpTimeDialog.setHour(startDate.getHourOfDay());
                            tpTimeDialog.setMinute(startDate.getMinuteOfHour());
                        } else {
                            tpTimeDialog.setCurrentHour(startDate.getHourOfDay());
                            tpTimeDialog.setCurrentMinute(startDate.getMinuteOfHour());
                        }// if-else

                        AlertDialog.Builder builder = new AlertDialog.Builder(AddTrackingNumber.this);
                        builder
                                .setView(dialogLayout)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Adds one back to the picker month and passes 0 for
                                            // the last two fields; text and tag are then replaced
                                            // together so they stay in step.
                                            DateTime startDate = DateManagement.LocalConvertToDate(
                                                    dpDateDialog.getYear(), dpDateDialog.getMonth()+1, dpDateDialog.getDayOfMonth(),
                                                    tpTimeDialog.getCurrentHour(), tpTimeDialog.getCurrentMinute(), 0, 0
                                            );//LocalConvertToDate
                                            btnDateFrom.setText(DateManagement.ConverToString(startDate, "yyyy-MM-dd hh:mm a"));
                                            btnDateFrom.setTag(startDate);
                                        } catch (Exception ex) {
                                            // A failed conversion leaves the previous text and tag
                                            // unchanged.
                                            ex.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    // Cancel leaves the stored date as it was.
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        builder.setTitle(AddTrackingNumber.this.getString(R.string.from_title));

                        Dialog dialog = builder.create();
                        dialog.show();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }//END onClick
            });// btnDateFrom SETONCLICKLISTENER

            // Preselects the unit in the registry "Units" list whose ID equals the saved
            // unitPreference; with no match the button keeps the select prompt and unit stays
            // null.
            if (oRegistry.GetAttributeAsString("unitPreference").length() > 0) {
                String selectedUnit = oRegistry.GetAttributeAsString("unitPreference");
                ArrayList<Units> units = (ArrayList<Units>) oRegistry.GetAttribute("Units");
                for (int i = 0; i < units.size(); i++) {
                    Units filter = units.get(i);
                    if (filter.ID.equals(selectedUnit)) {
                        //SET THE UNIT SELECTED
                        this.unit = filter;
                        this.btnUnitInfo.setText(filter.ShortName);
                        // Stops at the first matching ID.
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }//TRY-CATCH
    }//LoadControls

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps a single Send item each time the menu is rebuilt.
        menu.clear();
        menu.add(Menu.NONE, 0, 0, getString(R.string.send)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }//onCreateOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar back arrow closes the screen with RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }

        // The Send item is recognised by its title, since it was added with item ID 0.
        if (getString(R.string.send).equals(item.getTitle())) {

            if (this.unit != null && this.unit.ID != null) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                if(Patterns.EMAIL_ADDRESS.matcher(txtEmail.getText()).matches()){
                    new AsyncTask_Send().execute();
                }
                else{
                    ShowToast(getString(R.string.email_invalid), ToastType.Warning);
                }
            }//if unit selected
            else{
                ShowToast(getString(R.string.select_a_unit), ToastType.Warning);
            }
        }

        super.onOptionsItemSelected(item);
        // Always reports the item as handled, whatever the base class returns.
        return true;
    }//onOptionsItemSelected


    /**
     * Draws three independent numbers with nextInt(9000) + 1000, each from 1000 to 9999, so the
     * serial is always three four-digit groups joined by dashes, such as 4821-1093-7760; a draw of
     * 0 gives 1000 and a draw of 8999 gives 9999.
     */
    private String getRandomSerial()
    {
        SecureRandom random = new SecureRandom();
        long code1 = random.nextInt(9000) + 1000;
        long code2 = random.nextInt(9000) + 1000;
        long code3 = random.nextInt(9000) + 1000;

        if(code1 < 0){
            code1 = code1 * (-1);
        }
        if(code2 < 0){
            code2 = code2 * (-1);
        }
        if(code3 < 0){
            code3 = code3 * (-1);
        }

        return code1 +"-"+ code2 +"-"+ code3;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the unit filter replaces the unit; a cancelled pick keeps the
        // previous one.
        if (resultCode == RESULT_OK && requestCode == RESULT_UNITFILTER) {
            Units filter = (Units) data.getExtras().get("result");
            this.unit = filter;
            this.btnUnitInfo.setText(filter.ShortName);
        }
    }

    /**
     * Runs the send off the main thread; doInBackground returns an error-code integer that
     * onPostExecute turns back into the enum.
     */
    private class AsyncTask_Send extends AsyncTask<Context, String, Integer> {
        /**
         * Holds the server's text when the call fails; it is shown for SERVERMESSAGE.
         */
        private String serverMessage = "";
        /**
         * Set from sendTrackingNumber; it separates an accepted tracking number from a call that
         * returned OK but reported false.
         */
        boolean resultBolean;

        @Override
        protected void onPreExecute() {
            // Indeterminate dialog stored on the activity so onPostExecute can dismiss it.
            progressDialog = ProgressDialog.show(AddTrackingNumber.this, "", getString(R.string.sending_message), true);
        }//onPreExecute

        @Override
        protected Integer doInBackground(Context... params) {
            try {

                //Registry SINGLETON INSTANCE
                Registry oRegistry = Registry.GetInstance();

                // Reads the confirmed date from the tag.
                DateTime startDate = (DateTime) btnDateFrom.getTag();

                OperationLogic operationLogic = new OperationLogic();
                // Only the date part of the chosen value is sent, with 23:59 appended, so a pick
                // shown as 03:15 PM is sent with its day and 23:59.
                resultBolean = operationLogic.sendTrackingNumber(
                        oRegistry.GetAttributeAsString("Token"),
                        unit.ID,
                        textTrackingNumber.getText().toString(),
                        txtEmail.getText().toString(),
                        DateManagement.ConverToString(startDate, "yyyy-MM-dd") + " 23:59" , // END OF DAY, 24-HOUR FORMAT
                        txtMessage.getText().toString()
                );

                // result is the status OperationLogic keeps from the call; when none was recorded
                // the task returns -1.
                beRestCallResult result = operationLogic.result;
                if (result != null) {
                    if (result.ErrorCode != beRestCallResult.enumErrorCode.OK) {
                        serverMessage = result.Result;
                    }
                    return result.ErrorCode.getValue();
                }
                return -1;

            } catch (Exception ex) {
                // An exception is logged and falls through to the return of 10 below.
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "doInBackground");
            }

            // These values go to onProgressUpdate, which only calls the base method, so nothing is
            // shown for them.
            publishProgress("MSG", "10");
            return 10;

        }//doInBackground

        @Override
        protected void onProgressUpdate(String... progress) {
            try {
                super.onProgressUpdate(progress);
            } catch (Exception ignored) {
            }
        }//onProgressUpdate

        @Override
        protected void onPostExecute(Integer result) {
            try {
                super.onPostExecute(result);
                // Maps the integer back to the enum; codes with no case below reach default and
                // show nothing, though the dialog is still dismissed.
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode) {
                    case OK:
                        // OK only means the call completed; resultBolean decides whether the
                        // screen closes with RESULT_OK or stays open with the other message.
                        if (resultBolean) {
                            ShowToast(getString(R.string.tracking_number_successfully), ToastType.Succeed);
                            AddTrackingNumber.this.setResult(RESULT_OK);
                            finish();
                        } else {
                            ShowToast(getString(R.string.tracking_no_number_successfully), ToastType.Succeed);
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
                // Runs on every path, including an exception in the switch, so the progress dialog
                // is closed on every outcome.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }//onPostExecute
    }//AsyncTask_Send
}//AddTrackingNumber
