/*
 * Robolectric tests of the historical-location flow. In the filter fragment a unit is chosen
 * through FilterUnits and a range through date and time dialogs, and the Show menu item then
 * starts GenericMap, which pages through the unit's points fifty at a time, newest first. Expected
 * points are taken from the server's seeded store and filtered by the range the filter displays,
 * so the assertions follow whatever default range the screen set. The helpers share main, screen
 * and expected as fields: open must run before text, seeded or setDate, and showToday sets all
 * three.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tracking.solutions.tsofleetbase.entities.Units;

/** J4: historical locations of a unit (HL). */
@RunWith(RobolectricTestRunner.class)
public class HistoricalLocationTest extends ServerTestBase
{
    MainActivity main;
    /**
     * Each drawer selection builds a new fragment, so open re-reads this after every selection.
     */
    HistoricalLocationFilter screen;
    /** The seeded points of the range shown, newest first. */
    List<JSONObject> expected;

    void open(String key)
    {
        StartTest.selectDrawerItem(main, key);
        // The cast fails if the key opened a different screen.
        screen = (HistoricalLocationFilter) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    String text(int id)
    {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    /** Picks the unit in row 0 (Truck 01) with FilterUnits and hands the result back. */
    void pickFirstUnit()
    {
        screen.getView().findViewById(R.id.btnUnitInfo).performClick();
        // The click starts FilterUnits for a result; the captured request is later matched by
        // receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Robolectric also records the same start in the plain started queue; popping it here
        // keeps show and nextStarted from returning the FilterUnits intent.
        shadowOf(main).getNextStartedActivity();
        assertEquals(FilterUnits.enumFilterUnitsType.SINGLE.Value, request.intent.getIntExtra("Type", -1));
        // The picker must be opened in single-unit mode.
        FilterUnits units = start(FilterUnits.class, request.intent);
        StartTest.clickRow(units, 0);
        // The picker's result code and intent are delivered to main as if FilterUnits had
        // finished.
        shadowOf(main).receiveResult(request.intent, shadowOf(units).getResultCode(), shadowOf(units).getResultIntent());
    }

    /** Sets a date field through its date and time dialog. */
    void setDate(int id, LocalDateTime t)
    {
        screen.getView().findViewById(id).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.dpDateDialog)).updateDate(t.getYear(), t.getMonthValue() - 1, t.getDayOfMonth());
        ((TimePicker) dialog.findViewById(R.id.tpTimeDialog)).setHour(t.getHour());
        ((TimePicker) dialog.findViewById(R.id.tpTimeDialog)).setMinute(t.getMinute());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work so the date field's text is updated before it is read.
        shadowOf(main.getMainLooper()).idle();
    }

    /** Taps the menu item Show; returns the screen started, or null. */
    Intent show()
    {
        // Cleared so toastText reads only a toast raised by this Show.
        ShadowToast.reset();
        Menu menu = new RoboMenu(main);
        // A fresh RoboMenu is filled and the item titled Show is selected; if none matches,
        // nothing is selected and the method returns null.
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(main.getString(R.string.show)))
                main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
        shadowOf(main.getMainLooper()).idle();
        // Returns null when Show started no activity, for example when the filter refused the
        // query.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The seeded points of unit 101 between the filter's From and To, newest first. */
    List<JSONObject> seeded() throws Exception
    {
        // Spaces become 'T' and seconds are appended so the field text can be compared as a string
        // with each point's t; both ends of the range are inclusive.
        String from = text(R.id.btnDateFrom).replace(' ', 'T') + ":00";
        String to = text(R.id.btnDateTo).replace(' ', 'T') + ":00";
        JSONArray positions = server.store().getJSONArray("positions");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < positions.length(); i++)
        {
            JSONObject p = positions.getJSONObject(i);
            // Only unit 101 is collected, and only points inside the range.
            if (p.getString("unitId").equals("101") && p.getString("t").compareTo(from) >= 0 && p.getString("t").compareTo(to) <= 0)
                found.add(p);
        }
        // Descending string order of t is newest first, the order the map uses.
        found.sort((a, b) -> b.optString("t").compareTo(a.optString("t")));
        return found;
    }

    /** Picks Truck 01, reopens HL (it comes preselected) and shows today's points. */
    GenericMap showToday() throws Exception
    {
        main = loginAsDemo();
        open("HL");
        pickFirstUnit();
        // Reopening shows that the unit just picked comes back preselected.
        open("HL");
        assertEquals("Truck 01", text(R.id.btnUnitInfo));
        expected = seeded();
        GenericMap map = start(GenericMap.class, show());
        // The first page holds 50 markers, so the seeded range must contain at least 50 points.
        waitUntil(() -> map.googleMaps != null && map.googleMaps.getMarkers().size() == 50);
        return map;
    }

    /** The markers and the side list show these points, in this order. */
    static void assertPoints(GenericMap map, List<JSONObject> points) throws Exception
    {
        List<Marker> markers = map.googleMaps.getMarkers();
        ListView list = map.findViewById(R.id.listview);
        assertEquals(points.size(), markers.size());
        assertEquals(points.size(), list.getAdapter().getCount());
        for (int i = 0; i < points.size(); i++)
        {
            // Marker i and list row i must both stand for point i of the list.
            LatLng point = new LatLng(points.get(i).getDouble("lat"), points.get(i).getDouble("lon"));
            assertEquals(point, markers.get(i).getPosition());
            String row = texts(list.getAdapter().getView(i, null, list));
            assertTrue(row, row.contains(points.get(i).getString("t")) && row.contains(points.get(i).getString("address")));
        }
    }

    String labels(GenericMap map)
    {
        return ((TextView) map.findViewById(R.id.textViewHistorySequence)).getText() + " " + ((TextView) map.findViewById(R.id.textViewHistorySequenceTo)).getText();
    }

    @Test
    public void showPagesThroughTheUnitsPointsOfTheRange() throws Exception
    {
        GenericMap map = showToday();
        int n = expected.size();
        assertEquals(main.getString(R.string.historical_location), map.getActionBar().getTitle().toString());
        assertPoints(map, expected.subList(0, 50));
        // The first page holds the newest 50 points, numbered from n−49 to n with the oldest point
        // as 1; with n = 70 the label reads 21 to 70.
        assertEquals(map.getString(R.string.sequence) + " " + (n - 49) + " " + map.getString(R.string.to) + " " + n, labels(map));

        map.findViewById(R.id.bottomBarRigth).performClick();
        // The second page holds the remaining n−50 older points, numbered 1 to n−50; the test
        // assumes n is at most 100.
        waitUntil(() -> map.googleMaps.getMarkers().size() == n - 50);
        assertPoints(map, expected.subList(50, n));
        assertEquals(map.getString(R.string.sequence) + " 1 " + map.getString(R.string.to) + " " + (n - 50), labels(map));

        ShadowToast.reset();
        // Going past the last page only raises a toast; the page counter stays at 2.
        map.findViewById(R.id.bottomBarRigth).performClick();
        assertEquals(map.getString(R.string.end_of_results), toastText());
        assertEquals("Page: 2", ((TextView) map.findViewById(R.id.textViewHistory)).getText().toString());

        // A tap on the unit-list button opens the side list.
        View button = map.findViewById(R.id.btnUnitList);
        // A down and an up event at (1,1) make a tap; idling lets its handler run, and that
        // handler hides the button.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(map.getMainLooper()).idle();
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void aPointsInfoWindowShowsItsSequenceAndOpensItsDetails() throws Exception
    {
        GenericMap map = showToday();
        GoogleMap google = map.googleMaps;
        Marker marker = google.getMarkers().get(3);
        google.performMarkerClick(marker);
        // Marker 3 is the fourth-newest point, so its sequence number is n−3; with n = 70 the
        // window shows 67.
        assertEquals(String.valueOf(expected.size() - 3), ((TextView) google.getInfoWindowView().findViewById(R.id.txtSequence)).getText().toString());

        google.performInfoWindowClick(marker);
        Intent intent = nextStarted(map);
        // The details intent carries a Units whose ID is the point's id, not the unit's.
        assertEquals(expected.get(3).getString("id"), ((Units) intent.getSerializableExtra("unitInfo")).ID);
        ListResults details = start(ListResults.class, intent);
        assertEquals(main.getString(R.string.historical_details), details.getActionBar().getTitle().toString());
        ListView list = details.findViewById(R.id.listview);
        String fields = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            fields += texts(list.getAdapter().getView(i, null, list));
        assertTrue(fields, fields.contains(expected.get(3).getString("address")) && fields.contains(String.valueOf(expected.get(3).getDouble("lat"))));
        // Details for a historical point leave out the driven-distance-today row.
        assertTrue(fields, !fields.contains(main.getString(R.string.driven_distance_today)));
    }

    @Test
    public void noUnitOrABadRangeStartsNoQuery()
    {
        main = loginAsDemo();
        // This test reaches the filter through the units locator's Historical button instead of
        // the drawer.
        UnitsLocator locator = UnitsLocatorTest.unitsLocator(main);
        locator.getView().findViewById(R.id.btnHistorical).performClick();
        shadowOf(main.getMainLooper()).idle();
        screen = (HistoricalLocationFilter) main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertNull(show());
        assertEquals(main.getString(R.string.select_a_unit), toastText());

        pickFirstUnit();
        // Seconds and nanos are dropped because the pickers set only hour and minute.
        LocalDateTime to = LocalDateTime.now().withSecond(0).withNano(0);
        setDate(R.id.btnDateTo, to);
        // A range of 48 hours and 1 minute is too long; a From equal to To is also refused.
        setDate(R.id.btnDateFrom, to.minusHours(48).minusMinutes(1));
        assertNull(show());
        assertEquals(main.getString(R.string.date_48_invalid), toastText());
        setDate(R.id.btnDateFrom, to);
        assertNull(show());
        assertEquals(main.getString(R.string.date_48_invalid), toastText());

        // Exactly 48 hours is accepted and Show starts GenericMap.
        setDate(R.id.btnDateFrom, to.minusHours(48));
        assertEquals(GenericMap.class.getName(), show().getComponent().getClassName());

        // A range with no points closes the map screen; a map type picked there meanwhile is ignored.
        setDate(R.id.btnDateTo, to.minusDays(30));
        setDate(R.id.btnDateFrom, to.minusDays(30).minusHours(48));
        GenericMap map = start(GenericMap.class, show());
        // A range 30 days back holds no points, so the map screen finishes itself.
        waitUntil(map::isFinishing);
        // A hybrid tap on the closing screen leaves the no-record toast as the latest one.
        map.findViewById(R.id.rbHybrid).performClick();
        assertEquals(main.getString(R.string.record_not_avaible), toastText());
    }
}
