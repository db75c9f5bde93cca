package utilities;

import android.preference.PreferenceManager;

import exceptions.ExceptionManager;

import general.Registry;

import synchronization.MobileSync;

/**
 * Google URL keys.
 */
public class Encryption
{
    /**
     * Adds the Maps key from the preference "GoogleMapsKey" (none when empty) and points the URL at
     * the server in the settings. Never throws.
     */
    public static String GetGoogleURLKey(String url)
    {
        try
        {
            String key = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).getString("GoogleMapsKey", "");
            if (key.length() > 0)
            {
                url += "&key=" + key;
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, "Encryption", "GetGoogleURLKey");
        }
        return MobileSync.ResolveURL(url);
    }
}
