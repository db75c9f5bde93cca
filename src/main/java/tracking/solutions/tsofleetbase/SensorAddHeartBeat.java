/*
 * Lets the user add a heartbeat for one unit (a recipient email, a frequency and a start date) or
 * delete an existing one. onCreate reads the unit and an optional existing heartbeat from the
 * intent extras, then LoadControls wires the views. When a heartbeat was passed in, the fields are
 * filled, locked and the delete row is shown. The Save menu item validates the email and runs
 * AsyncTask_SendHeartBeat; the delete confirmation runs AsyncTask_Delete_Heartbeat. Both tasks
 * share the progressDialog field, call OperationLogic off the UI thread, turn the returned error
 * code into a toast, and finish with RESULT_OK on success.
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
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;
import general.Registry;

import java.util.ArrayList;

import org.joda.time.DateTime;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.HearBeat;
import tracking.solutions.tsofleetbase.entities.Items;
import tracking.solutions.tsofleetbase.entities.Units;

public class SensorAddHeartBeat extends ActivityBase
{
    TextView txtEmail;
    /**
     * Plain TextViews act as buttons here; their click listeners are attached in LoadControls.
     */
    TextView btnFrequency;
    TextView btnDateFrom;
    TextView btnDelete;

    /**
     * Selected frequency option; its ID ("1" to "4") is what addHeartBeat sends. It starts as
     * daily, and a heartbeat passed in or a pick from the list activity replaces it.
     */
    Items frequency;
    /**
     * Required "unitInfo" extra; its ShortName goes into the title and its ID into the add
     * request.
     */
    Units unit;
    GenericAdapter adapter;

    /**
     * Shared by both tasks: whichever task's onPreExecute ran last owns the dialog that
     * onPostExecute dismisses.
     */
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_add_heart_beat);
        // Keeps the soft keyboard closed when the screen opens, even though txtEmail is editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ToolbarColor(R.color.blue_tso);
        Bundle bundle = getIntent().getExtras();
        // The extras bundle and "unitInfo" are dereferenced directly, so the caller must always
        // supply them.
        unit = (Units) bundle.get("unitInfo");
        SetTitle(getString(R.string.add_heartbeat) + " - " + unit.ShortName, R.drawable.icon_cancel_48_white, false, true);

        // A "sensorHeartbeat" extra switches the screen into view-and-delete mode; it must be read
        // before LoadControls, which branches on hearBeat.
        if (bundle.containsKey("sensorHeartbeat"))
            this.hearBeat = (HearBeat) bundle.get("sensorHeartbeat");
        // load all controls and events
        LoadControls();
    }
    /**
     * Null in create mode; in delete mode its Id identifies the record to remove.
     */
    HearBeat hearBeat;
    /**
     * Request code for the frequency list; onActivityResult matches on it.
     */
    int RESULT_SELECTFREQUENCY = 1001;
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.clear();
        // The item is given id 0, and onOptionsItemSelected recognises it by comparing its title
        // with the same string.
        menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Evento que reconoce cualquier item seleccionado del menu
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar home button cancels: the caller receives RESULT_CANCELED with an empty
        // intent.
        if (item.getItemId() == android.R.id.home)
        {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }

        if (getString(R.string.save).equals(item.getTitle()))
        {
            // An empty or malformed address fails Patterns.EMAIL_ADDRESS, so no request starts and
            // only a warning toast is shown.
            if (Patterns.EMAIL_ADDRESS.matcher(txtEmail.getText()).matches()) {
                // The email is captured now; the task reads the date tag and frequency itself when
                // it runs.
                new AsyncTask_SendHeartBeat(txtEmail.getText().toString()).execute(SensorAddHeartBeat.this);
            }
            else
            {
                ShowToast(getString(R.string.email_invalid), ToastType.Warning);
            }
        }
        super.onOptionsItemSelected(item);
        // Always reports the item as handled, whatever super returned.
        return true;
    }

    private void LoadControls()
    {
        try
        {
            txtEmail = (TextView)findViewById(R.id.txtEmail);
            btnFrequency = (TextView)findViewById(R.id.btnFrequency);
            btnDateFrom = (TextView)findViewById(R.id.btnDateFrom);
            lyDelete = (LinearLayout)findViewById(R.id.lyDelete);
            btnDelete = (TextView)findViewById(R.id.btnDelete);
            btnFrequency.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Four fixed options whose IDs "1" to "4" match the HeartBeatType values
                    // mapped back in edit mode.
                    ArrayList<Items> data = new ArrayList<>();
                    data.add(new Items("1", getString(R.string.daily)));
                    data.add(new Items("2", getString(R.string.weekly)));
                    data.add(new Items("3", getString(R.string.monthly)));
                    data.add(new Items("4", getString(R.string.yearly)));

                    // Opens the app's List activity in single-select mode; it returns the chosen
                    // Items under the "result" extra, handled in onActivityResult.
                    Intent intent = new Intent(SensorAddHeartBeat.this, List.class);
                    intent.putExtra("Type", List.enumListType.SIMPLE_SELECT.Value);
                    intent.putExtra("data", data);
                    intent.putExtra("title", getString(R.string.notify_sensor_to));
                    startActivityForResult(intent, RESULT_SELECTFREQUENCY);
                }
            });
            frequency = new Items("1", getString(R.string.daily));
            btnFrequency.setText(frequency.Name);
            // Default start time for a new heartbeat, stored below as the button's tag.
            DateTime currentDate = DateManagement.LocalDateNow();
            btnDateFrom.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View buttonView)
                {
                    try
                    {
                        final LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.datetime_pickerdialog, null);
                        final DatePicker dpDateDialog = (DatePicker) view.findViewById(R.id.dpDateDialog);
                        final TimePicker tpTimeDialog = (TimePicker) view.findViewById(R.id.tpTimeDialog);
                        // The tag always holds a DateTime because both branches at the end of
                        // LoadControls set it before any click can happen.
                        DateTime date = (DateTime)btnDateFrom.getTag();
                        // DatePicker months are zero-based
                        dpDateDialog.updateDate(date.getYear(),date.getMonthOfYear() - 1 ,date.getDayOfMonth());
                        // setHour/setMinute exist from API 23 (M); older devices use the
                        // deprecated setCurrentHour/setCurrentMinute.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            tpTimeDialog.setHour(date.getHourOfDay());
                            tpTimeDialog.setMinute(date.getMinuteOfHour());
                        } else
                        {
                            tpTimeDialog.setCurrentHour(date.getHourOfDay());
                            tpTimeDialog.setCurrentMinute(date.getMinuteOfHour());
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(SensorAddHeartBeat.this);
                        builder.setView(view)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        try
                                        {
                                            DateTime date;
                                            // Converts the picker's zero-based month back to
                                            // one-based (picker month 0 becomes 1) and fixes
                                            // seconds and milliseconds at 0.
                                            date = DateManagement.LocalConvertToDate(dpDateDialog.getYear(), dpDateDialog.getMonth() + 1, dpDateDialog.getDayOfMonth(), tpTimeDialog.getCurrentHour(), tpTimeDialog.getCurrentMinute(), 0, 0);
                                            // The label switches to 24-hour format here, while the
                                            // tag keeps the exact DateTime that the save task
                                            // formats for the request.
                                            btnDateFrom.setText(DateManagement.ConverToString(date, "yyyy-MM-dd HH:mm"));
                                            btnDateFrom.setTag(date);

                                        } catch (Exception ex)
                                        {
                                            ex.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        // User cancelled the dialog
                                    }
                                });
                        builder.setTitle(getString(R.string.from_title));
                        // Create the AlertDialog object and show it
                        builder.create().show();

                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });

            // Only reachable in edit mode, because the row holding this button is made visible
            // only when a heartbeat was passed in.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                        {
                new AlertDialog.Builder(SensorAddHeartBeat.this)
                        .setTitle(getString(R.string.delete_message_title))
                        .setMessage(getString(R.string.delete_message_tn))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // No parameters are needed; the delete task reads hearBeat.Id from
                                // the activity.
                                new AsyncTask_Delete_Heartbeat().execute();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Do nothing.
                            }
                        })

                        .show();
                }
                });

            if (hearBeat != null) {
                txtEmail.setText(hearBeat.Recipient);
                // Maps the stored type back to a labelled option; any value other than "1" to "4"
                // keeps the daily default set above.
                if (hearBeat.HeartBeatType.equals("1"))
                    frequency = new Items("1", getString(R.string.daily));
                else if (hearBeat.HeartBeatType.equals("2"))
                    frequency = new Items("2", getString(R.string.weekly));
                else if (hearBeat.HeartBeatType.equals("3"))
                    frequency = new Items("3", getString(R.string.monthly));
                else if (hearBeat.HeartBeatType.equals("4"))
                    frequency = new Items("4", getString(R.string.yearly));
                btnFrequency.setText(frequency.Name);
                // "/" separators in LastRunTime are replaced by "-" before
                // DateManagement.LocalDate parses it.
                DateTime date = DateManagement.LocalDate(hearBeat.LastRunTime.replace("/", "-"));
                btnDateFrom.setText(DateManagement.ConverToString(date, "yyyy-MM-dd hh:mm a"));
                btnDateFrom.setTag(date);
                // An existing heartbeat is shown read-only; the delete row is the only action
                // offered for it.
                btnFrequency.setEnabled(false);
                btnDateFrom.setEnabled(false);
                txtEmail.setEnabled(false);
                lyDelete.setVisibility(View.VISIBLE);
            } else
            {
                // Shown in 12-hour format with AM/PM; the tag carries the DateTime itself.
                btnDateFrom.setText(DateManagement.ConverToString(currentDate, "yyyy-MM-dd hh:mm a"));
                btnDateFrom.setTag(currentDate);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    LinearLayout lyDelete;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or unrelated result leaves the current frequency unchanged.
        if (resultCode == RESULT_OK && requestCode == RESULT_SELECTFREQUENCY) {
            Bundle bundle = data.getExtras();
            // The list activity must return an Items object under "result".
            frequency = (Items)bundle.get("result");
            btnFrequency.setText(frequency.Name);
        }
    }

    /**
     * Sends the add request; the Context passed to execute is not read, because the task uses the
     * outer activity's fields directly.
     */
    private class AsyncTask_SendHeartBeat extends AsyncTask<Context, String, Integer> {
        /**
         * Filled only when the call returns a non-OK code, and shown for the SERVERMESSAGE case.
         */
        private String serverMessage = "";
        /**
         * Return value of addHeartBeat; it is consulted only when the error code is OK.
         */
        boolean resultBolean;
        String email;
        public AsyncTask_SendHeartBeat(String email){
            this.email = email;
        }


        protected void onPreExecute()
        {
            progressDialog = ProgressDialog.show(SensorAddHeartBeat.this, "", getString(R.string.sending_message), true);
        }

        protected Integer doInBackground(Context... param)
        {
            // Stays -1 when OperationLogic left no result object.
            int result = -1;

            try
            {
                Registry registry = Registry.GetInstance();

                // The start time goes to the server as "yyyy-MM-dd HH:mm", independent of the
                // 12-hour text on the button.
                String from = DateManagement.ConverToString((DateTime)btnDateFrom.getTag(), "yyyy-MM-dd HH:mm");
                OperationLogic oLogic = new OperationLogic();
                // The session token comes from the Registry singleton under "Token".
                resultBolean = oLogic.addHeartBeat(registry.GetAttributeAsString("Token"), unit.ID, email, from,
                        frequency.ID);
                // OperationLogic stores the call's status on its result field after the call
                // returns.
                beRestCallResult res = oLogic.result;

                if (res!=null){
                    result = res.ErrorCode.getValue();
                    if (res.ErrorCode!= beRestCallResult.enumErrorCode.OK)
                    {
                        serverMessage = res.Result;
                    }
                }
            } catch (Exception ex)
            {
                ExceptionManager.Publish(ex,getClass().getSimpleName(),"doInBackground");
                // onProgressUpdate only calls super, so these values show nothing; the error code
                // 10 returned below decides the outcome.
                publishProgress("MSG", "10");
                result = 10;
            }
            return result;
        }

        /**
         * Only calls super and discards any exception it throws.
         */
        protected void onProgressUpdate(String... args)
        {
            try
            {
                super.onProgressUpdate(args);
            }
            catch (Exception ex)
            {
            }
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            try
            {
                super.onPostExecute(result);
                beRestCallResult.enumErrorCode er =beRestCallResult.enumErrorCode.fromInteger(result);

                // Codes not listed produce no toast; the dialog is still dismissed in finally.
                switch (er)
                {
                    case OK:
                        // A call can return OK as its status yet false as its value; that case
                        // stays on screen with a warning.
                        if (resultBolean)
                        {
                            ShowToast(getString(R.string.heartbeat_save), ToastType.Succeed);
                            setResult(RESULT_OK);
                            // The caller receives RESULT_OK and this screen closes.
                            finish();
                        } else
                        {
                            ShowToast(getString(R.string.heartbeat_not_save), ToastType.Warning);
                        }

                        break;
                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        ShowToast(getString(R.string.error_connection), ToastType.Warning);
                        break;
                    case SERVERMESSAGE:
                        ShowToast(serverMessage, ToastType.Warning);
                        break;
                }
            }
            catch (Exception ex)
            {
                ExceptionManager.Publish(ex,getClass().getSimpleName(),"onPostExecute");
            }
            finally
            {
                // Runs even when a toast or the code mapping throws, so the progress dialog is
                // always cleared.
                if(progressDialog !=null)
                    progressDialog.dismiss();
            }
        }
    }

    /**
     * Deletes the heartbeat passed in; it mirrors the add task, but its request carries only the
     * token and hearBeat.Id.
     */
    private class AsyncTask_Delete_Heartbeat extends AsyncTask<String, String, Integer> {
        private String serverMessage = "";
        boolean resultBolean;


        protected void onPreExecute()
        {
            progressDialog = ProgressDialog.show(SensorAddHeartBeat.this, "", getString(R.string.sending_message), true);
        }

        protected Integer doInBackground(String... param)
        {
            int result = -1;

            try
            {
                Registry registry = Registry.GetInstance();

                OperationLogic oLogic = new OperationLogic();
                resultBolean = oLogic.deleteHeartBeat(registry.GetAttributeAsString("Token"),
                        hearBeat.Id);
                beRestCallResult res = oLogic.result;

                if (res!=null){
                    result = res.ErrorCode.getValue();
                    if (res.ErrorCode!= beRestCallResult.enumErrorCode.OK)
                    {
                        serverMessage = res.Result;
                    }
                }
            } catch (Exception ex)
            {
                ExceptionManager.Publish(ex,getClass().getSimpleName(),"doInBackground");
                publishProgress("MSG", "10");
                result = 10;
            }
            return result;
        }

        protected void onProgressUpdate(String... args)
        {
            try
            {
                super.onProgressUpdate(args);
            }
            catch (Exception ex)
            {
            }
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            try
            {
                super.onPostExecute(result);
                // Dismissed before any toast appears; the finally block also covers the case where
                // an exception skips this line.
                progressDialog.dismiss();
                beRestCallResult.enumErrorCode er =beRestCallResult.enumErrorCode.fromInteger(result);

                switch (er)
                {
                    case OK:
                        if (resultBolean)
                        {
                            ShowToast(getString(R.string.heartbeat_delete), ToastType.Succeed);
                            setResult(RESULT_OK);
                            finish();
                        } else
                        {
                            // A failed delete with an OK status is shown as an Error toast, unlike
                            // the Warning used by the add task.
                            ShowToast(getString(R.string.heartbeat_not_delete), ToastType.Error);
                        }

                        break;
                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        ShowToast(getString(R.string.error_connection), ToastType.Warning);
                        break;
                    case SERVERMESSAGE:
                        ShowToast(serverMessage, ToastType.Warning);
                        break;
                }
            }
            catch (Exception ex)
            {
                ExceptionManager.Publish(ex,getClass().getSimpleName(),"onPostExecute");
            }
            finally
            {
                // Runs even when a toast or the code mapping throws, so the progress dialog is
                // always cleared.
                if(progressDialog !=null)
                    progressDialog.dismiss();
            }
        }
    }



}
