/*
 * Robolectric tests of the message screen behind drawer key MD. A unit and a message type are
 * chosen through pickers, text is typed, and the options item sends it; History opens a List of
 * the picked unit's messages. main and screen are shared fields, and reopen re-reads the fragment
 * after each drawer selection. The server store's garminMessages array holds three messages before
 * any send, so its length shows whether a send arrived.
 */
package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J5: Garmin messages (MD). */
@RunWith(RobolectricTestRunner.class)
public class MobilityDirectorTest extends ServerTestBase
{
    MainActivity main;
    MobilityDirector screen;

    void open()
    {
        main = loginAsDemo();
        reopen();
    }

    void reopen()
    {
        StartTest.selectDrawerItem(main, "MD");
        screen = (MobilityDirector) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens the picker the view starts, taps a row and hands its result back to the screen. */
    <T extends Activity> void pick(int viewId, Class<T> picker, int row)
    {
        screen.getView().findViewById(viewId).performClick();
        // The result request is kept for receiveResult; the matching plain start is popped so that
        // history's nextStarted gets its own intent.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).getNextStartedActivity();
        T activity = start(picker, request.intent);
        StartTest.clickRow(activity, row);
        shadowOf(main).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    void send()
    {
        Menu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Send is taken to be the first item of the freshly built menu.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, MaintenanceTest.copyTitle(main, menu.getItem(0), R.string.send));
    }

    String text(int id)
    {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    /** History, and the rows of the list it opens. */
    String history()
    {
        screen.getView().findViewById(R.id.btnHistory).performClick();
        List list = start(List.class, nextStarted(main));
        ListView rows = list.findViewById(R.id.listview);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            out.append(texts(rows.getAdapter().getView(i, null, rows))).append("--\n");
        return out.toString();
    }

    JSONArray messages()
    {
        return server.store().optJSONArray("garminMessages");
    }

    @Test
    public void sendToAUnitThenItsHistoryShowsIt()
    {
        open();
        pick(R.id.btnUnitInfo, FilterUnits.class, 0);
        assertEquals("Truck 01", text(R.id.btnUnitInfo));
        pick(R.id.btnTypes, List.class, 1);
        assertEquals(main.getString(R.string.message_yes_no), text(R.id.btnTypes));
        ((EditText) screen.getView().findViewById(R.id.txtMessage)).setText("Back at 5?");
        send();
        // A length of four means exactly one message was stored.
        waitUntil(() -> messages().length() == 4);
        // The cleared text field marks the end of the send on the screen's side.
        waitUntil(() -> "".equals(text(R.id.txtMessage)));
        assertEquals(main.getString(R.string.message_successfully), toastText());
        // After a send, the type goes back to the simple message.
        assertEquals(main.getString(R.string.message_simple), text(R.id.btnTypes));
        // The yes/no type is stored as type 2300.
        assertEquals("2300", messages().optJSONObject(3).optString("type"));

        String history = history();
        assertTrue(history, history.startsWith(LocalDate.now() + " "));
        assertTrue(history, history.contains("Dana Demo\nBack at 5?\n--"));
        assertTrue(history, history.contains("Call dispatch") && history.contains("Are you at the depot?"));
        // Road closed is in the seeded data but must not appear in Truck 01's history.
        assertFalse(history, history.contains("Road closed"));

        pick(R.id.btnUnitInfo, FilterUnits.class, 1);
        assertEquals("Truck 02", text(R.id.btnUnitInfo));
        // Switching units re-queries the history, and Truck 02 has none.
        assertEquals("", history());
    }

    @Test
    public void sendOrHistoryWithoutAUnitAsksForOne()
    {
        open();
        ((EditText) screen.getView().findViewById(R.id.txtMessage)).setText("Hello");
        send();
        assertEquals(main.getString(R.string.select_a_unit), toastText());
        // Without a unit, History raises the same toast and starts no list.
        screen.getView().findViewById(R.id.btnHistory).performClick();
        assertEquals(main.getString(R.string.select_a_unit), toastText());
        shadowOf(main.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(3, messages().length());
        // Nothing is stored, and the typed text is kept.
        assertEquals("Hello", text(R.id.txtMessage));
    }

    @Test
    public void theLastPickedUnitIsPreselected()
    {
        open();
        pick(R.id.btnUnitInfo, FilterUnits.class, 1);
        // The screen rebuilt by the drawer shows the unit picked last.
        reopen();
        assertEquals("Truck 02", text(R.id.btnUnitInfo));
        assertEquals("", history());
    }

    @Test
    public void anEmptyMessageIsSentAndTheServersRefusalShows()
    {
        open();
        pick(R.id.btnUnitInfo, FilterUnits.class, 0);
        ShadowToast.reset();
        // An empty message is not stopped on the device; it goes to the server, which refuses it.
        send();
        // The refusal arrives asynchronously, so the test waits for any toast before reading it.
        waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Missing or invalid parameter: message", toastText());
        assertEquals(3, messages().length());
    }
}
