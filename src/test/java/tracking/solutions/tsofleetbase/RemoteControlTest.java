/*
 * Robolectric tests of the remote-control screen at drawer key RC. A picked unit loads its outputs
 * into a list, at most one output is checked at a time, and Send asks for confirmation before a
 * command reaches the server's outputCommands array. The helpers find the list in the container,
 * tap rows, read a row's check from its image's visibility, and select the first options item
 * after asserting it is Send. The tests cover a successful send, a unit with no outputs, and sends
 * stopped before or at the confirmation.
 */
package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J8: a unit's outputs, checking one and sending it. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest extends ServerTestBase
{
    static MainActivity openRemoteControl()
    {
        MainActivity main = loginAsDemo();
        StartTest.selectDrawerItem(main, "RC");
        return main;
    }

    static ListView outputs(MainActivity main)
    {
        // The list belongs to the fragment in the container, so the lookup starts there.
        return main.findViewById(R.id.container).findViewById(R.id.listview);
    }

    static void clickOutput(MainActivity main, int position)
    {
        ListView list = outputs(main);
        // A fresh row view is passed as the clicked view, and the position doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static boolean checked(MainActivity main, int position)
    {
        ListView list = outputs(main);
        // A row counts as checked when its image is visible.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.imgListview).getVisibility() == View.VISIBLE;
    }

    /** Taps the screen's Send item in the action bar menu. */
    static void send(MainActivity main)
    {
        Menu menu = shadowOf(main).getOptionsMenu();
        // Fails at once if Send is not the first menu item, rather than selecting some other item.
        assertEquals(main.getString(R.string.send), menu.getItem(0).getTitle());
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
    }

    JSONArray commands() throws Exception
    {
        return server.store().getJSONArray("outputCommands");
    }

    @Test
    public void pickedUnitListsItsOutputsAndSendsTheCheckedOne() throws Exception
    {
        MainActivity main = openRemoteControl();
        pickUnit(main, "Truck 01");
        waitUntil(() -> outputs(main).getAdapter().getCount() == 2);
        // The container's text lists the unit's name followed by its two outputs in order.
        String shown = texts(main.findViewById(R.id.container));
        assertTrue(shown, shown.contains("Truck 01\nStarter disable\nDoor unlock\n"));

        clickOutput(main, 1);
        send(main);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.are_sure_command_send), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(main.getString(R.string.command_was_send));

        // Exactly one command was stored, for unit 101 and the second output.
        assertEquals(1, commands().length());
        JSONObject command = commands().getJSONObject(0);
        assertEquals("101", command.getString("unitId"));
        assertEquals("2", command.getString("outputId"));
        assertEquals("56", command.getString("messageId"));
        // A sent command clears the check.
        assertTrue(!checked(main, 0) && !checked(main, 1));
    }

    @Test
    public void unitWithNoOutputsSaysSoAndEmptiesTheList() throws Exception
    {
        // The unit chosen last time loads as soon as the screen opens.
        StartTest.prefs().edit().putString("unitPreference", "101").commit();
        MainActivity main = openRemoteControl();
        waitUntil(() -> outputs(main).getAdapter().getCount() == 2);

        pickUnit(main, "Van 05");
        waitForToast(main.getString(R.string.unit_not_outputs));
        // A unit without outputs empties the list and shows the empty view.
        assertEquals(0, outputs(main).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyElement).getVisibility());
    }

    @Test
    public void sendNeedsAUnitAndOneCheckedOutput() throws Exception
    {
        MainActivity main = openRemoteControl();
        // Send with no unit is refused before any dialog.
        send(main);
        assertEquals(main.getString(R.string.select_a_unit), toastText());

        pickUnit(main, "Truck 01");
        waitUntil(() -> outputs(main).getAdapter().getCount() == 2);
        // One output at a time; tapping the checked one unchecks it.
        clickOutput(main, 0);
        // Checking row 1 unchecks row 0.
        clickOutput(main, 1);
        assertTrue(!checked(main, 0) && checked(main, 1));
        clickOutput(main, 1);
        assertTrue(!checked(main, 0) && !checked(main, 1));

        // Cleared so the null check below shows that no confirmation opened.
        ShadowAlertDialog.reset();
        send(main);
        assertEquals(main.getString(R.string.select_output), toastText());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Cancel in the confirmation sends nothing either.
        clickOutput(main, 0);
        send(main);
        // Cancelling the dialog sends nothing; idling lets any posted work finish before the store
        // is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertEquals(0, commands().length());
    }
}
