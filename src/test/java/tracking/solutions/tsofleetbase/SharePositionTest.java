/*
 * Exercises the tracking-number screen hosted in MainActivity against the per-test fleet server,
 * checking list rows, adds, deletes and the map view of a number's unit. open selects the TN
 * drawer item, takes the SharePosition fragment from the container and waits on its adapter count.
 * row, longPress and stored read a list row, drive a row's context menu and look a number up in
 * the server store. Some tests change the store directly through OperationLogic with the demo
 * token, so that the screen's own request then meets a number already taken or already deleted.
 */
package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;

/** Share position (TN): list, add and delete tracking numbers, and show a number's unit on the map. */
@RunWith(RobolectricTestRunner.class)
public class SharePositionTest extends ServerTestBase
{
    /** Opens TN from the drawer and waits for the given number of rows. */
    static SharePosition open(MainActivity main, int rows)
    {
        StartTest.selectDrawerItem(main, "TN");
        SharePosition share = (SharePosition) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The rows load from the server asynchronously, so the expected count is the sign the list
        // is ready.
        waitUntil(() -> share.adapter.getCount() == rows);
        return share;
    }

    static String row(SharePosition share, int position)
    {
        // Renders a fresh row view from the adapter; texts joins its visible text views one per
        // line.
        ListView list = share.getView().findViewById(R.id.listview);
        return texts(list.getAdapter().getView(position, null, list));
    }

    /** Long-presses a row and picks the context menu entry with this title. */
    static void longPress(MainActivity main, SharePosition share, int position, int title)
    {
        ListView list = share.getView().findViewById(R.id.listview);
        // Pending main-thread work runs before the row's child view is read, and the dialog record
        // is cleared so the latest dialog is the menu this press opens.
        shadowOf(main.getMainLooper()).idle();
        ShadowAlertDialog.reset();
        assertTrue(list.getChildAt(position).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        // Clicks each entry whose text equals the title string, then idles so its handler runs.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (main.getString(title).equals(items.getAdapter().getItem(i).toString()))
                shadowOf(menu).clickOnItem(i);
        shadowOf(main.getMainLooper()).idle();
    }

    static AddTrackingNumber openAdd(MainActivity main)
    {
        MaintenanceTest.clickMenu(main, R.string.add);
        // Add on MainActivity's menu starts AddTrackingNumber.
        return start(AddTrackingNumber.class, nextStarted(main));
    }

    /** Picks the unit at this position in the unit picker. */
    static void pickUnit(AddTrackingNumber add, int position)
    {
        add.findViewById(R.id.btnUnitInfo).performClick();
        Intent intent = nextStarted(add);
        FilterUnits units = start(FilterUnits.class, intent);
        StartTest.clickRow(units, position);
        // Unlike openList in SensorsTest, the picker's own result code is passed on.
        shadowOf(add).receiveResult(intent, shadowOf(units).getResultCode(), shadowOf(units).getResultIntent());
    }

    JSONObject stored(String number) throws Exception
    {
        // Finds a number in the server store, or null if none matches.
        JSONArray all = server.store().getJSONArray("trackingNumbers");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("number").equals(number))
                return all.getJSONObject(i);
        return null;
    }

    @Test
    public void listShowsTheSeededNumberAndAnAddedOneWithItsUnitAndDate() throws Exception
    {
        MainActivity main = loginAsDemo();
        SharePosition share = open(main, 1);
        // A row shows number - unit, then valid-until - recipient; the seeded number belongs to
        // Truck 01.
        assertEquals("4821-1037-9999 - Truck 01\n2030-01-01 23:59 - ops@example.com\n", row(share, 0));

        MaintenanceTest.clickMenu(main, R.string.add);
        Intent intent = nextStarted(main);
        AddTrackingNumber add = start(AddTrackingNumber.class, intent);
        String number = ((TextView) add.findViewById(R.id.textTrackingNumber)).getText().toString();
        // The screen makes up the number itself: three groups of four digits, each starting with 1
        // to 9, such as 4821-1037-9999.
        assertTrue(number, number.matches("[1-9]\\d{3}-[1-9]\\d{3}-[1-9]\\d{3}"));
        pickUnit(add, 1);  // Truck 02
        ((EditText) add.findViewById(R.id.txtEmail)).setText("boss@example.com");
        ((EditText) add.findViewById(R.id.txtMessage)).setText("On my way");

        // The picker opens on today; the user moves it 40 days on.
        add.findViewById(R.id.btnDateFrom).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        DatePicker picker = dialog.findViewById(R.id.dpDateDialog);
        LocalDate today = LocalDate.now();
        // DatePicker months start at zero, hence the +1 when reading and the -1 when setting.
        assertEquals(today, LocalDate.of(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
        LocalDate until = today.plusDays(40);
        picker.updateDate(until.getYear(), until.getMonthValue() - 1, until.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(add.getMainLooper()).idle();

        MaintenanceTest.clickMenu(add, R.string.send);
        // Send finishes the screen once the server accepts, so the success toast is checked after
        // the wait.
        waitUntil(add::isFinishing);
        assertEquals(add.getString(R.string.tracking_number_successfully), toastText());
        JSONObject tn = stored(number);
        // Truck 02 is stored as unitId 102, and the chosen date is saved with 23:59 appended.
        assertEquals("102", tn.getString("unitId"));
        assertEquals("boss@example.com", tn.getString("sendTo"));
        assertEquals(until + " 23:59", tn.getString("validUntil"));
        assertEquals("On my way", tn.getString("message"));

        // MainActivity gets the add screen's result and reloads; the new number is listed first.
        shadowOf(main).receiveResult(intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitUntil(() -> share.adapter.getCount() == 2);
        assertEquals(number + " - Truck 02\n" + until + " 23:59 - boss@example.com\n", row(share, 0));
    }

    @Test
    public void sendWithoutAUnitOrWithAnInvalidEmailStoresNothing() throws Exception
    {
        MainActivity main = loginAsDemo();
        open(main, 1);
        AddTrackingNumber add = openAdd(main);
        // With no unit chosen, the unit button shows the select-a-unit prompt and send is refused
        // with that same text.
        assertEquals(add.getString(R.string.select_a_unit), ((TextView) add.findViewById(R.id.btnUnitInfo)).getText().toString());
        ((EditText) add.findViewById(R.id.txtEmail)).setText("boss@example.com");
        MaintenanceTest.clickMenu(add, R.string.send);
        assertEquals(add.getString(R.string.select_a_unit), toastText());

        // The preferred unit is preselected; one address only.
        general.Registry.GetInstance().SetAttribute("unitPreference", "105");
        // unitPreference 105 makes the next add screen open on Van 05.
        add = openAdd(main);
        assertEquals("Van 05", ((TextView) add.findViewById(R.id.btnUnitInfo)).getText().toString());
        ((EditText) add.findViewById(R.id.txtEmail)).setText("boss@example.com, ops@example.com");
        MaintenanceTest.clickMenu(add, R.string.send);
        // Two comma-separated addresses fail the e-mail check, the screen stays open and the store
        // still holds 3 entries.
        assertEquals(add.getString(R.string.email_invalid), toastText());
        assertFalse(add.isFinishing());
        assertEquals(3, server.store().getJSONArray("trackingNumbers").length());
    }

    @Test
    public void aNumberTakenMeanwhileShowsTheServersMessageAndKeepsTheScreenOpen() throws Exception
    {
        MainActivity main = loginAsDemo();
        open(main, 1);
        AddTrackingNumber add = openAdd(main);
        pickUnit(add, 0);
        ((EditText) add.findViewById(R.id.txtEmail)).setText("boss@example.com");
        // Another device sends the same number first.
        String number = ((TextView) add.findViewById(R.id.textTrackingNumber)).getText().toString();
        // Sending the screen's own number first, with the demo token, makes the screen's send meet
        // a duplicate.
        assertTrue(new OperationLogic().sendTrackingNumber("tok-demo", "102", number, "ops@example.com", "2030-01-01 23:59", ""));
        ShadowToast.reset();
        MaintenanceTest.clickMenu(add, R.string.send);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        // The toast carries the server's text, and the stored entry keeps unit 102 from the first
        // send rather than the unit picked on screen.
        assertEquals("The tracking number already exists.", toastText());
        assertFalse(add.isFinishing());
        assertEquals("102", stored(number).getString("unitId"));
    }

    @Test
    public void deleteAfterConfirmingRemovesTheNumberFromTheList() throws Exception
    {
        MainActivity main = loginAsDemo();
        SharePosition share = open(main, 1);
        longPress(main, share, 0, R.string.delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Delete first asks to confirm with the delete_message_tn text.
        assertEquals(main.getString(R.string.delete_message_tn), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> share.adapter.getCount() == 0);
        assertEquals(main.getString(R.string.delete_message_tn_yes), toastText());
        // The store keeps the number but marks it inactive, and the list drops it.
        assertFalse(stored("4821-1037-9999").getBoolean("active"));
    }

    @Test
    public void deleteOfANumberAlreadyGoneSaysSoAndCancelKeepsIt() throws Exception
    {
        MainActivity main = loginAsDemo();
        SharePosition share = open(main, 1);
        longPress(main, share, 0, R.string.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel leaves the number active.
        assertTrue(stored("4821-1037-9999").getBoolean("active"));

        // Deleted meanwhile on another device: the server answers False.
        longPress(main, share, 0, R.string.delete);
        // Deleting id 1 while the dialog is open makes the confirmed delete get False, which shows
        // delete_message_tn_no.
        assertTrue(new OperationLogic().deleteTrackingNumber("tok-demo", "1"));
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.delete_message_tn_no), toastText());
    }

    @Test
    public void showOpensTheMapWithTheNumbersUnit()
    {
        MainActivity main = loginAsDemo();
        // Unit 101's marker position is read from the units map first, so the shared map can be
        // checked against the same place.
        LatLng onUnitsMap = UnitsLocatorTest.marker(UnitsLocatorTest.unitsLocator(main).googleMap, "101").getPosition();
        SharePosition share = open(main, 1);
        longPress(main, share, 0, R.string.show);
        Intent intent = nextStarted(main);
        assertEquals(GenericMap.class.getName(), intent.getComponent().getClassName());
        GenericMap map = start(GenericMap.class, intent);
        // The map is ready once it has one marker; clicking it opens an info window that names
        // Truck 01.
        waitUntil(() -> map.googleMaps != null && map.googleMaps.getMarkers().size() == 1);
        Marker marker = map.googleMaps.getMarkers().get(0);
        map.googleMaps.performMarkerClick(marker);
        assertTrue(texts(map.googleMaps.getInfoWindowView()).contains("Truck 01"));
        assertEquals(onUnitsMap, marker.getPosition());
    }
}
