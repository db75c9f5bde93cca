/*
 * Shows one sensor of a unit, received through the intent extras "sensorInfo" and "unitInfo", and
 * offers a short menu of actions for it. onCreate reads the extras and builds the screen through
 * LoadControls. Each list entry packs a label and an icon code into one string. A tap matches the
 * label against string resources and starts SensorListResults or SensorLimits with the same sensor
 * and unit. When SensorLimits returns RESULT_OK, AsyncTask_LoadInfo fetches the unit's sensors
 * again and swaps in the one with the same Id, so later taps pass on the refreshed sensor.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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

import java.util.ArrayList;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.DetailSensor;
import tracking.solutions.tsofleetbase.entities.Sensors;
import tracking.solutions.tsofleetbase.entities.Units;
import tracking.solutions.tsofleetbase.entities.Users;

import utilities.AppConstants;
import utilities.Utilities;

public class SensorDetail extends ActivityBase {

    /**
     * Feeds the menu strings to listView; AsyncTask_LoadInfo resets it to an empty list when the
     * reload fails.
     */
    GenericAdapter adapter;
    ListView listView;

    /**
     * Sensor shown here and handed to every child screen; AsyncTask_LoadInfo may replace it after
     * a limits save.
     */
    Sensors sensor;
    Units unit;

    DetailSensor resultList;

    /**
     * Request codes given to startActivityForResult; onActivityResult acts only on
     * RESULT_SENSORLIMITS.
     */
    int RESULT_SENSORHISTORY = 1001;
    int RESULT_SENSORALERTSHISTORY = 1002;
    int RESULT_SENSORALERTS = 1003;
    int RESULT_SENSORLIMITS = 1004;
    int RESULT_SENSORHEARTBEAT = 1005;
    int RESULT_SENSORCHART = 1006;

    TextView lblSensor;
    TextView lblLastCheckin;
    TextView lblValue;
    LinearLayout lyValue;


    /**
     * Created in AsyncTask_LoadInfo.onPreExecute and dismissed in its onPostExecute.
     */
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            setContentView(R.layout.activity_sensor_detail);

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Both extras are required: a missing bundle or unit throws, the catch below publishes
            // it, and the screen is left partly set up.
            Bundle bundle = this.getIntent().getExtras();
            sensor = (Sensors) bundle.get("sensorInfo");
            unit = (Units) bundle.get("unitInfo");

            this.SetTitle(this.getString(R.string.sensor_detail) + " - " + unit.ShortName, R.drawable.icon_back_white, false, true);
            this.ToolbarColor(R.color.blue_tso);
            this.LoadControls();


        } catch (Exception ex) {
            ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"onCreate");
        }
    }

    private void LoadControls() {
        try {

            lblSensor = (TextView) findViewById(R.id.lblSensor);
            lblLastCheckin = (TextView) findViewById(R.id.lblLastCheckin);

            lyValue = (LinearLayout) findViewById(R.id.lyValue) ;
            lblValue = (TextView) findViewById(R.id.lblValue);

            // Each entry is "label|icon code"
            ArrayList objetcArray = new ArrayList<>();
            objetcArray.add(this.getString(R.string.history) + "|" + "1");
            // Only non-bit sensors get a limits row and a visible formatted value, so a bit sensor
            // ends up with three rows instead of four.
            if (!sensor.IsBit) {
                objetcArray.add(this.getString(R.string.limits) + "|" + "2");
                lblValue.setText(sensor.ValueFormat);
                lyValue.setVisibility(View.VISIBLE);
            }
            objetcArray.add(this.getString(R.string.alert_history) + "|" + "3");
            objetcArray.add(this.getString(R.string.alert_setting) + "|" + "4");

            lblSensor.setText(sensor.Name);
            // The pattern uses a 12-hour clock with an AM/PM marker, so an afternoon check-in at
            // 14:05 reads 02:05 PM.
            lblLastCheckin.setText(DateManagement.ConverToString(sensor.LastCheckin, "yyyy-MM-dd hh:mm a"));

            // The adapter starts empty and receives its rows through SetData once it is attached
            // to listView.
            adapter = new GenericAdapter(this, R.layout.item_simple_list, new ArrayList<>(), 0) {
                @Override
                protected void LoadItemView(View itemView, Object item, int position) {
                    try {

                        // Splits "label|code" back into two parts; the pipe is escaped because
                        // split takes a regular expression. A label must not contain a pipe, or
                        // nameicon[1] would hold part of the label.
                        String[] nameicon = ((String) item).split("\\|");
                        TextView text = (TextView) itemView.findViewById(R.id.txtItemList);
                        text.setText(nameicon[0]);

                        ImageView imageRight = (ImageView) itemView.findViewById(R.id.imgListview);
                        Drawable arrowRight = Utilities.GetDrawable(SensorDetail.this, R.drawable.flat_detail);
                        imageRight.setImageDrawable(arrowRight);

                        ImageView imgleft = (ImageView)  itemView.findViewById(R.id.imgleft);
                        imgleft.setVisibility(View.VISIBLE);
                        // A code that matches no case still leaves imgleft visible, showing
                        // whatever drawable it already had.
                        switch (nameicon[1]) {
                            case "1": {
                                imgleft.setImageDrawable(Utilities.GetDrawable(SensorDetail.this,R.drawable.historyicon));
                                break;
                            }
                            case "2": {
                                imgleft.setImageDrawable(Utilities.GetDrawable(SensorDetail.this,R.drawable.limitsicon));
                                break;
                            }
                            case "3": {
                                imgleft.setImageDrawable(Utilities.GetDrawable(SensorDetail.this,R.drawable.alertsicon));
                                break;
                            }
                            case "4": {
                                imgleft.setImageDrawable(Utilities.GetDrawable(SensorDetail.this,R.drawable.settingsicongray));
                                break;
                            }
                            case "5": {
                                imgleft.setImageDrawable(Utilities.GetDrawable(SensorDetail.this,R.drawable.heartbeaticon));
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"loadSensordetailMenu");
                    }
                }

                // Reports a match for every item whatever the text, so this test never excludes a
                // row.
                @Override
                protected boolean ContainsString(Object o, CharSequence charSequence) {
                    return true;
                }
            };

            listView = (ListView) findViewById(R.id.listview);
            listView.setEmptyView(findViewById(R.id.emptyElement));
            listView.setAdapter(adapter);
            adapter.SetData(objetcArray);
            // Called after SetData so the height is measured from the filled list.
            AppConstants.setListViewHeightBasedOnChildren(listView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {

                        // Dispatch goes by the label text, not the position, because the limits
                        // row is absent for bit sensors and the positions of later rows shift.
                        String[] nameicon = ((String) adapter.getItem(position)).split("\\|");

                        final Intent intent;
                        // The SensorListResults launches differ only in the type value and the
                        // request code.
                        if (getString(R.string.history).equals(nameicon[0])) {

                            intent = new Intent(SensorDetail.this, SensorListResults.class);
                            intent.putExtra("sensorInfo", sensor);
                            intent.putExtra("unitInfo", unit);
                            intent.putExtra("type", SensorListResults.enumSensorResultType.SensorHistory.Value);
                            startActivityForResult(intent, RESULT_SENSORHISTORY);

                        } else if (getString(R.string.alert_history).equals(nameicon[0])) {
                            intent = new Intent(SensorDetail.this, SensorListResults.class);
                            intent.putExtra("sensorInfo", sensor);
                            intent.putExtra("unitInfo", unit);
                            intent.putExtra("type", SensorListResults.enumSensorResultType.AlertsHistory.Value);
                            startActivityForResult(intent, RESULT_SENSORALERTSHISTORY);

                        } else if (getString(R.string.alert_setting).equals(nameicon[0])) {
                            intent = new Intent(SensorDetail.this, SensorListResults.class);
                            intent.putExtra("sensorInfo", sensor);
                            intent.putExtra("unitInfo", unit);
                            intent.putExtra("type", SensorListResults.enumSensorResultType.AlertList.Value);
                            startActivityForResult(intent, RESULT_SENSORALERTS);
                        } else if (getString(R.string.heart_beat).equals(nameicon[0])) {
                            intent = new Intent(SensorDetail.this, SensorListResults.class);
                            intent.putExtra("sensorInfo", sensor);
                            intent.putExtra("unitInfo", unit);
                            intent.putExtra("type", SensorListResults.enumSensorResultType.HeartBeatList.Value);
                            startActivityForResult(intent, RESULT_SENSORHEARTBEAT);

                        } else if (getString(R.string.chart).equals(nameicon[0])) {
                            // Chart entry opens nothing
                        } else if (getString(R.string.limits).equals(nameicon[0])) {
                            // SensorLimits is the only child whose RESULT_OK triggers a reload in
                            // onActivityResult.
                            intent = new Intent(SensorDetail.this, SensorLimits.class);
                            intent.putExtra("sensorInfo", sensor);
                            intent.putExtra("unitInfo", unit);
                            startActivityForResult(intent, RESULT_SENSORLIMITS);
                        }
                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"onItemClick");
                    }
                }
            });

        } catch (Exception ex) {
            ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"LoadControls");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Empties the menu before the base class builds it, so this screen adds no options of its
        // own.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar back arrow cancels: the caller gets RESULT_CANCELED with an empty intent.
        // Every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.clear();
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful limits save reloads; cancels and results from the other screens are
        // ignored here.
        if (resultCode == this.RESULT_OK && requestCode == RESULT_SENSORLIMITS) {
            // Passes both ids so the task can pick the same sensor out of the unit's full list.
            AsyncTask_LoadInfo taks = new AsyncTask_LoadInfo(sensor.UnitId, sensor.Id);
            taks.execute();
        }
    }

    /**
     * Class to load the sensor.
     */
    private class AsyncTask_LoadInfo extends AsyncTask<Context, String, Integer> {

        /**
         * Sensors of the unit returned by getSensors; read only in onPostExecute when the code is
         * OK.
         */
        ArrayList<Sensors> resultList;

        private String serverMessage = "";
        String unitID = "";
        int sensorID = -1;

        public AsyncTask_LoadInfo(String unitID, int sensorID) {
            this.unitID = unitID;
            this.sensorID = sensorID;
        }

        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(SensorDetail.this, "", getString(R.string.getting_information), true);
        }

        protected Integer doInBackground(Context... contexts) {
            int result = 0;
            try {
                // The token and the user come from the shared Registry, and the user's
                // TemperatureUnit is passed along with the token.
                Registry reg = Registry.GetInstance();
                OperationLogic logic = new OperationLogic();
                Users user = (Users) reg.GetAttribute("User");
                String token = reg.GetAttributeAsString("Token");
                resultList = logic.getSensors(token, unitID, user.TemperatureUnit);
                // The error code in logic.result becomes the task result, and onPostExecute maps
                // it back with enumErrorCode.fromInteger.
                result = logic.result.ErrorCode.getValue();
                serverMessage = logic.result.Result;
            } catch (Exception e) {
                ExceptionManager.Publish(e, this.getClass().getSimpleName(), "doInBackground");
                // An exception yields code 10, which onPostExecute converts through fromInteger
                // like any server code.
                result = 10;
                this.publishProgress("MSG", Integer.toString(result));
            }
            return result;
        }

        /**
         * Only forwards to the base class, so the "MSG" progress published on failure shows
         * nothing on screen.
         */
        protected void onProgressUpdate(String... progress) {
            try {
                super.onProgressUpdate(progress);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        protected void onPostExecute(Integer response) {

            try {
                super.onPostExecute(response);
                beRestCallResult.enumErrorCode result = beRestCallResult.enumErrorCode.fromInteger(response);
                // Codes not listed in this switch do nothing beyond the finally block.
                switch (result) {
                    case OK: {
                        // Keeps the last sensor whose Id equals sensorID; if none matches, the
                        // current sensor stays.
                        for (Sensors s : resultList) {
                            if (s.Id == sensorID) {
                                sensor = s;
                            }
                        }

                        break;
                    }
                    case CONNECTION_DISABLED:
                    case CONNECTION_ERROR:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID: {
                        // On a failure the menu rows are cleared, so the list falls back to its
                        // empty view.
                        adapter.SetData(new ArrayList<>());
                        ShowToast(getString(R.string.error_connection), ToastType.Warning);
                        break;
                    }
                    case SERVERMESSAGE:
                        adapter.SetData(new ArrayList<>());
                        ShowToast(serverMessage, ToastType.Warning);
                        break;
                }

            } catch (Exception ex) {
                adapter.SetData(new ArrayList<>());
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onPostExecute");
            } finally {
                // Runs on every outcome: the height is recomputed for the possibly emptied list
                // and the progress dialog is closed.
                AppConstants.setListViewHeightBasedOnChildren(listView);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                while (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

    }
}
