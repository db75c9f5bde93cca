package general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ecm.ECMService;

import exceptions.ExceptionManager;

/**
 * The app's alarms. "ECM_CHECK_IGNITION" (armed when the ECM reader connects) makes the next
 * general read of the reader parse the ignition bytes.
 */
public class MainReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // The service is gone when the process was restarted since the alarm was armed.
            if ("ECM_CHECK_IGNITION".equals(intent.getStringExtra("Type")) && ECMService.GetInstance() != null)
            {
                ECMService.GetInstance().processor.setIgnitionCheck();
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onReceive", false);
        }
    }
}
