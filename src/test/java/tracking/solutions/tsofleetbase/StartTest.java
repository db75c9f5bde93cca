/*
 * Exercises sign-in and the main shell against ServerTestBase's server. It covers first launch,
 * login and the silent re-login on the next start, a wrong password, an unreachable or non-service
 * server, About across recreation, log-out, and the List and FilterUnits pickers. Tests share
 * state through the default SharedPreferences and the Registry singleton that the app reads at
 * launch. Screens are driven in a chain: each next activity is started from the intent the
 * previous one started. The static helpers prefs, selectDrawerItem and clickRow are reused by
 * other test classes.
 */
package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import general.Registry;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tracking.solutions.tsofleetbase.entities.Users;

/** Start, log in, the drawer, About, log out and the shared pickers. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServerTestBase
{
    /**
     * The same default preferences the app saves the login into, so tests can read them after a
     * login or seed them before a launch.
     */
    static SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
    }

    /**
     * Clicks a drawer row as a user would, taking the row position as the key's index in
     * R.array.functions, so it relies on the drawer listing functions in that order. Running the
     * looper one second ahead lets the container's fragment change settle before the caller reads
     * R.id.container.
     */
    static void selectDrawerItem(MainActivity main, String key)
    {
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        int position = Arrays.asList(main.getResources().getStringArray(R.array.functions)).indexOf(key);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(main.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void firstStartOpensLogin()
    {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // With nothing saved, as in a fresh test, LaunchActivity's started intent names Login.
        assertEquals(Login.class.getName(), nextStarted(launch).getComponent().getClassName());
    }

    @Test
    public void loginOpensMainWithDrawerAndNextStartLogsInByItself() throws Exception
    {
        MainActivity main = loginAsDemo();
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Thirteen rows: index 0 is the units locator and the last, index 12, is About.
        assertEquals(13, drawer.getAdapter().getCount());
        assertEquals(main.getString(R.string.units_locator), ((JSONObject) drawer.getAdapter().getItem(0)).getString("title"));
        assertEquals(main.getString(R.string.about), ((JSONObject) drawer.getAdapter().getItem(12)).getString("title"));
        assertEquals("demo", prefs().getString("Login", ""));
        assertTrue(prefs().contains("LoggedIn"));

        // Clearing the token before the restart makes the next start sign in again by itself from
        // what login saved. The checks that follow show the token, the user and the five units
        // were loaded anew.
        Registry.GetInstance().SetAttribute("Token", null);
        restart();
        assertEquals("tok-demo", Registry.GetInstance().GetAttributeAsString("Token"));
        assertEquals("Dana Demo", ((Users) Registry.GetInstance().GetAttribute("User")).FullName);
        assertEquals(5, ((ArrayList<?>) Registry.GetInstance().GetAttribute("Units")).size());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStaysOnLogin()
    {
        Activity launch = login("demo", "wrong");
        assertEquals(Login.class.getName(), nextStarted(launch).getComponent().getClassName());
        // The toast carries the text the server sent back.
        assertEquals("The login or password is incorrect.", toastText());
    }

    @Test
    public void savedLoginWhileTheServerIsDown() throws Exception
    {
        // commit writes synchronously, so LaunchActivity sees the saved login on its first read.
        prefs().edit().putString("Login", "demo").putString("Pwd", "demo123").putBoolean("LoggedIn", true).commit();
        server.stop();
        // Nothing answers: the fixed sign-in message, and Login.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(Login.class.getName(), nextStarted(launch).getComponent().getClassName());
        assertTrue(toastText().startsWith("The authentication process can not validate"));

        // A page that is not the service: the dialog with Login and Retry; Retry once the server is back.
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        down.createContext("/", exchange -> {
            byte[] body = "<html>Service down</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        down.start();
        prefs().edit().putInt("ServerPort", down.getAddress().getPort()).commit();
        launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The dialog only appears once the request has answered, so the test polls for it instead
        // of checking right after setup.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launch.getString(R.string.title_activity_login), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(launch.getString(R.string.retry), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        down.stop(0);

        // The new FleetServer listens on a fresh port. Retry succeeding shows that it reads
        // ServerPort again rather than the port in use when the dialog opened.
        server = fleetserver.FleetServer.start(0);
        prefs().edit().putInt("ServerPort", server.port()).commit();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(launch).getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersionAndCopyright()
    {
        // Keeps the controller so the same MainActivity can be recreated later; its intent is the
        // one Login starts after a successful sign-in.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, nextStarted(login("demo", "demo123"))).setup();
        selectDrawerItem(controller.get(), "AB");
        String about = texts(controller.get().findViewById(R.id.container));
        assertTrue(about, about.contains("Version 1.0"));
        assertTrue(about, about.contains(controller.get().getString(R.string.Copyright_tsomobile)));

        // Turned: the screen chosen in the drawer stays.
        controller.recreate();
        // Idling lets the restored fragment attach before the container and the activity's title
        // field are checked.
        shadowOf(controller.get().getMainLooper()).idle();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof About);
        assertEquals(controller.get().getString(R.string.about), controller.get().title);
    }

    @Test
    public void logoutReturnsToLoginAndTheNextStartOpensLogin()
    {
        MainActivity main = loginAsDemo();
        // Choosing the first unit in a single picker before log-out sets up the final check that
        // this choice does not carry over to the next session.
        clickRow(start(FilterUnits.class, new Intent().putExtra("Type", FilterUnits.enumFilterUnitsType.SINGLE.Value)), 0);
        selectDrawerItem(main, "LO");
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Log-out also finishes MainActivity rather than leaving it under Login.
        assertTrue(main.isFinishing());
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(Login.class.getName(), nextStarted(launch).getComponent().getClassName());

        // The unit chosen before log-out is not preselected for the next log-in.
        main = loginAsDemo();
        selectDrawerItem(main, "HL");
        // A null unit on HistoricalLocationFilter means nothing is preselected.
        assertNull(((HistoricalLocationFilter) main.getSupportFragmentManager().findFragmentById(R.id.container)).unit);
    }

    /**
     * Clicks a row of the activity's R.id.listview the way selectDrawerItem clicks the drawer,
     * passing the row index as both position and id.
     */
    static void clickRow(Activity activity, int position)
    {
        ListView list = activity.findViewById(R.id.listview);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void pickersReturnTheChoice()
    {
        // A SIMPLE_SELECT list of two strings; clicking index 1 must return "two" in the result
        // extra.
        Intent intent = new Intent().putExtra("Type", List.enumListType.SIMPLE_SELECT.Value).putExtra("title", "Pick")
                .putExtra("data", new ArrayList<Object>(Arrays.asList("one", "two")));
        List list = start(List.class, intent);
        clickRow(list, 1);
        assertEquals("two", shadowOf(list).getResultIntent().getStringExtra("result"));

        loginAsDemo();
        FilterUnits single = start(FilterUnits.class, new Intent().putExtra("Type", FilterUnits.enumFilterUnitsType.SINGLE.Value));
        clickRow(single, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(single).getResultCode());
        // Row 0 of the single picker is unit 101, returned as the Units object itself.
        assertEquals("101", ((tracking.solutions.tsofleetbase.entities.Units) shadowOf(single).getResultIntent().getSerializableExtra("result")).ID);

        FilterUnits multiple = start(FilterUnits.class, new Intent().putExtra("Type", FilterUnits.enumFilterUnitsType.MULTIPLE.Value));
        clickRow(multiple, 0);
        clickRow(multiple, 1);
        multiple.findViewById(R.id.btnApply).performClick();
        // Multiple selection saves ids in row order, each followed by a comma, so rows 0 and 1
        // give "101,102,".
        assertEquals("101,102,", prefs().getString("unitsPreference", ""));
        assertNotNull(shadowOf(multiple).getResultIntent());

        // Select-all adds, once each, the units that can be chosen (103 sleeps, 104 is suspended).
        multiple = start(FilterUnits.class, new Intent().putExtra("Type", FilterUnits.enumFilterUnitsType.MULTIPLE.Value));
        // Selects the options item titled select all.
        MaintenanceTest.clickMenu(multiple, R.string.title_select_all);
        multiple.findViewById(R.id.btnApply).performClick();
        assertEquals("101,102,105,", prefs().getString("unitsPreference", ""));
    }
}
