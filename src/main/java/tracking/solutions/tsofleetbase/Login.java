package tracking.solutions.tsofleetbase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

/**
 * Sign-in screen. It saves the typed login and password as the stored login that LaunchActivity
 * validates, then hands over to LaunchActivity, which loads the registry and opens MainActivity.
 */
public class Login extends ActivityBase
{
    EditText txtLogin;
    EditText txtPassword;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            setContentView(R.layout.activity_login);
            ToolbarColor(R.color.blue_tso);

            // A stored login that brought the user here is not tried again on the next start.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
            prefs.edit().remove("LoggedIn").apply();

            txtLogin = (EditText) findViewById(R.id.txtLogin);
            txtPassword = (EditText) findViewById(R.id.txtPassword);

            findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SaveLogin();
                }
            });
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
        }
    }

    private void SaveLogin()
    {
        try
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
            editor.putString("Login", txtLogin.getText().toString().trim());
            editor.putString("Pwd", txtPassword.getText().toString());
            editor.putBoolean("LoggedIn", true);
            editor.apply();

            startActivity(new Intent(this, LaunchActivity.class));
            finish();
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "SaveLogin");
        }
    }
}
