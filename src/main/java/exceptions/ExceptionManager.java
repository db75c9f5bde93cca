package exceptions;

import android.util.Log;

/**
 * Publishes exceptions to the device log. Safe from any thread; never throws.
 */
public class ExceptionManager
{
    private static final String TAG = "ExceptionManager";

    public static void Publish(Exception ex, String source, String method)
    {
        Publish(ex, source, method, false);
    }

    public static void Publish(Exception ex, String source, String method, boolean flag)
    {
        try
        {
            Log.e(TAG, source + " - " + method + ": " + ex, ex);
        }
        catch (Exception ignored)
        {
        }
    }
}
