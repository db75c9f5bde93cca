/*
 * Shows one of four lists for a vehicle unit: a sensor's reading history, a sensor's alert
 * history, the alerts configured for a sensor, or the unit's heartbeat schedules. The mode comes
 * from the launching intent's "type" extra. LoadControls builds a GenericAdapter whose row binding
 * matches that mode and starts the matching AsyncTask. Each task shows the shared progressDialog,
 * fetches data through OperationLogic on a background thread with the session token kept in
 * Registry, then fills the shared adapter on the UI thread and dismisses the dialog. Menu actions
 * open a filter screen or an editor, and onActivityResult reruns the matching task when that
 * screen returns RESULT_OK.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;
import general.Registry;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.HearBeat;
import tracking.solutions.tsofleetbase.entities.SensorAlert;
import tracking.solutions.tsofleetbase.entities.SensorAlertHistory;
import tracking.solutions.tsofleetbase.entities.SensorHistory;
import tracking.solutions.tsofleetbase.entities.Sensors;
import tracking.solutions.tsofleetbase.entities.Units;
import tracking.solutions.tsofleetbase.entities.Users;

import utilities.Utilities;

/**
 * Activity whose single adapter, progress dialog and mode are shared by the list setup, the menu
 * handlers, the result handler and all four background tasks.
 */
public class SensorListResults extends ActivityBase {
    LinearLayout lySensor;
    TextView lblSensor;
    GenericAdapter adapter;
    ListView listView;
    Sensors sensor;
    /**
     * Request codes passed to startActivityForResult; onActivityResult compares the returned
     * requestCode against these three values to decide which list to reload.
     */
    int RESULT_FILTER = 1001;
    int RESULT_ADDALERT = 1002;
    int RESULT_ADDHEARTBEAT = 1003;
    Bundle bundle;
    /**
     * Chosen once in onCreate and read by LoadControls, the options menu and onActivityResult;
     * None leaves the screen with no adapter and no menu items.
     */
    enumSensorResultType type;
    /**
     * Required in every mode: its ShortName goes into the title and its ID keys the heartbeat
     * query.
     */
    Units unit;
    /**
     * Holds whichever dialog the most recently started task opened, so that task's onPostExecute
     * can dismiss it.
     */
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requires extras "unitInfo" and "type"; "sensorInfo" is read too but may be absent. Any
        // exception here, including null extras or a null unit when the title is built, is
        // published and LoadControls is skipped, leaving an empty layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_list_results);

        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            ToolbarColor(R.color.blue_tso);
            Bundle extras = getIntent().getExtras();
            sensor = (Sensors) extras.get("sensorInfo");
            unit = (Units) extras.get("unitInfo");
            // An unknown integer becomes None through fromInteger, and no case in LoadControls
            // matches None.
            type = enumSensorResultType.fromInteger(extras.getInt("type"));
            SetTitle(getString(R.string.sensors) + " - " + unit.ShortName, R.drawable.icon_back_white, false, true);
            ToolbarColor(R.color.blue_tso);
            LoadControls();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreate");
        }
    }

    /**
     * Binds the header and list views, then picks row rendering, click handling and the initial
     * data load from type. Each case installs its own anonymous GenericAdapter before starting its
     * task, because every task writes into the adapter field when it finishes.
     */
    private void LoadControls() {
        try {
            lySensor = (LinearLayout) findViewById(R.id.lySensor);
            lblSensor = (TextView) findViewById(R.id.lblSensor);
            // The sensor can be null, for example when only a unit is passed for the heartbeat
            // list, so the header label is set only when one is present.
            if (sensor != null)
                lblSensor.setText(sensor.Name);

            listView = (ListView) findViewById(R.id.listview);
            // While the adapter holds no rows, the list shows the emptyElement view instead.
            listView.setEmptyView(findViewById(R.id.emptyElement));
            switch (type) {
                case SensorHistory:
                    // Starts with an empty list; the history task fills it later through SetData.
                    adapter = new GenericAdapter(this, R.layout.item_simple_list, new ArrayList<Object>(), 0) {
                        @Override
                        protected void LoadItemView(View itemView, Object objInfo, int position) {
                            try {
                                SensorHistory msgInfo = (SensorHistory) objInfo;
                                TextView txtItemList = (TextView) itemView.findViewById(R.id.txtItemList);
                                final TextView txtSubItemList = (TextView) itemView.findViewById(R.id.txtSubItemList);
                                txtItemList.setText("(" + msgInfo.ValueFormatted + ") - " + DateManagement.ConverToString(msgInfo.Date, "yyyy-MM-dd hh:mm a"));
                                // Bit sensors report on/off states, so the min-max range line is
                                // shown only for analog sensors.
                                if (!sensor.IsBit) {
                                    txtSubItemList.setVisibility(View.VISIBLE);
                                    txtSubItemList.setText(getString(R.string.range) + ": " + sensor.MinValue + " - " + sensor.MaxValue);
                                }

                                final ImageView imgleft = (ImageView) itemView.findViewById(R.id.imgleft);
                                imgleft.setVisibility(View.VISIBLE);
                                // An icon value containing "http" is treated as a URL. The image
                                // is downloaded on a new thread each time a row is bound, because
                                // network access is not allowed on the UI thread. The decoded
                                // bitmap is posted back with runOnUiThread, since views may only
                                // be changed there. On failure the stack trace is printed and the
                                // image stays as it was.
                                if (sensor.Icon.contains("http")) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                HttpURLConnection connection = (HttpURLConnection) new URL(sensor.Icon).openConnection();
                                                connection.connect();
                                                final Bitmap src = BitmapFactory.decodeStream(connection.getInputStream());
                                                connection.disconnect();
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        imgleft.setImageBitmap(src);
                                                    }
                                                });
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }).start();
                                } else {
                                    // Local drawable name derived from the icon file name; "red" variant when status is not 1
                                    String colorS = "";
                                    if (msgInfo.Status != 1) colorS = "Red.png";
                                    // Worked example with icon "temp120_0.png" and Status 0:
                                    // ".png" becomes "Red.png" giving "temp120_0Red.png", the
                                    // second replace gives "temp120_0Red", then removing "120" and
                                    // "_0" and lowercasing gives "tempred". With Status 1 the
                                    // first replace removes ".png", so the result is "temp".
                                    String icon = sensor.Icon.replace(".png", colorS).replace(".png", "").replace("120", "").replace("_0", "").toLowerCase();
                                    // Looks up a drawable by that computed name in this package;
                                    // the return value is 0 when no drawable has that name.
                                    int iconId = getResources().getIdentifier(icon, "drawable", getPackageName());
                                    imgleft.setImageResource(iconId);
                                }

                                ImageView imgRight = (ImageView) itemView.findViewById(R.id.imgListview);
                                imgRight.setVisibility(View.GONE);
                                adapter.notifyDataSetChanged();
                            } catch (Exception ex) {
                                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "LoadItemView");
                            }
                        }

                        @Override
                        protected boolean ContainsString(Object objItemInfo, CharSequence txtSearch) {
                            // Reports a match for every item and any search text, so search never
                            // hides a history row.
                            return true;
                        }
                    };
                    listView.setAdapter(adapter);
                    // Initial load uses mode "25" with no explicit range; the filter screen later
                    // supplies both values through onActivityResult.
                    AsyncTask_SensorHistory task = new AsyncTask_SensorHistory("25", null);
                    task.execute();
                    break;

                case AlertsHistory:
                    adapter = new GenericAdapter(this, R.layout.item_simple_list, new ArrayList<Object>(), 0) {
                        @Override
                        protected void LoadItemView(View itemView, Object objInfo, int position) {
                            try {
                                SensorAlertHistory msgInfo = (SensorAlertHistory) objInfo;
                                TextView txtItemList = (TextView) itemView.findViewById(R.id.txtItemList);

                                // NotifyTo holds '|'-separated entries; the third comma-separated field is the recipient
                                String[] emails = msgInfo.NotifyTo.split("\\|");
                                // Example: NotifyTo "p,q,r|s,t" splits into "p,q,r" and "s,t".
                                // Only the first has more than two comma fields, so the text
                                // becomes "Notify to: r", and the second entry is skipped.
                                // Recipients after the first are placed on new lines.
                                StringBuilder emailsBuilder = new StringBuilder();
                                for (String email : emails) {
                                    String[] header = email.split("\\,");
                                    if (header.length > 2) {
                                        if (emailsBuilder.length() > 0)
                                            emailsBuilder.append(System.getProperty("line.separator"));
                                        emailsBuilder.append("Notify to: " + header[2]);
                                    }
                                }
                                StringBuilder builder = new StringBuilder();
                                // Bit alerts show only their label; value alerts show the
                                // formatted value, then " - " and the label.
                                if (msgInfo.IsBit) builder.append(msgInfo.Label);
                                 else {
                                     builder.append(msgInfo.ValueFormatted);
                                     builder.append(" - ").append(msgInfo.Label);
                                }
                                // The recipient block always follows a line separator, so an alert
                                // with no usable recipients still ends with an empty second line.
                                builder.append(System.getProperty("line.separator")).append(emailsBuilder.toString());
                                txtItemList.setText(builder.toString());
                                TextView txtSubItemList = (TextView) itemView.findViewById(R.id.txtSubItemList);
                                txtSubItemList.setVisibility(View.VISIBLE);
                                txtSubItemList.setText(getString(R.string.created) + ": " + DateManagement.ConverToString(msgInfo.EventDate, "yyyy-MM-dd hh:mm a"));
                                ImageView imgRight = (ImageView) itemView.findViewById(R.id.imgListview);
                                imgRight.setVisibility(View.GONE);
                                adapter.notifyDataSetChanged();
                            } catch (Exception ex) {
                                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "LoadItemView");
                            }
                        }

                        @Override
                        protected boolean ContainsString(Object objItemInfo, CharSequence txtSearch) {
                            return true;
                        }
                    };
                    listView.setAdapter(adapter);
                    AsyncTask_AlertsHistory task1 = new AsyncTask_AlertsHistory("25", null);
                    task1.execute();
                    break;

                case AlertList:
                    // Replaces the sensors title set in onCreate with the alert-settings title for
                    // this mode.
                    SetTitle(getString(R.string.alert_setting) + " - " + unit.ShortName, R.drawable.icon_back_white, false, true);
                    adapter = new GenericAdapter(this, R.layout.item_simple_list, new ArrayList<Object>(), 0) {
                        @Override
                        protected void LoadItemView(View itemView, Object objInfo, int position) {
                            try {
                                SensorAlert alertsInfo = (SensorAlert) objInfo;
                                TextView txtItemList = (TextView) itemView.findViewById(R.id.txtItemList);
                                final TextView txtSubItemList = (TextView) itemView.findViewById(R.id.txtSubItemList);
                                txtItemList.setText(alertsInfo.Title);

                                ImageView imgleft = (ImageView) itemView.findViewById(R.id.imgleft);

                                adapter.notifyDataSetChanged();
                            } catch (Exception ex) {
                                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "LoadItemView");
                            }
                        }

                        @Override
                        protected boolean ContainsString(Object objItemInfo, CharSequence txtSearch) {
                            return true;
                        }
                    };
                    // Tapping a configured alert opens SensorNotification for that alert with the
                    // sensor and unit. A RESULT_OK reply under RESULT_ADDALERT reloads this list.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            SensorAlert itemInfo = (SensorAlert) adapter.getItem(position);
                            Intent intent = new Intent(SensorListResults.this, SensorNotification.class);
                            intent.putExtra("sensorInfo", sensor);
                            intent.putExtra("sensorAlert", itemInfo);
                            intent.putExtra("unitInfo", unit);
                            SensorListResults.this.startActivityForResult(intent, RESULT_ADDALERT);
                        }
                    });
                    listView.setAdapter(adapter);
                    AsyncTask_AlertsList taskAlertsList = new AsyncTask_AlertsList();
                    taskAlertsList.execute();
                    break;

                case HeartBeatList:
                    // The heartbeat list belongs to the unit rather than a sensor, so the sensor
                    // header is hidden.
                    lySensor.setVisibility(View.GONE);
                    SetTitle(getString(R.string.heart_beat) + " - " + unit.ShortName, R.drawable.icon_back_white, false, true);
                    adapter = new GenericAdapter(this, R.layout.item_simple_list, new ArrayList<Object>(), 0) {
                        @Override
                        protected void LoadItemView(View itemView, Object objInfo, int position) {
                            try {
                                HearBeat heartBeat = (HearBeat) objInfo;
                                TextView txtItemList = (TextView) itemView.findViewById(R.id.txtItemList);
                                TextView txtSubItemList = (TextView) itemView.findViewById(R.id.txtSubItemList);
                                txtItemList.setText(heartBeat.Recipient);
                                txtSubItemList.setText(getString(R.string.next_runtime) + heartBeat.NextRunTime);
                                ImageView imgRight = (ImageView) itemView.findViewById(R.id.imgListview);
                                imgRight.setImageDrawable(Utilities.GetDrawable(SensorListResults.this, R.drawable.message));
                            } catch (Exception ex) {
                                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "LoadItemView");
                            }
                        }

                        @Override
                        protected boolean ContainsString(Object objItemInfo, CharSequence txtSearch) {
                            return true;
                        }
                    };
                    // Tapping a heartbeat opens SensorAddHeartBeat with that entry. The "add" menu
                    // path opens the same screen without a "sensorHeartbeat" extra.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            HearBeat itemInfo = (HearBeat) adapter.getItem(position);
                            Intent intent = new Intent(SensorListResults.this, SensorAddHeartBeat.class);
                            intent.putExtra("unitInfo", unit);
                            intent.putExtra("sensorHeartbeat", itemInfo);
                            startActivityForResult(intent, RESULT_ADDHEARTBEAT);
                        }
                    });
                    listView.setAdapter(adapter);
                    AsyncTask_HeartbeatList taskHeartbeat = new AsyncTask_HeartbeatList();
                    taskHeartbeat.execute();
                    break;
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "LoadControls");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilt from scratch on each call. Each mode gets exactly one item, always with id 0, so
        // onOptionsItemSelected has to tell the items apart by title.
        menu.clear();
        switch (type) {
            case SensorHistory:
            case AlertsHistory:
                // Both history modes offer a filter action; the editable lists (alerts and
                // heartbeats) offer an add action instead.
                menu.add(0, 0, 0, getString(R.string.filters_m)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                break;

            case AlertList:
            case HeartBeatList:
                menu.add(0, 0, 0, getString(R.string.add)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                break;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen and ends the call; it has no title to check below.
        if (item.getItemId() == android.R.id.home) {
            // Reports RESULT_CANCELED to whatever screen started this one.
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return true;
        }

        // Titles are compared against the same string resources used in onCreateOptionsMenu,
        // because both menu items share id 0.
        if (item.getTitle().equals(getString(R.string.filters_m))) {
            Intent intent = new Intent(this, Filter.class);
            // Filter is started with no extras; its reply is handled under RESULT_FILTER in
            // onActivityResult.
            startActivityForResult(intent, RESULT_FILTER);
        }

        if (item.getTitle().equals(getString(R.string.add))) {
            // Unlike the list click, the add path passes no existing alert, so SensorNotification
            // receives only the sensor and unit.
            if (type == enumSensorResultType.AlertList) {
                Intent intent = new Intent(this, SensorNotification.class);
                intent.putExtra("sensorInfo", sensor);
                intent.putExtra("unitInfo", unit);
                startActivityForResult(intent, RESULT_ADDALERT);
            } else if (type == enumSensorResultType.HeartBeatList) {
                Intent intent = new Intent(this, SensorAddHeartBeat.class);
                intent.putExtra("unitInfo", unit);
                startActivityForResult(intent, RESULT_ADDHEARTBEAT);
            }
        }

        // The base class still receives every item, and true is returned whether or not the item
        // was handled here.
        super.onOptionsItemSelected(item);
        return true;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Clears any entries before the base class fills the context menu.
        menu.clear();
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child screens change nothing; only RESULT_OK triggers a reload.
        if (resultCode == RESULT_OK) {
            try {
                if (requestCode == RESULT_FILTER) {
                    // A null data intent makes getExtras throw; the exception is caught below and
                    // published.
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        String info = extras.getString("result");
                        // The filter reply packs mode and range into one string separated by 'ç'.
                        // For example "Xç Y" gives mode "X" and range " Y". A reply without the
                        // separator yields one value, so range is passed as null.
                        String[] values = info.split("\\ç");
                        // A filter reply is only used in the two history modes; in other modes it
                        // is ignored.
                        if (type == enumSensorResultType.SensorHistory) {
                            AsyncTask_SensorHistory task = new AsyncTask_SensorHistory(values[0], values.length > 1 ? values[1] : null);
                            task.execute();
                        } else if (type == enumSensorResultType.AlertsHistory) {
                            AsyncTask_AlertsHistory task = new AsyncTask_AlertsHistory(values[0], values.length > 1 ? values[1] : null);
                            task.execute();
                        }
                    }
                } else if (requestCode == RESULT_ADDALERT) {
                    // After an alert is added or edited, the whole alert list is fetched again
                    // rather than patched locally.
                    AsyncTask_AlertsList taskAlertsList = new AsyncTask_AlertsList();
                    taskAlertsList.execute();
                } else if (requestCode == RESULT_ADDHEARTBEAT) {
                    AsyncTask_HeartbeatList taskHeartbeat = new AsyncTask_HeartbeatList();
                    taskHeartbeat.execute();
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onActivityResult");
            }
        }
    }

    //region ASYNCTASK
    private class AsyncTask_SensorHistory extends AsyncTask<Context, String, Integer> {
        /**
         * Holds the server's message text. onPostExecute shows it as a toast when the result code
         * is SERVERMESSAGE.
         */
        private String serverMessage = "";
        /**
         * Written on the background thread and read in onPostExecute. It stays null if the call
         * throws.
         */
        ArrayList<SensorHistory> list;
        String range = "";
        String modeRange = "";

        /**
         * Note the argument order: the mode comes first and the range second, matching the two
         * pieces of the filter reply.
         */
        public AsyncTask_SensorHistory(String modeRange, String range) {
            this.range = range;
            this.modeRange = modeRange;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate dialog opened on the UI thread before the background work starts. It
            // is kept in the activity field so onPostExecute can dismiss it.
            progressDialog = ProgressDialog.show(SensorListResults.this, "", getString(R.string.getting_information), true);
        }

        @Override
        protected Integer doInBackground(Context... params) {
            int flag = 0;
            try {
                Registry objReg = Registry.GetInstance();
                OperationLogic logic = new OperationLogic();
                Users info = (Users)objReg.GetAttribute("User");
                // Uses the temperature unit of the user stored in Registry under "User". An empty
                // or null range is sent as null, so the server relies on modeRange alone.
                list = logic.getSensorHistory(objReg.GetAttributeAsString("Token"), sensor.Id, info.TemperatureUnit, modeRange, range != null && !range.equals("") ? range : null);
                // The error code from OperationLogic becomes the task result; onPostExecute maps
                // it back to an enum value.
                flag = logic.result.ErrorCode.getValue();
                serverMessage = logic.result.Result;
            } catch (Exception e) {
                ExceptionManager.Publish(e, this.getClass().getSimpleName(), "doInBackground");
                // onProgressUpdate only calls super, so this publish shows nothing. Flag 10 is the
                // value onPostExecute maps through enumErrorCode.fromInteger for any exception
                // thrown here.
                publishProgress("MSG", "10");
                flag = 10;
            }
            return flag;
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
                // Runs on the UI thread under the AsyncTask contract. Codes not listed in the
                // switch leave the current rows untouched; the dialog is still dismissed in
                // finally.
                beRestCallResult.enumErrorCode eResId = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (eResId) {
                    case OK:
                        if (list != null) {
                            adapter.SetData(list);
                            // onPostExecute is already on the UI thread, so runOnUiThread runs
                            // this notify call immediately.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else{
                            // A successful call that returned no list is shown as an empty list,
                            // not left with the previous rows.
                            adapter.SetData(new ArrayList<>());
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case CONNECTION_DISABLED:
                    case CONNECTION_ERROR:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        // All connection-level failures share one generic warning. The previous
                        // rows stay on screen.
                        ShowToast(getString(R.string.error_connection), ToastType.Warning);
                        break;
                    case SERVERMESSAGE:
                        // A server-side message clears the rows before its text is shown.
                        adapter.SetData(new ArrayList<>());
                        ShowToast(serverMessage, ToastType.Warning);
                        break;
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onPostExecute");
            } finally {
                // Runs on every path, including exceptions, so the dialog never stays up after the
                // task ends.
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }

    /**
     * Same lifecycle as the sensor history task, but calls getSensorAlertsHistory and returns
     * SensorAlertHistory rows for the alert-history adapter.
     */
    private class AsyncTask_AlertsHistory extends AsyncTask<Context, String, Integer> {
        private String serverMessage = "";
        ArrayList<SensorAlertHistory> list;
        String range = "";
        String modeRange = "";

        public AsyncTask_AlertsHistory(String modeRange, String range) {
            this.range = range;
            this.modeRange = modeRange;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(SensorListResults.this, "", getString(R.string.getting_information), true);
        }

        @Override
        protected Integer doInBackground(Context... params) {
            int flag = 0;
            try {
                Registry objReg = Registry.GetInstance();
                OperationLogic logic = new OperationLogic();
                Users info = (Users)objReg.GetAttribute("User");
                // Same arguments as the reading-history call: token, sensor id, the user's
                // temperature unit, mode, and a range that is null when blank.
                list = logic.getSensorAlertsHistory(objReg.GetAttributeAsString("Token"), sensor.Id, info.TemperatureUnit,  modeRange, range != null && !range.equals("") ? range : null);
                flag = logic.result.ErrorCode.getValue();
                serverMessage = logic.result.Result;
            } catch (Exception e) {
                ExceptionManager.Publish(e, this.getClass().getSimpleName(), "doInBackground");
                publishProgress("MSG", "10");
                flag = 10;
            }
            return flag;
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
                beRestCallResult.enumErrorCode eResId = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (eResId) {
                    case OK:
                        if (list != null) {
                            adapter.SetData(list);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }  else {
                            adapter.SetData(new ArrayList<>());
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case CONNECTION_DISABLED:
                    case CONNECTION_ERROR:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        ShowToast(getString(R.string.error_connection), ToastType.Warning);
                        break;
                    case SERVERMESSAGE:
                        adapter.SetData(new ArrayList<>());
                        ShowToast(serverMessage, ToastType.Warning);
                        break;
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onPostExecute");
            } finally {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }

    /**
     * Loads the alerts configured for the current sensor. It takes no mode or range, so it runs
     * the same way from LoadControls and after an alert edit.
     */
    private class AsyncTask_AlertsList extends AsyncTask<Context, String, Integer> {
        private String serverMessage = "";
        ArrayList<SensorAlert> list;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(SensorListResults.this, "", getString(R.string.getting_information), true);
        }

        @Override
        protected Integer doInBackground(Context... params) {
            int flag = 0;
            try {
                Registry objReg = Registry.GetInstance();
                OperationLogic logic = new OperationLogic();
                // Needs only the token and sensor id. A null sensor throws here, which ends in
                // flag 10.
                list = logic.getSensorAlerts(objReg.GetAttributeAsString("Token"), sensor.Id);
                flag = logic.result.ErrorCode.getValue();
                serverMessage = logic.result.Result;
            } catch (Exception e) {
                ExceptionManager.Publish(e, this.getClass().getSimpleName(), "doInBackground");
                publishProgress("MSG", "10");
                flag = 10;
            }
            return flag;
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
                beRestCallResult.enumErrorCode eResId = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (eResId) {
                    case OK:
                        if (list != null) {
                            adapter.SetData(list);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });

                        } else {
                            adapter.SetData(new ArrayList<>());
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case CONNECTION_DISABLED:
                    case CONNECTION_ERROR:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        ShowToast(getString(R.string.error_connection), ToastType.Warning);
                        break;
                    case SERVERMESSAGE:
                        adapter.SetData(new ArrayList<>());
                        ShowToast(serverMessage, ToastType.Warning);
                        break;
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onPostExecute");
            } finally {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }

    /**
     * Loads heartbeat entries for the unit. It depends only on unit.ID, so it works when no sensor
     * was passed in.
     */
    private class AsyncTask_HeartbeatList extends AsyncTask<Context, String, Integer> {
        private String serverMessage = "";
        ArrayList<HearBeat> list;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(SensorListResults.this, "", getString(R.string.getting_information), true);
        }

        @Override
        protected Integer doInBackground(Context... params) {
            int flag = 0;
            try {
                Registry objReg = Registry.GetInstance();
                OperationLogic logic = new OperationLogic();
                // Keyed by the unit id rather than a sensor id, matching the hidden sensor header
                // in this mode.
                list = logic.getSensorHeartBeat(objReg.GetAttributeAsString("Token"), unit.ID);
                flag = logic.result.ErrorCode.getValue();
                serverMessage = logic.result.Result;
            } catch (Exception e) {
                ExceptionManager.Publish(e, this.getClass().getSimpleName(), "doInBackground");
                publishProgress("MSG", "10");
                flag = 10;
            }
            return flag;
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
                beRestCallResult.enumErrorCode eResId = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (eResId) {
                    case OK:
                        if (list != null) {
                            adapter.SetData(list);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            adapter.SetData(new ArrayList<>());
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case CONNECTION_DISABLED:
                    case CONNECTION_ERROR:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        ShowToast(getString(R.string.error_connection), ToastType.Warning);
                        break;
                    case SERVERMESSAGE:
                        adapter.SetData(new ArrayList<>());
                        ShowToast(serverMessage, ToastType.Warning);
                        break;
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onPostExecute");
            } finally {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }
    //endregion

    public enum enumSensorResultType {
        /**
         * Each constant carries the integer sent in the launching intent's "type" extra; None (0)
         * is the fallback for unmatched values.
         */
        None(0), SensorHistory(1), AlertsHistory(2), AlertList(3), HeartBeatList(4);

        /**
         * Linear search over all constants by Value. For example 3 returns AlertList, and 7 or any
         * other unmatched integer returns None instead of throwing.
         */
        public static enumSensorResultType fromInteger(int v) {
            enumSensorResultType[] values = enumSensorResultType.values();
            for (int nIx = 0; nIx < values.length; nIx++) {
                if (values[nIx].Value == v) return values[nIx];
            }
            return None;
        }

        /**
         * Integer code compared by fromInteger. It is set once per constant by the constructor
         * below.
         */
        public int Value = 0;

        enumSensorResultType(int v) {
            Value = v;
        }
    }
}
