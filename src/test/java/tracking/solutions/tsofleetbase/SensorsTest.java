/*
 * Drives the sensor screens under Robolectric against the fleet server that ServerTestBase starts
 * for each test, and checks both what the screens show and what ends up in the server's store.
 * Each test enters through openList, which logs in, selects the SN drawer item, picks a unit in
 * FilterUnits, hands the choice back to MainActivity and waits for the list to load. From there,
 * open and back move between screens. open takes the next started intent, checks its class and
 * builds that activity. back checks that the child finished and feeds its result code and intent
 * to the parent. Server calls end off the main thread, so every check after a network step goes
 * through waitUntil or waitUntilToast.
 */
package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;

import general.DateManagement;
import general.Registry;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Sensors (SN): list, detail, history, alert history, limits, alert settings, heart beats, snooze. */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest extends ServerTestBase
{
    /** Drawer SN, then the unit picker's row: the list of that unit's sensors once loaded. */
    static MainActivity openList(int unitRow, int sensors)
    {
        // Starts from a fresh login as the seeded demo user; the drawer code SN selects the
        // sensors screen.
        MainActivity main = loginAsDemo();
        StartTest.selectDrawerItem(main, "SN");
        main.findViewById(R.id.btnUnitInfo).performClick();
        // The started intent is kept because receiveResult needs the same request intent to route
        // the picker's reply.
        Intent pick = nextStarted(main);
        FilterUnits picker = start(FilterUnits.class, pick);
        StartTest.clickRow(picker, unitRow);
        // The picker's result intent is delivered straight to MainActivity with RESULT_OK,
        // whatever code the picker itself set.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The sensors arrive asynchronously, so the caller's expected count is the sign that
        // loading is done; a wrong count makes waitUntil time out after 15 seconds.
        waitUntil(() -> rows(main).getAdapter().getCount() == sensors);
        return main;
    }

    static ListView rows(Activity activity)
    {
        return activity.findViewById(R.id.listview);
    }

    static String row(Activity activity, int position)
    {
        ListView list = rows(activity);
        // Builds a fresh row view from the adapter instead of reading an on-screen child, so rows
        // that are off screen can still be checked.
        return texts(list.getAdapter().getView(position, null, list));
    }

    static SensorDetail openDetail(MainActivity main, int position)
    {
        StartTest.clickRow(main, position);
        // Unlike open, this does not check the class of the started intent before building
        // SensorDetail from it.
        return start(SensorDetail.class, nextStarted(main));
    }

    /** The sensor's latest reading time as the screens show it. */
    String checkin(int sensorId) throws Exception
    {
        // Timestamps are compared as strings, which follows time order only because they all share
        // the fixed-width yyyy-MM-ddTHH:mm:ss form.
        String last = "";
        JSONArray readings = server.store().getJSONArray("sensorReadings");
        for (int i = 0; i < readings.length(); i++)
            if (readings.getJSONObject(i).getInt("sensorId") == sensorId && readings.getJSONObject(i).getString("t").compareTo(last) > 0)
                last = readings.getJSONObject(i).getString("t");
        // Formats the newest reading as yyyy-MM-dd hh:mm a, a 12-hour clock with an AM/PM marker,
        // the form the detail and history rows print.
        return DateManagement.ConverToString(DateManagement.LocalDate(last), "yyyy-MM-dd hh:mm a");
    }

    @Test
    public void unitSensorsShowValueStatusAndRangeAndARowOpensTheDetail() throws Exception
    {
        MainActivity main = openList(1, 2);
        ListView list = rows(main);
        // Unit row 1's first sensor reads 52.16°F, above its 32.0 - 46.4 range, hence the red text
        // and the tempred icon asserted next.
        assertEquals("Cargo temp (32.0 - 46.4)\nTemperature - 52.16°F\n(No alerts)\n", row(main, 0));
        TextView value = list.getAdapter().getView(0, null, list).findViewById(R.id.txtSubItemList);
        assertEquals(main.getColor(R.color.red), value.getCurrentTextColor());
        assertEquals(R.drawable.tempred, shadowOf(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.imgIcon)).getDrawable()).getCreatedFromResId());
        // The ignition sensor has no range and shows its state, On, in green.
        assertEquals("Ignition\nOn\n(No alerts)\n", row(main, 1));
        assertEquals(main.getColor(R.color.green), ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txtSubItemList)).getCurrentTextColor());

        SensorDetail detail = openDetail(main, 0);
        String shown = texts(detail.findViewById(android.R.id.content));
        // The detail must start with the sensor name and the time of sensor 304's newest stored
        // reading; checkin works that time out from the store.
        assertTrue(shown, shown.startsWith("Cargo temp\n" + checkin(304) + "\n"));
        assertTrue(shown, shown.contains("52.16°F\n"));
    }

    @Test
    public void historyShowsTheLast25AndARangeAlertHistoryTheEvents() throws Exception
    {
        // Unit row 0 has three sensors; the first one's detail lists four actions, where row 0
        // opens the reading history and row 2 the alert history.
        SensorDetail detail = openDetail(openList(0, 3), 0);
        assertEquals(4, rows(detail).getChildCount());
        StartTest.clickRow(detail, 0);
        SensorListResults history = open(detail, SensorListResults.class);
        // The history holds 25 rows, and its first row shows a reading with its time and range.
        waitUntil(() -> rows(history).getAdapter().getCount() == 25);
        assertEquals("(37.22°F) - " + checkin(301) + "\nRange: 23.0 - 46.4\n", row(history, 0));

        menu(history, R.string.filters_m);
        Filter filter = open(history, Filter.class);
        // Filter row 6 is the date range; setting it to the times of the first and third stored
        // readings is expected to leave three rows.
        StartTest.clickRow(filter, 6);
        JSONArray readings = server.store().getJSONArray("sensorReadings");
        pickDate(filter, R.id.btnDateFrom, readings.getJSONObject(0).getString("t"));
        pickDate(filter, R.id.btnDateTo, readings.getJSONObject(2).getString("t"));
        filter.findViewById(R.id.btnApply).performClick();
        // The filter's result goes back to the history screen, which loads again from the server.
        back(history, filter);
        waitUntil(() -> rows(history).getAdapter().getCount() == 3);
        assertTrue(row(history, 2).startsWith("(41°F) - "));

        // The default range starts at today's 00:00, not at 24:00.
        Filter today = start(Filter.class, new Intent());
        // A Filter started with an empty intent and applied without touching the dates returns its
        // choice as one string; only its prefix is checked: code -99 and today's date at 00:00.
        StartTest.clickRow(today, 6);
        today.findViewById(R.id.btnApply).performClick();
        assertTrue(shadowOf(today).getResultIntent().getStringExtra("result").startsWith("-99\u00e7" + java.time.LocalDate.now() + " 00:00,"));

        StartTest.clickRow(detail, 2);
        SensorListResults alerts = open(detail, SensorListResults.class);
        waitUntil(() -> rows(alerts).getAdapter().getCount() == 2);
        // An alert row lists the value, the sensor type, one Notify to line for each recipient and
        // a creation time, which is not checked.
        assertTrue(row(alerts, 0), row(alerts, 0).startsWith("48.38°F - Temperature\nNotify to: ops@example.com\nNotify to: 3055550100\nCreated: "));

        // The up arrow closes the list.
        shadowOf(alerts).clickMenuItem(android.R.id.home);
        assertTrue(alerts.isFinishing());
        // Closing by the up arrow reports RESULT_CANCELED rather than OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(alerts).getResultCode());
    }

    @Test
    public void limitsSaveAndTheDetailShowsTheNewRangeAMinimumAboveTheMaximumIsRefused() throws Exception
    {
        // Sensor row 2 of unit row 0 is sensor 303, seeded with limits 11.5 and 14.5; detail row 1
        // opens its limits.
        SensorDetail detail = openDetail(openList(0, 3), 2);
        StartTest.clickRow(detail, 1);
        SensorLimits limits = open(detail, SensorLimits.class);
        EditText min = limits.findViewById(R.id.txtMinimun);
        EditText max = limits.findViewById(R.id.txtMaximun);
        assertEquals("11.5 14.5", min.getText() + " " + max.getText());
        min.setText("16");
        max.setText("15");
        // A minimum of 16 above a maximum of 15 is refused with a toast, and the stored maximum
        // stays 14.5.
        menu(limits, R.string.save);
        assertEquals(limits.getString(R.string.maximun_greater_minimun), toastText());
        assertEquals(14.5, sensor(303).getDouble("max"), 0);

        min.setText("11");
        // With 11 and 15 the save goes through; waitUntilToast clears toasts first so that the
        // earlier refusal cannot end the wait.
        waitUntilToast(limits, () -> menu(limits, R.string.save), R.string.limits_save);
        back(detail, limits);
        // Waiting on MaxValue keeps limits from reopening before the detail has reloaded the
        // sensor; the reopened form shows 11.0 and 15.0 as doubles.
        waitUntil(() -> detail.sensor.MaxValue == 15);
        StartTest.clickRow(detail, 1);
        SensorLimits again = open(detail, SensorLimits.class);
        assertEquals("11.0 15.0", ((EditText) again.findViewById(R.id.txtMinimun)).getText() + " " + ((EditText) again.findViewById(R.id.txtMaximun)).getText());
    }

    @Test
    public void alertSettingsAddListAndDelete() throws Exception
    {
        SensorDetail detail = openDetail(openList(0, 3), 2);
        // Detail row 3 opens the sensor's alert settings list, where add starts a new
        // SensorNotification.
        StartTest.clickRow(detail, 3);
        SensorListResults alerts = open(detail, SensorListResults.class);
        menu(alerts, R.string.add);
        SensorNotification add = open(alerts, SensorNotification.class);
        add.findViewById(R.id.btnSensorTo).performClick();
        // The condition picker is a plain List screen; its row 2 is Less than, as the edit form
        // shows later.
        List condition = open(add, List.class);
        StartTest.clickRow(condition, 2);
        back(add, condition);
        ((EditText) add.findViewById(R.id.txtValue)).setText("11");
        ((EditText) add.findViewById(R.id.txtSendTo)).setText("ops@example.com");
        // btnAdd takes the typed address as a recipient, yet saving is still refused while the
        // title is blank.
        add.findViewById(R.id.btnAdd).performClick();
        menu(add, R.string.save);
        assertEquals(add.getString(R.string.enter_a_title), toastText());

        ((EditText) add.findViewById(R.id.txtTitulo)).setText("Low battery");
        waitUntilToast(add, () -> menu(add, R.string.save), R.string.notification_save);
        back(alerts, add);
        waitUntil(() -> rows(alerts).getAdapter().getCount() == 1);
        // A settings row shows only the alert's title.
        assertEquals("Low battery\n", row(alerts, 0));

        StartTest.clickRow(alerts, 0);
        SensorNotification edit = open(alerts, SensorNotification.class);
        assertEquals("Less than", ((TextView) edit.findViewById(R.id.btnSensorTo)).getText().toString());
        // Delete asks for confirmation; confirm presses OK on the newest dialog before the wait
        // for the delete toast.
        edit.findViewById(R.id.btnDelete).performClick();
        waitUntilToast(edit, () -> confirm(), R.string.alertsetting_delete);
        back(alerts, edit);
        waitUntil(() -> rows(alerts).getAdapter().getCount() == 0);
    }

    @Test
    public void alertFormRefusesNoValueNoRecipientAndABadPhone() throws Exception
    {
        SensorDetail detail = openDetail(openList(0, 3), 2);
        StartTest.clickRow(detail, 3);
        SensorListResults alerts = open(detail, SensorListResults.class);
        menu(alerts, R.string.add);
        SensorNotification add = open(alerts, SensorNotification.class);
        ((EditText) add.findViewById(R.id.txtTitulo)).setText("Low battery");
        // Saving checks the value first and then the recipients, and stops at the first one
        // missing.
        menu(add, R.string.save);
        assertEquals(add.getString(R.string.enter_value), toastText());
        ((EditText) add.findViewById(R.id.txtValue)).setText("11");
        menu(add, R.string.save);
        assertEquals(add.getString(R.string.enter_shipping_information), toastText());

        add.findViewById(R.id.btnNotificationType).performClick();
        List channel = open(add, List.class);
        // Channel row 1 makes recipients phone numbers, so text such as call me is refused when
        // added and the recipient list stays empty.
        StartTest.clickRow(channel, 1);
        back(add, channel);
        ((EditText) add.findViewById(R.id.txtSendTo)).setText("call me");
        add.findViewById(R.id.btnAdd).performClick();
        assertEquals(add.getString(R.string.valid_phone_number), toastText());
        assertEquals(0, rows(add).getAdapter().getCount());
    }

    @Test
    public void aBitSensorAlertShowsAndSavesItsState() throws Exception
    {
        // Sensor row 1's detail shows three action rows, and row 2 opens its alert settings, which
        // hold one seeded alert.
        SensorDetail detail = openDetail(openList(0, 3), 1);
        assertEquals(3, rows(detail).getChildCount());
        StartTest.clickRow(detail, 2);
        SensorListResults alerts = open(detail, SensorListResults.class);
        waitUntil(() -> rows(alerts).getAdapter().getCount() == 1);
        StartTest.clickRow(alerts, 0);
        SensorNotification edit = open(alerts, SensorNotification.class);
        assertEquals("Door opened\nOpened\n", texts(edit.findViewById(R.id.txtTitulo)) + texts(edit.findViewById(R.id.btnSensorTo)));
        // For this sensor the value field is hidden; the condition is a state chosen from a list.
        assertEquals(View.GONE, edit.findViewById(R.id.lyValue).getVisibility());

        edit.findViewById(R.id.btnSensorTo).performClick();
        List state = open(edit, List.class);
        // State row 1 is saved as operator Equals with value 0 on the second stored alert, and its
        // recipient is kept.
        StartTest.clickRow(state, 1);
        back(edit, state);
        waitUntilToast(edit, () -> menu(edit, R.string.save), R.string.notification_save);
        JSONObject alert = server.store().getJSONArray("sensorAlerts").getJSONObject(1);
        assertEquals("Equals 0 ops@example.com", alert.getString("operator") + " " + alert.getString("value") + " " + alert.getJSONArray("notifyTo").getJSONObject(0).getString("address"));
    }

    @Test
    public void heartBeatsAddWithNextRunAndDelete() throws Exception
    {
        MainActivity main = openList(0, 3);
        // The heart-beat button opens their list, which holds one seeded entry.
        main.findViewById(R.id.btnHeartBeat).performClick();
        SensorListResults beats = open(main, SensorListResults.class);
        waitUntil(() -> rows(beats).getAdapter().getCount() == 1);
        menu(beats, R.string.add);
        SensorAddHeartBeat add = open(beats, SensorAddHeartBeat.class);
        ((EditText) add.findViewById(R.id.txtEmail)).setText("ops@example");
        menu(add, R.string.save);
        // An address of ops@example is refused with the invalid e-mail toast.
        assertEquals(add.getString(R.string.email_invalid), toastText());

        ((EditText) add.findViewById(R.id.txtEmail)).setText("night@example.com");
        add.findViewById(R.id.btnFrequency).performClick();
        List frequency = open(add, List.class);
        // Frequency row 1 repeats weekly, as the expected next run below assumes.
        StartTest.clickRow(frequency, 1);
        back(add, frequency);
        pickDate(add, R.id.btnDateFrom, "2020-01-06T22:30:00");
        waitUntilToast(add, () -> menu(add, R.string.save), R.string.heartbeat_save);
        back(beats, add);
        waitUntil(() -> rows(beats).getAdapter().getCount() == 2);
        // The expected next run is the start moved on a week at a time until it is no longer
        // before now; a start 22 days in the past moves four weeks and lands six days ahead.
        LocalDateTime next = LocalDateTime.of(2020, 1, 6, 22, 30);
        while (next.isBefore(LocalDateTime.now()))
            next = next.plusWeeks(1);
        // The row prints a 24-hour HH:mm time, unlike the hh:mm a of the sensor rows.
        assertEquals("night@example.com\nNext run: " + next.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) + "\n", row(beats, 1));

        StartTest.clickRow(beats, 1);
        SensorAddHeartBeat existing = open(beats, SensorAddHeartBeat.class);
        existing.findViewById(R.id.btnDelete).performClick();
        waitUntilToast(existing, () -> confirm(), R.string.heartbeat_delete);
        back(beats, existing);
        waitUntil(() -> rows(beats).getAdapter().getCount() == 1);
    }

    @Test
    public void snoozeTwoSensorsForOneHourNoneMarkedIsRefused() throws Exception
    {
        MainActivity main = openList(0, 3);
        // The list fragment is fetched so that its options menu item 0 can be selected directly
        // after Snooze is pressed.
        SensorList list = (SensorList) main.getSupportFragmentManager().findFragmentById(R.id.container);
        main.findViewById(R.id.btnSnooze).performClick();
        // With no sensor marked, item 0 is refused with a toast.
        list.onOptionsItemSelected(list._menu.getItem(0));
        assertEquals(main.getString(R.string.selecting_lest_sensor), toastText());

        StartTest.clickRow(main, 0);
        StartTest.clickRow(main, 2);
        list.onOptionsItemSelected(list._menu.getItem(0));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Popup entry 2 is one hour; afterwards the button reads Snooze again and each marked
        // sensor has a 60-minute snooze stored.
        waitUntilToast(main, () -> shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(2)), R.string.sensor_snooze);
        assertEquals(main.getString(R.string.snooze), ((TextView) main.findViewById(R.id.btnSnooze)).getText().toString());
        JSONArray snoozes = server.store().getJSONArray("snoozes");
        assertEquals(2, snoozes.length());
        // Rows 0 and 2 of unit row 0 are sensors 301 and 303, saved in row order.
        assertEquals("301 60", snoozes.getJSONObject(0).getString("sensorId") + " " + snoozes.getJSONObject(0).getInt("minutes"));
        assertEquals("303 60", snoozes.getJSONObject(1).getString("sensorId") + " " + snoozes.getJSONObject(1).getInt("minutes"));
    }

    @Test
    public void aServerRefusalShowsTheServersMessage() throws Exception
    {
        MainActivity main = openList(0, 3);
        SensorDetail detail = openDetail(main, 0);
        // Swapping the stored token for another value makes the next server call fail, and the
        // toast shows the server's message.
        Registry.GetInstance().SetAttribute("Token", "expired");
        StartTest.clickRow(detail, 0);
        open(detail, SensorListResults.class);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid token", toastText());

        ShadowToast.reset();
        // Going up from the detail reloads the list with the same token, which fails again and
        // leaves the list empty.
        detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        back(main, detail);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid token", toastText());
        assertEquals(0, rows(main).getAdapter().getCount());
    }

    /** OK on the latest confirmation dialog. */
    static void confirm()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the OK click posts before the caller starts waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    JSONObject sensor(int id) throws Exception
    {
        // Finds a sensor by id in the server store, or null if none matches.
        JSONArray sensors = server.store().getJSONArray("sensors");
        for (int i = 0; i < sensors.length(); i++)
            if (sensors.getJSONObject(i).getInt("id") == id)
                return sensors.getJSONObject(i);
        return null;
    }

    /** Runs the action, then waits for the toast with that text. */
    static void waitUntilToast(Activity activity, Runnable action, int text)
    {
        // Clearing toasts first stops one left from an earlier step from ending the wait.
        ShadowToast.reset();
        action.run();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(text), toastText());
    }

    static <T extends Activity> T open(Activity from, Class<T> type)
    {
        Intent intent = nextStarted(from);
        // Fails at once if the screen started some activity other than the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Hands the finished child's result back to the screen that started it. */
    static void back(Activity parent, Activity child)
    {
        assertTrue(child.isFinishing());
        // The child's recorded result code and intent reach the parent as if the system returned
        // them.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void menu(Activity activity, int title)
    {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Builds a fresh menu, lets the activity fill it, then selects the item whose title
        // matches the string resource, after it passes through MaintenanceTest.copyTitle.
        activity.onOptionsItemSelected(MaintenanceTest.copyTitle(activity, menu.findMenuItem(activity.getString(title)), title));
    }

    /** A date-time button's picker: set it to the server time (yyyy-MM-ddTHH:mm:ss) and OK. */
    static void pickDate(Activity activity, int button, String time)
    {
        activity.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker date = dialog.findViewById(R.id.dpDateDialog);
        TimePicker clock = dialog.findViewById(R.id.tpTimeDialog);
        // Reads fixed positions of yyyy-MM-ddTHH:mm:ss; DatePicker months start at zero, so month
        // 01 becomes 0, and the seconds are ignored.
        date.updateDate(Integer.parseInt(time.substring(0, 4)), Integer.parseInt(time.substring(5, 7)) - 1, Integer.parseInt(time.substring(8, 10)));
        clock.setHour(Integer.parseInt(time.substring(11, 13)));
        clock.setMinute(Integer.parseInt(time.substring(14, 16)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
