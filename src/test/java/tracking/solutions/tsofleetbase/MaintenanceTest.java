/*
 * Robolectric tests of the maintenance screens against seeded data. They cover the MA list, with
 * one row and status icon per unit; MaintenanceSubList, which shows one unit's tasks; and
 * AddMaintenance, which collects a unit, date, odometer, task, cost and quantity, adds tasks to a
 * pending list and saves them. Static helpers open the list, render rows, read icon resources,
 * drive options menus and List pickers, and format dates relative to today; other test classes
 * reuse some of them. The tests check that a saved record becomes a task's last service, and that
 * each validation path leaves the server's maintenanceRecords empty.
 */
package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Maintenance (MA): the units' status list, a unit's schedule, adding a maintenance. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest extends ServerTestBase
{
    /** Opens MA from the drawer and waits for the five seeded units. */
    static ListView openList(MainActivity main)
    {
        StartTest.selectDrawerItem(main, "MA");
        ListView list = main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.listview);
        // The units load asynchronously; reading rows before all five arrive would give a short
        // list.
        waitUntil(() -> list.getAdapter().getCount() == 5);
        return list;
    }

    static View row(ListView list, int position)
    {
        // A null convert view makes the adapter build a fresh row from current data.
        return list.getAdapter().getView(position, null, list);
    }

    static int icon(View row)
    {
        // Returns the drawable resource the row's image was created from, for comparison with the
        // clipboard colours.
        return shadowOf(((ImageView) row.findViewById(R.id.imgListview)).getDrawable()).getCreatedFromResId();
    }

    /** Gives the item an equal title that is another String object: screens compare titles by content. */
    static MenuItem copyTitle(Activity activity, MenuItem item, int title)
    {
        // Returns the same item, now carrying the copied title.
        return item.setTitle(new String(activity.getString(title)));
    }

    static void clickMenu(Activity activity, int title)
    {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Every item whose title matches is selected; the looper is then idled so the handler's
        // posted work runs.
        for (int i = 0; i < menu.size(); i++)
            if (activity.getString(title).equals(menu.getItem(i).getTitle()))
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, copyTitle(activity, menu.getItem(i), title));
        shadowOf(activity.getMainLooper()).idle();
    }

    /** Picks the row at position in the List picker the activity opened, and hands the result back. */
    static void pick(Activity activity, int position)
    {
        Intent intent = nextStarted(activity);
        // List is the app's picker activity; java.util.List is not imported here.
        List picker = start(List.class, intent);
        StartTest.clickRow(picker, position);
        // The picker's result is handed back to the activity that asked for it.
        shadowOf(activity).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    static String day(int daysAgo)
    {
        // Gives yyyy-MM-dd; a negative argument gives a future day, so day(-20) is twenty days
        // ahead.
        return LocalDate.now().minusDays(daysAgo).toString();
    }

    int records()
    {
        return server.store().optJSONArray("maintenanceRecords").length();
    }

    @Test
    public void listShowsEachUnitsStatusAndARowOpensItsSchedule()
    {
        MainActivity main = loginAsDemo();
        ListView list = openList(main);
        assertEquals(main.getString(R.string.maintenance), main.getTitle().toString());

        String truck1 = texts(row(list, 0));
        assertTrue(truck1, truck1.startsWith("Truck 01\n"));
        // Truck 01's row shows its last service date from 100 days ago and its odometer.
        assertTrue(truck1, truck1.contains(day(100)) && truck1.contains("48210.5") && truck1.contains("1320"));
        assertEquals(R.drawable.clipboard_red, icon(row(list, 0)));     // oil change overdue
        assertEquals(R.drawable.clipboard_green, icon(row(list, 1)));   // brake inspection safe
        assertEquals(R.drawable.clipboard_yellow, icon(row(list, 2)));  // no schedule

        list.performItemClick(row(list, 0), 0, 0);
        Intent intent = nextStarted(main);
        assertEquals(MaintenanceSubList.class.getName(), intent.getComponent().getClassName());
        MaintenanceSubList schedule = start(MaintenanceSubList.class, intent);
        ListView tasks = schedule.findViewById(R.id.listview);
        assertEquals(2, tasks.getAdapter().getCount());
        // The oil change fell due ten days ago, so the task shows red.
        assertEquals("Oil change\nHow to check: Dipstick\nLast: " + day(100) + "\nNext: " + day(10) + "\n", texts(row(tasks, 0)));
        assertEquals(R.drawable.clipboard_red, icon(row(tasks, 0)));
        // The tire rotation is due in twenty days, and this task shows yellow.
        assertEquals("Tire rotation\nHow to check: Tread gauge\nLast: " + day(160) + "\nNext: " + day(-20) + "\n", texts(row(tasks, 1)));
        assertEquals(R.drawable.clipboard_yellow, icon(row(tasks, 1)));  // due within the warning days
    }

    @Test
    public void addedMaintenanceShowsAsTheTasksLastService()
    {
        MainActivity main = loginAsDemo();
        openList(main);
        // Add on the main screen's menu starts AddMaintenance.
        clickMenu(main, R.string.add);
        AddMaintenance add = start(AddMaintenance.class, nextStarted(main));

        add.findViewById(R.id.btnUnitInfo).performClick();
        pick(add, 1);  // Truck 02
        add.findViewById(R.id.btnDateFrom).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LocalDate date = LocalDate.now().minusDays(3);
        ((DatePicker) dialog.findViewById(R.id.dpDateDialog)).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) add.findViewById(R.id.txtValueOdometer)).setText("91600");
        add.findViewById(R.id.btnType).performClick();
        pick(add, 0);  // Brake inspection
        ((EditText) add.findViewById(R.id.txtValueCost)).setText("120.50");
        ((EditText) add.findViewById(R.id.txtValueCant)).setText("1");
        // Add puts the task into the pending list; the later Save sends it.
        add.findViewById(R.id.btnAdd).performClick();
        clickMenu(add, R.string.save);
        // The screen closes only after the server has accepted the save.
        waitUntil(add::isFinishing);
        assertEquals(add.getString(R.string.maintenance_add), toastText());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Reopening the list reloads the units, so Truck 02's row picks up the new odometer.
        ListView list = openList(main);
        assertTrue(texts(row(list, 1)).contains("91600"));
        list.performItemClick(row(list, 1), 1, 1);
        MaintenanceSubList schedule = start(MaintenanceSubList.class, nextStarted(main));
        ListView tasks = schedule.findViewById(R.id.listview);
        // The next date is the last date plus 365 days: day(3 − 365) is 362 days ahead, far enough
        // to show green.
        assertEquals("Brake inspection\nHow to check: Pad thickness\nLast: " + day(3) + "\nNext: " + day(3 - 365) + "\n",
                texts(row(tasks, 0)));
        assertEquals(R.drawable.clipboard_green, icon(row(tasks, 0)));
    }

    @Test
    public void saveWithoutATaskOrWithACostThatIsNoNumberStoresNothing()
    {
        MainActivity main = loginAsDemo();
        ListView list = openList(main);
        list.performItemClick(row(list, 0), 0, 0);
        MaintenanceSubList schedule = start(MaintenanceSubList.class, nextStarted(main));
        // Tapping a task in the schedule opens AddMaintenance prefilled with that task and the
        // unit's odometer.
        StartTest.clickRow(schedule, 0);
        AddMaintenance add = start(AddMaintenance.class, nextStarted(schedule));
        assertEquals("Oil change", ((TextView) add.findViewById(R.id.btnType)).getText().toString());
        assertEquals("48210.5", ((EditText) add.findViewById(R.id.txtValueOdometer)).getText().toString());

        // Save with no task in the pending list is refused.
        clickMenu(add, R.string.save);
        assertEquals(add.getString(R.string.add_lest_maintenance), toastText());

        ((EditText) add.findViewById(R.id.txtValueCost)).setText("twelve");
        // A cost that is not a number is refused at Add, so the pending list stays empty and Save
        // is refused again.
        add.findViewById(R.id.btnAdd).performClick();
        assertEquals(add.getString(R.string.cost_valid), toastText());
        clickMenu(add, R.string.save);
        assertEquals(add.getString(R.string.add_lest_maintenance), toastText());
        // Nothing reached the server and the screen stays open.
        assertEquals(0, records());
        assertFalse(add.isFinishing());
    }

    @Test
    public void theOtherChecksAndAChangedUnitDropTheTasks()
    {
        MainActivity main = loginAsDemo();
        openList(main);
        clickMenu(main, R.string.add);
        AddMaintenance add = start(AddMaintenance.class, nextStarted(main));

        // The checks come in this order: unit at Save, then task, quantity and cost at Add, then
        // odometer at Save.
        clickMenu(add, R.string.save);
        assertEquals(add.getString(R.string.select_a_unit), toastText());
        add.findViewById(R.id.btnUnitInfo).performClick();
        pick(add, 0);  // Truck 01
        add.findViewById(R.id.btnAdd).performClick();
        assertEquals(add.getString(R.string.select_task), toastText());

        add.findViewById(R.id.btnType).performClick();
        pick(add, 0);
        ((EditText) add.findViewById(R.id.txtValueCant)).setText("");
        add.findViewById(R.id.btnAdd).performClick();
        assertEquals(add.getString(R.string.cant_valid), toastText());
        ((EditText) add.findViewById(R.id.txtValueCant)).setText("2");
        add.findViewById(R.id.btnAdd).performClick();
        ListView tasks = add.findViewById(R.id.listview);
        // tasks keeps the same ListView, so its adapter reports the live count after the unit
        // changes.
        assertEquals(1, tasks.getAdapter().getCount());
        clickMenu(add, R.string.save);
        assertEquals(add.getString(R.string.odometer_valid), toastText());  // no unit passed in: no odometer

        // Another unit: its schedule replaces the type, so the tasks of the first unit go.
        add.findViewById(R.id.btnUnitInfo).performClick();
        pick(add, 4);  // Van 05
        assertEquals(0, tasks.getAdapter().getCount());
        assertEquals(add.getString(R.string.select), ((TextView) add.findViewById(R.id.btnType)).getText().toString());
        assertEquals(0, records());
    }
}
