/*
 * Lets the user create, edit or delete a notification rule for one sensor of a unit. The unit, the
 * sensor and an optional existing alert arrive as intent extras, and LoadControls builds the form;
 * for an existing alert it also fills in the title, value, condition and recipients. The condition
 * (sensorTo) and the channel (notificationType) are picked in the List activity and come back
 * through onActivityResult. Recipients build up in listSendTo, which is shown through an anonymous
 * GenericAdapter. Save validates the form and runs AsyncTask_SendNotification, the delete button
 * runs AsyncTask_Delete_Alert, and both tasks share the activity's progressDialog and finish with
 * RESULT_OK on success.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.Items;
import tracking.solutions.tsofleetbase.entities.SensorAlert;
import tracking.solutions.tsofleetbase.entities.Sensors;
import tracking.solutions.tsofleetbase.entities.Units;

import utilities.AppConstants;

public class SensorNotification extends ActivityBase {

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell whether a
     * returned "result" item is a condition or a channel.
     */
    int RESULT_SELECNOTIFYTHEN = 1001, RESULT_SELECNOTIFYTYPE = 1002;
    /**
     * Built in LoadControls over listSendTo; SetData must be called again after every change to
     * that list so the rows stay aligned with it.
     */
    GenericAdapter adapter;
    EditText txtTitulo, txtSendTo, txtValue;
    TextView btnSensorTo, btnNotificationType, btnDelete, btnAdd, lblSensor, lblLetterVal;
    LinearLayout lyValue, lyDelete;
    ListView listView;
    // Each entry is "<address>ç<notification type id>"
    ArrayList<String> listSendTo;
    ProgressDialog progressDialog;
    Sensors sensor;
    Units unit;
    /**
     * Null means a new rule, which is sent with alert ID "-1"; non-null switches the screen to
     * edit mode and enables deletion.
     */
    SensorAlert alert;
    /**
     * notificationType ID "1" is email and "2" is phone call. For sensor types "1", "4" and "10",
     * sensorTo's ID is the operator name sent to the server; for the other types it is the value
     * "0" or "1" sent with operator "Equals".
     */
    Items notificationType, sensorTo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the required extras "unitInfo" and "sensorInfo", then builds the form; any
        // exception is published and swallowed, so the screen may be left partly set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_sensor_notification);
        try {

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            ToolbarColor(R.color.blue_tso);
            Bundle bundle = getIntent().getExtras();
            unit = (Units) bundle.get("unitInfo");
            sensor = (Sensors) bundle.get("sensorInfo");
            // "sensorAlert" is optional; only its presence puts the activity into edit mode.
            if (bundle.containsKey("sensorAlert")) alert = (SensorAlert) bundle.get("sensorAlert");
            SetTitle(getString(R.string.notification) + " - " + unit.ShortName, R.drawable.icon_cancel_48_white, false, true);
            // Must run after the extras are read, because LoadControls depends on sensor and
            // alert.
            LoadControls();

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
        }
    }

    private void LoadControls() {
        try {

            // A fresh list per call; recipients of an existing alert are appended to it further
            // down.
            listSendTo = new ArrayList<String>();
            lblSensor = (TextView) findViewById(R.id.lblSensor);
            txtTitulo = (EditText) findViewById(R.id.txtTitulo);
            btnSensorTo = (TextView) findViewById(R.id.btnSensorTo);
            btnNotificationType = (TextView) findViewById(R.id.btnNotificationType);
            txtSendTo = (EditText) findViewById(R.id.txtSendTo);
            btnAdd = (TextView) findViewById(R.id.btnAdd);

            lyValue = (LinearLayout) findViewById(R.id.lyValue);
            txtValue = (EditText) findViewById(R.id.txtValue);
            lblLetterVal = (TextView) findViewById(R.id.lblLetterVal);

            lyDelete = (LinearLayout) findViewById(R.id.lyDelete);
            btnDelete = (TextView) findViewById(R.id.btnDelete);

            lblSensor.setText(sensor.Name);
            // Bit sensors hide the value field, and Save then skips the value check for them.
            if (sensor.IsBit) lyValue.setVisibility(View.GONE);
            btnAdd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Validation defaults to a phone number, and only channel "1" switches it to
                    // email. Example: with channel "2" and input "abc", Patterns.PHONE fails and
                    // the valid_phone_number warning is shown, and nothing is added.
                    Pattern addressPattern = Patterns.PHONE;
                    int invalidMessage = R.string.valid_phone_number;
                    String id = "2";
                    if (notificationType.ID.equals("1")) {
                        addressPattern = Patterns.EMAIL_ADDRESS;
                        invalidMessage = R.string.email_invalid;
                        id = "1";
                    }

                    if (addressPattern.matcher(txtSendTo.getText()).matches()) {
                        // Stored as address, the 'ç' separator, then the channel id, the format
                        // that LoadItemView and doInBackground split on.
                        listSendTo.add(txtSendTo.getText() + "ç" + id);
                        txtSendTo.setText("");
                        // After each accepted recipient the channel resets to email, with the
                        // matching input type and hint, the same starting state set further down
                        // in LoadControls.
                        notificationType = new Items("1", getString(R.string.email));
                        btnNotificationType.setText(notificationType.Name);

                        txtSendTo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        txtSendTo.setHint(getString(R.string.email_to));

                        runOnUiThread(new Runnable() {
                            public void run() {
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            }
                        });
                    } else
                        ShowToast(getString(invalidMessage), ToastType.Warning);

                    // Rebinds and remeasures the list on every click, accepted or not, so the rows
                    // and the view height follow listSendTo.
                    adapter.SetData(listSendTo);
                    adapter.notifyDataSetChanged();
                    AppConstants.setListViewHeightBasedOnChildren(listView);
                }
            });

            // Picks the default condition for the sensor type, which is the first option the
            // condition picker below offers for that type. The letter beside the value field is
            // set only for types "1", "4" and "10", the types that take a typed value.
            if (sensor.Type.equals("1")) {
                lblLetterVal.setText("V");
                sensorTo = new Items("Equals", getString(R.string.nws_equals));
            } else if (sensor.Type.equals("4")) {
                lblLetterVal.setText("º");
                sensorTo = new Items("Equals", getString(R.string.nws_equals));
            } else if (sensor.Type.equals("10")) {
                lblLetterVal.setText("G");
                sensorTo = new Items("Equals", getString(R.string.nws_equals));
            } else if (sensor.Type.equals("0") || sensor.Type.equals("8"))
                sensorTo = new Items("1", getString(R.string.nws_on));
            else if (sensor.Type.equals("2") || sensor.Type.equals("9"))
                sensorTo = new Items("0", getString(R.string.nws_disconnect));
            else if (sensor.Type.equals("3"))
                sensorTo = new Items("0", getString(R.string.nws_normal));
            else if (sensor.Type.equals("5"))
                sensorTo = new Items("0", getString(R.string.nws_detected));
            else if (sensor.Type.equals("6"))
                sensorTo = new Items("1", getString(R.string.nws_opened));
            else if (sensor.Type.equals("7"))
                sensorTo = new Items("1", getString(R.string.nws_door_closed));

            btnSensorTo.setText(sensorTo.Name);
            btnSensorTo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Options depend on sensor type. For types "1", "4" and "10" each ID is an
                    // operator name; for the others each ID is the value "0" or "1", and the
                    // labels pair with them differently per type (for type "5", "0" is detected).
                    ArrayList<Items> lst = new ArrayList<Items>();
                    if (sensor.Type.equals("1")) {
                        lblLetterVal.setText("V");
                        lst.add(new Items("Equals", getString(R.string.nws_equals)));
                        lst.add(new Items("Not Equal", getString(R.string.nws_not_equal)));
                        lst.add(new Items("Less Than", getString(R.string.nws_less_than)));
                        lst.add(new Items("Greater Than or Equal", getString(R.string.nws_greater_than_equal)));
                        lst.add(new Items("Less Than or Equal", getString(R.string.nws_less_than_equal)));
                    } else if (sensor.Type.equals("4")) {
                        lblLetterVal.setText("º");
                        lst.add(new Items("Equals", getString(R.string.nws_equals)));
                        lst.add(new Items("Greater Than", getString(R.string.nws_greater_than)));
                        lst.add(new Items("Less Than", getString(R.string.nws_less_than)));
                        lst.add(new Items("Greater Than or Equal", getString(R.string.nws_greater_than_equal)));
                        lst.add(new Items("Less Than or Equal", getString(R.string.nws_less_than_equal)));
                    } else if (sensor.Type.equals("10")) {
                        lblLetterVal.setText("G");
                        lst.add(new Items("Equals", getString(R.string.nws_equals)));
                        lst.add(new Items("Not Equal", getString(R.string.nws_not_equal)));
                        lst.add(new Items("Greater Than", getString(R.string.nws_greater_than)));
                        lst.add(new Items("Less Than", getString(R.string.nws_less_than)));
                        lst.add(new Items("Greater Than or Equal", getString(R.string.nws_greater_than_equal)));
                        lst.add(new Items("Less Than or Equal", getString(R.string.nws_less_than_equal)));
                    } else if (sensor.Type.equals("0") || sensor.Type.equals("8")) {
                        lst.add(new Items("1", getString(R.string.nws_on)));
                        lst.add(new Items("0", getString(R.string.nws_off)));
                    } else if (sensor.Type.equals("2") || sensor.Type.equals("9")) {
                        lst.add(new Items("0", getString(R.string.nws_disconnect)));
                        lst.add(new Items("1", getString(R.string.nws_connect)));
                    } else if (sensor.Type.equals("3")) {
                        lst.add(new Items("0", getString(R.string.nws_normal)));
                        lst.add(new Items("1", getString(R.string.nws_detected)));
                    } else if (sensor.Type.equals("5")) {
                        lst.add(new Items("0", getString(R.string.nws_detected)));
                        lst.add(new Items("1", getString(R.string.nws_no_detected)));
                    } else if (sensor.Type.equals("6")) {
                        lst.add(new Items("1", getString(R.string.nws_opened)));
                        lst.add(new Items("0", getString(R.string.nws_closed)));
                    } else if (sensor.Type.equals("7")) {
                        lst.add(new Items("1", getString(R.string.nws_door_closed)));
                        lst.add(new Items("0", getString(R.string.nws_door_opened)));
                    }

                    // The List activity shows lst as a single-choice list and returns the picked
                    // Items under the "result" extra, handled in onActivityResult with
                    // RESULT_SELECNOTIFYTHEN.
                    Intent intent = new Intent(SensorNotification.this, List.class);
                    intent.putExtra("Type", List.enumListType.SIMPLE_SELECT.Value);
                    intent.putExtra("data", lst);
                    intent.putExtra("title", getString(R.string.notification));
                    startActivityForResult(intent, RESULT_SELECNOTIFYTHEN);
                }
            });

            btnNotificationType.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Only two channels are offered, and their IDs "1" and "2" are what btnAdd and
                    // LoadItemView test against.
                    ArrayList<Items> lst = new ArrayList<Items>();
                    lst.add(new Items("1", getString(R.string.email)));
                    lst.add(new Items("2", getString(R.string.phone_call)));

                    Intent intent = new Intent(SensorNotification.this, List.class);
                    intent.putExtra("Type", List.enumListType.SIMPLE_SELECT.Value);
                    intent.putExtra("data", lst);
                    intent.putExtra("title", getString(R.string.send_to));
                    startActivityForResult(intent, RESULT_SELECNOTIFYTYPE);
                }
            });

            // The button's container is made visible only when an alert exists, so the delete task
            // always has alert.ID. The dialog's positive button starts the task, and the negative
            // button only closes the dialog.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog alertDialog = new AlertDialog.Builder(SensorNotification.this)
                            .setTitle(getString(R.string.delete_message_title))
                            .setMessage(getString(R.string.delete_message_tn))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AsyncTask_Delete_Alert delete = new AsyncTask_Delete_Alert();
                                    delete.execute();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
                    alertDialog.show();

                }

            });

            // Starting channel is email, so the input type, hint and btnAdd's email check agree
            // before the user picks anything.
            notificationType = new Items("1", getString(R.string.email));
            btnNotificationType.setText(notificationType.Name);
            txtSendTo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            txtSendTo.setHint(getString(R.string.email_to));

            // Rows are the raw listSendTo strings. ContainsString always returns true, so
            // filtering never hides a recipient.
            adapter = new GenericAdapter(SensorNotification.this, R.layout.item_simple_list, new ArrayList<Object>(), 0) {
                @Override
                protected boolean ContainsString(Object object, CharSequence strSearch) {
                    return true;
                }

                @Override
                protected void LoadItemView(View convertView, Object item, int position) {
                    try {
                        TextView texto = (TextView) convertView.findViewById(R.id.txtItemList);
                        // array[0] is the address and array[1] the channel id, following the
                        // "address ç id" format built in btnAdd and in the prefill loop.
                        String[] array = item.toString().split("ç");
                        texto.setText(array[1] + " " + item.toString());
                        // Channel "1" is labelled as an email recipient; any other id is labelled
                        // as a call recipient.
                        if (array[1].equals("1"))
                            texto.setText(getString(R.string.email_to) + " " + array[0]);
                        else
                            texto.setText(getString(R.string.call_to) + " " + array[0]);

                        ((ImageView) convertView.findViewById(R.id.imgListview)).setVisibility(View.INVISIBLE);
                    } catch (Exception ex) {
                        // Exceptions while drawing a row are published under the label
                        // "loadSensorList" and leave that row as it was.
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "loadSensorList");
                    }

                }
            };
            listView = (ListView) findViewById(R.id.listview);
            listView.setAdapter(adapter);
            // Lets a long press on a recipient open the context menu; onContextItemSelected
            // removes the entry.
            registerForContextMenu(listView);

            // Edit mode: copies the stored title and value, shows the delete section, and rebuilds
            // the condition and recipient list from the alert.
            if (alert != null) {
                txtTitulo.setText(alert.Title);
                txtValue.setText(alert.Value);
                lyDelete.setVisibility(View.VISIBLE);

                // For two-state types the stored value "1.00" selects the option with ID "1", and
                // any other value selects ID "0". Example: type "6" with Value "1.00" gives
                // opened/"1"; type "5" with "0.00" gives detected/"0".
                if (sensor.Type.equals("0") || sensor.Type.equals("8")) {
                    if (alert.Value.equals("1.00"))
                        sensorTo = new Items("1", getString(R.string.nws_on));
                    else sensorTo = new Items("0", getString(R.string.nws_off));
                } else if (sensor.Type.equals("2") || sensor.Type.equals("9")) {
                    if (alert.Value.equals("1.00"))
                        sensorTo = new Items("1", getString(R.string.nws_connect));
                    else
                        sensorTo = new Items("0", getString(R.string.nws_disconnect));
                } else if (sensor.Type.equals("3")) {
                    if (alert.Value.equals("1.00"))
                        sensorTo = new Items("1", getString(R.string.nws_detected));

                    else
                        sensorTo = new Items("0", getString(R.string.nws_normal));
                } else if (sensor.Type.equals("5")) {
                    if (alert.Value.equals("1.00"))
                        sensorTo = new Items("1", getString(R.string.nws_no_detected));
                    else
                        sensorTo = new Items("0", getString(R.string.nws_detected));
                } else if (sensor.Type.equals("6")) {
                    if (alert.Value.equals("1.00"))
                        sensorTo = new Items("1", getString(R.string.nws_opened));
                    else
                        sensorTo = new Items("0", getString(R.string.nws_closed));
                } else if (sensor.Type.equals("7")) {
                    if (alert.Value.equals("1.00"))
                        sensorTo = new Items("1", getString(R.string.nws_door_closed));
                    else
                        sensorTo = new Items("0", getString(R.string.nws_door_opened));
                } else if (sensor.Type.equals("1") || sensor.Type.equals("4") || sensor.Type.equals("10")) {
                    // Operators are compared in lower case, so "Greater Than" and "greater than"
                    // both match; an unmatched operator leaves the default chosen earlier.
                    if (alert.Operator.toLowerCase().equals("equals"))
                        sensorTo = new Items("Equals", getString(R.string.equals));
                    else if (alert.Operator.toLowerCase().equals("not equal"))
                        sensorTo = new Items("Not Equal", getString(R.string.not_equal));
                    else if (alert.Operator.toLowerCase().equals("greater than"))
                        sensorTo = new Items("Greater Than", getString(R.string.greater_than));
                    else if (alert.Operator.toLowerCase().equals("less than"))
                        sensorTo = new Items("Less Than", getString(R.string.less_than));
                    else if (alert.Operator.toLowerCase().equals("greater than or equal"))
                        sensorTo = new Items("Greater Than or Equal", getString(R.string.greater_than_equal));
                    else if (alert.Operator.toLowerCase().equals("less than or equal"))
                        sensorTo = new Items("Less Than or Equal", getString(R.string.less_than_equal));
                }

                btnSensorTo.setText(sensorTo.Name);

                // NotifyTo entries are "type,id,address" separated by '|'
                StringTokenizer stz = new StringTokenizer(alert.NotifyTo, "|");
                while (stz.hasMoreElements()) {
                    String t = stz.nextElement().toString();
                    String[] item = t.split(",");
                    // Reorders each entry into the "address ç channel" form. Example:
                    // "2,15,5551234" becomes "5551234ç2"; the middle id is dropped.
                    listSendTo.add(item[2] + "ç" + item[0]);
                }
            }

            // Binds the list for both new and edited rules; for a new rule it is empty.
            adapter.SetData(listSendTo);
            AppConstants.setListViewHeightBasedOnChildren(listView);


        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadControls");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that is not RESULT_OK, such as a cancelled picker, leaves the previous choice
        // in place.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == RESULT_SELECNOTIFYTHEN) {

                sensorTo = (Items) data.getExtras().get("result");
                btnSensorTo.setText(sensorTo.Name);
            } else if (requestCode == RESULT_SELECNOTIFYTYPE) {

                notificationType = (Items) data.getExtras().get("result");
                btnNotificationType.setText(notificationType.Name);
                // Switches the keyboard type and hint with the channel. btnAdd reads
                // notificationType.ID at click time, so validation follows this choice.
                if (notificationType.ID.equals("1")) {
                    txtSendTo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    txtSendTo.setHint(getString(R.string.email_to));
                } else {
                    txtSendTo.setInputType(InputType.TYPE_CLASS_PHONE);
                    txtSendTo.setHint(getString(R.string.call_to));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        // The single Save item is recognised in onOptionsItemSelected by its title, not by its id.
        menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home cancels with RESULT_CANCELED. The code then falls through to the title check, which
        // a home item does not match.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }

        // Checks run in order: title, then value (non-bit sensors only), then at least one
        // recipient. The first failure shows a warning and returns without sending.
        if (getString(R.string.save).equals(item.getTitle())) {

            if (txtTitulo.getText().length() <= 0) {
                ShowToast(getString(R.string.enter_a_title), ToastType.Warning);
                return true;
            }
            if (!sensor.IsBit && txtValue.getText().length() <= 0) {
                ShowToast(getString(R.string.enter_value), ToastType.Warning);
                return true;
            }
            if (listSendTo.size() <= 0) {
                ShowToast(getString(R.string.enter_shipping_information), ToastType.Warning);
                return true;
            }

            // Title and value are read as strings on the UI thread before the task starts.
            new AsyncTask_SendNotification(txtTitulo.getText().toString(), txtValue.getText().toString()).execute();
        }
        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        menu.clear();
        // One Delete item, matched by title in onContextItemSelected.
        menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.delete)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (getString(R.string.delete).equals(item.getTitle())) {
            // info.position indexes listSendTo directly, because the adapter rows mirror that list
            // one to one.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            listSendTo.remove(info.position);
            adapter.SetData(listSendTo);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Saves the rule in the background. doInBackground reads the activity's listSendTo, sensor,
     * sensorTo and alert, so they should not change while it runs.
     */
    private class AsyncTask_SendNotification extends AsyncTask<Context, String, Integer> {
        boolean resultBolean;
        String title, value;
        /**
         * Filled only when the server returns a code other than OK; it is shown for SERVERMESSAGE.
         */
        String ServerMessage = "";

        public AsyncTask_SendNotification(String title, String value) {
            this.title = title;
            this.value = value;

        }

        @Override
        protected void onPreExecute() {
            // Stored in the shared activity field so onPostExecute can dismiss it.
            progressDialog = ProgressDialog.show(SensorNotification.this, "", getString(R.string.sending_message), true);
        }

        @Override
        protected Integer doInBackground(Context... params) {
            // Stays -1 when logic.result is null.
            int resultCode = -1;
            try {
                Registry registry = Registry.GetInstance();

                String notifyTo = "";
                for (String s : listSendTo) {
                    if (notifyTo.length() > 0) notifyTo += "|";
                    String[] item = s.split("ç");
                    notifyTo += item[1] + ",-1," + item[0];
                }

                String operator = "";

                // Two-state types send operator "Equals" and replace the typed value with the
                // picked ID. Types "1", "4" and "10" send the picked operator with the typed
                // value. Any other type sends an empty operator.
                if (sensor.Type.equals("0") || sensor.Type.equals("8")) {
                    operator = "Equals";
                    value = sensorTo.ID;
                } else if (sensor.Type.equals("2") || sensor.Type.equals("9")) {
                    operator = "Equals";
                    value = sensorTo.ID;
                } else if (sensor.Type.equals("3")) {
                    operator = "Equals";
                    value = sensorTo.ID;
                } else if (sensor.Type.equals("5")) {
                    operator = "Equals";
                    value = sensorTo.ID;
                } else if (sensor.Type.equals("6")) {
                    operator = "Equals";
                    value = sensorTo.ID;
                } else if (sensor.Type.equals("7")) {
                    operator = "Equals";
                    value = sensorTo.ID;
                } else if (sensor.Type.equals("1") || sensor.Type.equals("4") || sensor.Type.equals("10"))
                    operator = sensorTo.ID;

                // "-1" marks a new rule; an existing alert's ID makes the call target that alert.
                String alertID = "-1";
                if (alert != null) alertID = alert.ID;

                OperationLogic logic = new OperationLogic();
                // Uses the session token kept in Registry under "Token". The boolean result and
                // logic.result are read separately, and onPostExecute needs both.
                resultBolean = logic.sendNotification(registry.GetAttributeAsString("Token"), alertID, sensor.Id, title, notifyTo, operator, value);

                beRestCallResult response = logic.result;
                if (response != null) {
                    // The numeric error code is passed to onPostExecute, which turns it back into
                    // the enum with fromInteger.
                    resultCode = response.ErrorCode.getValue();
                    if (response.ErrorCode != beRestCallResult.enumErrorCode.OK)
                        ServerMessage = response.Result;
                }

            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "doInBackground");
                // On an exception the code becomes 10. The progress message is also published, but
                // onProgressUpdate only calls super.
                publishProgress("MSG", "10");
                resultCode = 10;
            }
            return resultCode;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            try {
                super.onProgressUpdate(progress);

            } catch (Exception ex) {
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                super.onPostExecute(result);
                // SERVERMESSAGE shows the server text, and the connection-type codes show a
                // generic connection error. OK finishes with RESULT_OK only if sendNotification
                // returned true. Codes without a case show nothing.
                switch (beRestCallResult.enumErrorCode.fromInteger(result)) {
                    case SERVERMESSAGE: {
                        ShowToast(ServerMessage, ToastType.Warning);
                    }
                    break;
                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID: {
                        ShowToast(getString(R.string.error_connection), ToastType.Warning);
                    }
                    break;
                    case OK: {
                        if (resultBolean) {
                            ShowToast(getString(R.string.notification_save), ToastType.Succeed);
                            setResult(RESULT_OK);
                            finish();
                        } else
                            ShowToast(getString(R.string.notification_not_save), ToastType.Warning);
                    }
                }

            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onPostExecute");
            } finally {
                // Dismissed in finally so the dialog closes even if the result handling throws.
                if (progressDialog != null) progressDialog.dismiss();
            }
        }
    }

    /**
     * Deletes the alert being edited. It only starts from the delete button, which is shown only
     * when alert is non-null.
     */
    private class AsyncTask_Delete_Alert extends AsyncTask<String, String, Integer> {

        boolean resultBolean;
        private String serverMessage = "";

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(SensorNotification.this, "", getString(R.string.sending_message), true);
        }

        @Override
        protected Integer doInBackground(String... params) {
            int resultCode = -1;
            try {
                Registry registry = Registry.GetInstance();

                OperationLogic logic = new OperationLogic();
                // Sends the session token and the alert's ID; the boolean says whether the delete
                // succeeded, and logic.result carries the error code.
                resultBolean = logic.deleteHeartAlert(registry.GetAttributeAsString("Token"), alert.ID);
                beRestCallResult result = logic.result;
                if (result != null) {
                    resultCode = result.ErrorCode.getValue();
                    if (result.ErrorCode != beRestCallResult.enumErrorCode.OK)
                        serverMessage = result.Result;
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "doInBackground");
                publishProgress("MSG", "10");
                // Same fallback as the save task: code 10 after a published exception.
                resultCode = 10;
            }
            return resultCode;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            try {
                super.onProgressUpdate(progress);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                super.onPostExecute(result);
                // The dialog is closed before any toast or finish; the finally block dismisses it
                // again as well.
                progressDialog.dismiss();
                // On OK, a true result finishes with RESULT_OK and a false one shows a warning.
                // SERVERMESSAGE shows the server's text, and the connection-type codes share one
                // generic message.
                switch (beRestCallResult.enumErrorCode.fromInteger(result)) {
                    case OK: {
                        if (resultBolean) {
                            ShowToast(getString(R.string.alertsetting_delete), ToastType.Succeed);
                            setResult(RESULT_OK);
                            finish();
                        } else
                            ShowToast(getString(R.string.alertsetting_not_delete), ToastType.Warning);
                    }
                    break;
                    case SERVERMESSAGE:
                        ShowToast(serverMessage, ToastType.Warning);
                        break;
                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID: {
                        ShowToast(getString(R.string.error_connection), ToastType.Warning);
                    }
                    break;

                }

            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onPostExecute");
            } finally {
                if (progressDialog != null) progressDialog.dismiss();
            }
        }
    }
}
