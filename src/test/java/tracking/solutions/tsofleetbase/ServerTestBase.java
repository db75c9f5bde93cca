package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fleetserver.FleetServer;

import general.Registry;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the fleet server stand-in on a free port for each test and points the app's server
 * setting at it.
 */
public abstract class ServerTestBase
{
    protected FleetServer server;

    @Before
    public void startServer()
    {
        server = FleetServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit()
                .putString("ServerIP", "127.0.0.1").putInt("ServerPort", server.port()).commit();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** Runs the main looper until the condition holds: server calls run on AsyncTask threads. */
    public static void waitUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 15000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Waits until the activity starts another one, and returns that intent. */
    public static Intent nextStarted(Activity activity)
    {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent)
    {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** From the app's start: LaunchActivity, Login with these credentials, back to LaunchActivity. */
    public static Activity login(String user, String password)
    {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent intent = nextStarted(launch);
        assertEquals(Login.class.getName(), intent.getComponent().getClassName());
        Login login = start(Login.class, intent);
        ((EditText) login.findViewById(R.id.txtLogin)).setText(user);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return start(LaunchActivity.class, nextStarted(login));
    }

    /** Logs in with the seeded user and returns the main screen. */
    public static MainActivity loginAsDemo()
    {
        Intent intent = nextStarted(login("demo", "demo123"));
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return start(MainActivity.class, intent);
    }

    /** A new start with the saved login: LaunchActivity logs in by itself and opens the main screen. */
    public static MainActivity restart()
    {
        Intent intent = nextStarted(Robolectric.buildActivity(LaunchActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return start(MainActivity.class, intent);
    }

    public static void waitForToast(String text)
    {
        waitUntil(() -> ShadowToast.getLatestToast() != null && toastText().equals(text));
    }

    /** Opens the unit picker from the screen's unit button, taps the unit and hands the choice back. */
    public static void pickUnit(Activity host, String shortName)
    {
        host.findViewById(R.id.btnUnitInfo).performClick();
        Intent request = nextStarted(host);
        FilterUnits picker = start(FilterUnits.class, request);
        ListView list = picker.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(shortName))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(host).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The text of the latest toast (the app's toasts have their own view). */
    public static String toastText()
    {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** The texts of the visible text views under a view, in layout order, one per line. */
    public static String texts(View view)
    {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && !(((TextView) view).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod))
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
