/*
 * Startup screen that decides where the app goes next based on stored credentials. When the
 * default preferences contain "LoggedIn", loadCredentials starts AsyncTask_Login, which
 * re-validates the saved login and password off the main thread, fills the shared Registry with
 * user, token, preferences and reference data, and returns an error code. onPostExecute maps that
 * code to the main screen, to the login screen with a server message, or to a connection-error
 * dialog offering login or retry. Without stored credentials the login screen opens at once, and
 * each route to another screen finishes this activity.
 */
package tracking.solutions.tsofleetbase;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.Users;

import utilities.Utilities;

public class LaunchActivity extends ActivityBase
{
    /**
     * Reference to this activity so the nested handlers can finish it.
     */
    LaunchActivity activity;
    /**
     * Saved credentials, read in loadCredentials and sent by the background validation.
     */
    String login = "";
    String pwd = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_launch);
            activity = this;

            ActionBar actionBar = this.getActionBar();
            // The action bar may be absent, so it is styled and hidden only when present.
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(Utilities.GetColor(this, R.color.blue_launcher)));
                actionBar.hide();
            }
            // The status bar color can only be set from Lollipop on; the flag changes let the
            // window draw its own bar background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Utilities.GetColor(this, R.color.blue));
            }

            loadCredentials();
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        return super.onOptionsItemSelected(item);
    }

    /**
     * Chooses between re-validating saved credentials and sending the user to Login; only the
     * presence of "LoggedIn" matters, not its value.
     */
    private void loadCredentials()
    {
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
            if (prefs.contains("LoggedIn"))
            {
                // Missing values fall back to empty strings, which are still sent for validation.
                login = prefs.getString("Login", "");
                pwd = prefs.getString("Pwd", "");
                AsyncTask_Login asyncLogin = new AsyncTask_Login();
                asyncLogin.execute(this);
            }
            else
            {
                //Start login activity
                Intent loginIntent = new Intent(this, Login.class);
                // NO_HISTORY keeps Login out of the back stack, and finishing this activity
                // removes the launch screen as well.
                loginIntent.setFlags(loginIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivityForResult(loginIntent, 10);
                activity.finish();
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "loadCredentials");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without adding items, so this screen shows no menu entries.
        return true;
    }
    
    /**
     * Runs the credential check on a background thread and returns the server's error code as an
     * Integer for onPostExecute; serverMessage carries the server text for the SERVERMESSAGE case.
     */
    private class AsyncTask_Login extends AsyncTask<Context, String, Integer>
    {
        private String serverMessage = "";

        @Override
        protected void onPreExecute()
        {
            progressDialog = ProgressDialog.show(LaunchActivity.this, "", getString(R.string.error_validating_info), true);
        }

        @Override
        protected Integer doInBackground(Context... params)
        {
            // -1 is returned when ValidateUser leaves no result object.
            int result = -1;
            try
            {
                OperationLogic logic = new OperationLogic();
                Users user = logic.ValidateUser(login, pwd);

                beRestCallResult restResult = logic.result;
                if(restResult != null)
                {
                    // The code is taken before branching, so non-OK codes also reach
                    // onPostExecute.
                    result = restResult.ErrorCode.getValue();
                    if(restResult.ErrorCode == beRestCallResult.enumErrorCode.OK)
                    {
                        Registry registry = Registry.GetInstance();
                        // Registry values written here are what later code reads: UserID,
                        // CompanyID and Token for LoggedIn in onPostExecute, and "Units" with
                        // "unitPreference" for HistoricalLocationFilter's preferred unit lookup.
                        registry.SetAttribute("CompanyID", user.CompanyId);
                        registry.SetAttribute("UserID", user.UserId);
                        registry.SetAttribute("Token", user.Token);
                        registry.SetAttribute("User", user);

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
                        SharedPreferences.Editor editor = prefs.edit();
                        // Persists the fresh token to preferences; apply writes it asynchronously.
                        editor.putString("Token", user.Token);
                        editor.apply();

                        prefs = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
                        // Saved unit selections are copied into the registry only when the
                        // preference keys exist.
                        if (prefs.contains("unitPreference"))
                        {
                            String unitPreference = prefs.getString("unitPreference", "");
                            registry.SetAttribute("unitPreference", unitPreference);
                        }
                        if (prefs.contains("unitsPreference"))
                        {
                            String unitsPreference = prefs.getString("unitsPreference", "");
                            registry.SetAttribute("unitsPreference", unitsPreference);
                        }

                        //Get units info
                        OperationLogic unitsLogic = new OperationLogic();
                        // The reference lists load one after another with the new token, all
                        // before onPostExecute runs.
                        registry.SetAttribute("Units", unitsLogic.getUnitsInfo(user.Token, ""));

                        //Get status W.O.
                        registry.SetAttribute("WorkOrderStatus", unitsLogic.getWorkOrderStatus(user.Token));

                        //Get landmarks groups
                        registry.SetAttribute("LandmarkGroups", unitsLogic.getLandmarkGroups(user.Token));

                    }
                    else
                    {
                        this.serverMessage = restResult.Result;
                    }
                }
            }
            catch (Exception ex)
            {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "doInBackground");
                publishProgress("MSG", "10");
                // Any exception replaces the code with -901 and clears the message, so no partial
                // server text is shown afterwards.
                result = -901;
                this.serverMessage = "";
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            try {
                super.onProgressUpdate(strings);

            } catch (Exception ex) {
            }
        }

        @Override
        protected void onPostExecute(Integer response) {
            try {
                super.onPostExecute(response);

                // Turns the integer back into the enum; codes without a case below only dismiss
                // the progress dialog.
                beRestCallResult.enumErrorCode result = beRestCallResult.enumErrorCode.fromInteger(response);
                switch (result) {
                    case OK: {
                        //Save user keys
                        Registry registry = Registry.GetInstance();
                        // Registers the session from the IDs and token stored during
                        // doInBackground before the main screen opens.
                        registry.LoggedIn(registry.GetAttributeAsInt("UserID"), registry.GetAttributeAsInt("CompanyID"), -1, registry.GetAttributeAsString("Token"), LaunchActivity.this);

                        //Start the Main activity
                        Intent mainIntent = new Intent(LaunchActivity.this, MainActivity.class);
                        LaunchActivity.this.startActivityForResult(mainIntent, 10);
                        activity.finish();
                    }
                    break;
                    case SERVERMESSAGE: {
                        //Start login activity
                        ShowToast(serverMessage, ToastType.Warning);
                        Intent loginIntent = new Intent(LaunchActivity.this, Login.class);
                        loginIntent.setFlags(loginIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivityForResult(loginIntent, 10);
                        activity.finish();
                    }
                    break;
                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID: {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(LaunchActivity.this);
                        // Not cancelable, so the user has to pick Login or Retry.
                        builder.setCancelable(false);
                        builder.setMessage(getString(R.string.error_connection))
                                .setPositiveButton(getString(R.string.title_activity_login), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent loginIntent = new Intent(LaunchActivity.this, Login.class);
                                        loginIntent.setFlags(loginIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        startActivityForResult(loginIntent, 10);
                                        activity.finish();
                                    }
                                })
                                .setNegativeButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // A new task is created because an AsyncTask instance can
                                        // execute only once.
                                        AsyncTask_Login asyncLogin = new AsyncTask_Login();
                                        asyncLogin.execute(LaunchActivity.this);
                                    }
                                });
                        builder.create().show();
                    }
                    break;
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "AsyncTask_Login - onPostExecute");
            } finally {
                // The finally block dismisses the progress dialog on every path, including errors
                // while routing.
                if (progressDialog != null) progressDialog.dismiss();
            }
        }
    }
}
