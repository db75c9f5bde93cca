package general;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Application descriptor; a subclass sets the fields and then calls ApplySettings.
 */
public class CoreAppInfo
{
    public int APPLICATIONID;
    public String DATABASE_CLASS;
    public boolean DEFAULT_TRACKING_STARTED;
    public boolean DEFAULT_TRACKING_ONLOGOUT;
    public boolean DEFAULT_TRACKING_SAVE;
    public String DEFAULT_SERVERIP;
    public int DEFAULT_SERVERPORT;
    public boolean DEFAULT_SYNC_STARTED;
    public boolean ENABLED_PUSH_NOTIFICATIONS;

    public int GetApplicationID()
    {
        return APPLICATIONID;
    }

    /**
     * Writes the server defaults into the default preferences where no value is stored yet.
     */
    protected void ApplySettings()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("ServerIP"))
        {
            editor.putString("ServerIP", DEFAULT_SERVERIP);
        }
        if (!prefs.contains("ServerPort"))
        {
            editor.putInt("ServerPort", DEFAULT_SERVERPORT);
        }
        editor.apply();
    }
}
