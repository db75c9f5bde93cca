/*
 * Lets the user edit the minimum and maximum limits of one sensor and send them to the server.
 * onCreate reads the "sensorInfo" and "unitInfo" extras, and LoadControls fills both fields from
 * the sensor's MinValue and MaxValue. The Save action checks that both fields parse as numbers and
 * that the minimum is below the maximum, then starts AsyncTask_Save. After a confirmed save the
 * screen closes with RESULT_OK, which SensorDetail uses to reload the sensor.
 */
package tracking.solutions.tsofleetbase;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.Sensors;
import tracking.solutions.tsofleetbase.entities.Units;

public class SensorLimits extends ActivityBase {

    Sensors sensor;
    Units unit;

    TextView lblSensor;
    EditText txtMinimun;
    EditText txtMaximun;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The layout is set outside the try so LoadControls can find its views; a failure here is
		// not caught by this method.
		setContentView(R.layout.fragment_sensor_limits);

        try {

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			this.ToolbarColor(R.color.blue_tso);

			// A missing bundle or unit throws; the exception is published and the fields stay
			// empty.
			Bundle bundle = this.getIntent().getExtras();
			sensor = (Sensors) bundle.get("sensorInfo");
			unit = (Units) bundle.get("unitInfo");

			this.SetTitle(this.getString(R.string.limits) + " - " + unit.ShortName, R.drawable.icon_back_white, false, true);
			this.LoadControls();

		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreate");
		}

	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.clear();

        // The Save item is recognised later by its title, not by its id of 0.
        MenuItem opt_save = menu.add(0, 0, 0, getString(R.string.save));
        opt_save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {

            // After finish the method goes on to the title check below, which does not match the
            // home item.
            if (item.getItemId() == android.R.id.home) {
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }

            if (getString(R.string.save).equals(item.getTitle())) {

                double minimun = 0;
                double maximun = 0;

                // Each field must parse as a double. On failure a toast names the field and false
                // is returned without calling the base class. For example, "12,5" fails, while
                // "1e2" parses as 100.
                try{
                    minimun = Double.parseDouble(txtMinimun.getText().toString());
                }catch (Exception e)
                {
                    ShowToast(this.getString(R.string.minimun_valid),ToastType.Error);
                    return false;
                }

                try{
                    maximun = Double.parseDouble(txtMaximun.getText().toString());
                }catch (Exception e)
                {
                    ShowToast(this.getString(R.string.maximun_valid),ToastType.Error);
                    return false;
                }

                // Equal values are rejected too: a minimum of 5 with a maximum of 5 shows the
                // error.
                if(minimun >= maximun)
                {
                    ShowToast(this.getString(R.string.maximun_greater_minimun),ToastType.Error);
                }else
                {
                    // The task re-reads the text fields rather than using the parsed doubles, so
                    // the server receives the strings as typed.
                    AsyncTask_Save saveTask = new AsyncTask_Save();
                    saveTask.execute();
                }
            }

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreate");
        }

        super.onOptionsItemSelected(item);
        return true;
    }

    private void LoadControls() {

        lblSensor = (TextView) findViewById(R.id.lblSensor);
        lblSensor.setText(sensor.Name);

        txtMinimun = (EditText) findViewById(R.id.txtMinimun);
        txtMaximun = (EditText) findViewById(R.id.txtMaximun);

        // Double.toString shows whole numbers with a trailing ".0", so a limit of 30 appears as
        // 30.0.
        txtMinimun.setText(Double.toString(sensor.MinValue));
        txtMaximun.setText(Double.toString(sensor.MaxValue));
    }

    /**
     * Class to save the limits.
     */
    private class AsyncTask_Save extends AsyncTask<Context, String, Integer> {

        /**
         * Filled only when the call returns a non-OK code; shown for SERVERMESSAGE.
         */
        private String serverMessage = "";
        /**
         * Whether saveSensorLimits reported success; checked only when the code is OK.
         */
        boolean resultBoolean;

        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(SensorLimits.this, "", getString(R.string.getting_information), true);
        }

        protected Integer doInBackground(Context... contexts) {
            int result = 0;
            try {
                Registry reg = Registry.GetInstance();
                OperationLogic logic = new OperationLogic();

                String token = reg.GetAttributeAsString("Token");

                // Sends the field texts, not the parsed values, together with the sensor Id.
                resultBoolean = logic.saveSensorLimits(token, sensor.Id, txtMinimun.getText().toString(), txtMaximun.getText().toString());

                beRestCallResult res = logic.result;
                // A null result gives -1, which goes through fromInteger in onPostExecute like any
                // other code.
                if (res != null) {
                    result = res.ErrorCode.getValue();
                    if (res.ErrorCode != beRestCallResult.enumErrorCode.OK) {
                        serverMessage = res.Result;
                    }

                } else {
                    result = -1;
                }

            } catch (Exception e) {
                ExceptionManager.Publish(e, this.getClass().getSimpleName(), "doInBackground");
                // An exception yields code 10, handled in onPostExecute through fromInteger.
                result = 10;
                this.publishProgress("MSG", Integer.toString(result));
            }
            return result;
        }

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
                switch (result) {
                    case OK: {

                        // OK only means the call went through, and the boolean decides success. On
                        // success the screen closes with RESULT_OK so SensorDetail reloads; a
                        // false result keeps the screen open for another try.
                        if(resultBoolean) {
                            ShowToast(getString(R.string.limits_save), ToastType.Succeed);
                            SensorLimits.this.setResult(RESULT_OK);
                            SensorLimits.this.finish();
                        } else {
                            ShowToast(getString(R.string.limits_not_save), ToastType.Warning);
                        }
                        break;
                    }
                    case CONNECTION_DISABLED:
                    case CONNECTION_ERROR:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID: {
                        ShowToast(getString(R.string.error_connection), ToastType.Warning);
                        break;
                    }
                    case SERVERMESSAGE:
                        ShowToast(serverMessage, ToastType.Warning);
                        break;
                }

            } catch (Exception ex) {
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onPostExecute");
            } finally {
                // Runs on every outcome, so the dialog opened in onPreExecute is closed even after
                // an exception.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }
}
