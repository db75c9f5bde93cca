package general;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The application object: a process-wide, in-memory attribute store and the application
 * descriptor.
 */
public class Registry extends Application
{
    private static Registry instance;

    public CoreAppInfo coreAppInfo;

    private final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());

    public Registry()
    {
        instance = this;
    }

    public static Registry GetInstance()
    {
        return instance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        coreAppInfo = new dalledor.ApplicationInfo();
    }

    public void SetAttribute(String key, Object value)
    {
        attributes.put(key, value);
    }

    /**
     * The stored value, or null when unset.
     */
    public Object GetAttribute(String key)
    {
        return attributes.get(key);
    }

    /**
     * The stored value as text, or "" when unset.
     */
    public String GetAttributeAsString(String key)
    {
        Object value = attributes.get(key);
        return value == null ? "" : value.toString();
    }

    public int GetAttributeAsInt(String key)
    {
        Object value = attributes.get(key);
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    /**
     * Records the logged-in session. The third argument is always -1 at the call site and is not
     * kept.
     */
    public void LoggedIn(int userId, int companyId, int arg3, String token, Context context)
    {
        SetAttribute("UserID", userId);
        SetAttribute("CompanyID", companyId);
        SetAttribute("Token", token);
        ecm.ECMService.StartForPairedReader(context);
    }

    /**
     * A stable id for this installation, generated once and kept in the default preferences.
     */
    public synchronized String GetDeviceID()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String deviceId = prefs.getString("DeviceID", "");
        if (deviceId.length() == 0)
        {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("DeviceID", deviceId).apply();
        }
        return deviceId;
    }
}
