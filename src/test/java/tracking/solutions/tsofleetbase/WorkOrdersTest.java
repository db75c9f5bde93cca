/*
 * Robolectric tests of the work order screens, driven through the app against the test server. The
 * helpers chain together: openList opens WO from the drawer; openDetail reopens the list, clicks
 * the row with the given job number and starts WorkorderDetail from the intent that click
 * produced; openMap starts WorkOrdersMap from a detail button and waits for its single marker.
 * Robolectric does not run started activities or return their results, so each test builds the
 * next activity from the started intent and passes results back by hand with receiveResult. The
 * filter tests check both the extras it returns and how it rejects bad input.
 */
package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tracking.solutions.tsofleetbase.entities.WorkOrders;

/** Work orders (WO): the list, its filter, an order's detail, its map, directions and street view. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrdersTest extends ServerTestBase
{
    /** Opens WO from the drawer and waits for the first search. */
    static WorkOrdersList openList(MainActivity main)
    {
        StartTest.selectDrawerItem(main, "WO");
        WorkOrdersList list = (WorkOrdersList) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Returns only after the first search shows a row. A list with no orders would keep this
        // waiting.
        waitUntil(() -> list.adapter.getCount() > 0);
        return list;
    }

    /** The job numbers of the list's rows, as shown. */
    static String jobs(WorkOrdersList list)
    {
        ListView view = list.getView().findViewById(R.id.listview);
        StringBuilder out = new StringBuilder();
        // getView(i, null, view) builds a fresh row for each index, so the text comes from the
        // adapter, not from whichever rows happen to be laid out.
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            out.append(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.txtItemWorkOrderTitle)).getText()).append(' ');
        // Rows are joined by single spaces, for example "JOB-501 JOB-500 JOB-502".
        return out.toString().trim();
    }

    static WorkOrdersFilter openFilter(MainActivity main)
    {
        // The filter opens from the options menu, not from a button.
        MaintenanceTest.clickMenu(main, R.string.filters_m);
        return start(WorkOrdersFilter.class, nextStarted(main));
    }

    /** Picks a date (time kept) in the From or To button's dialog. */
    static void pickDate(Activity filter, int button, LocalDate date)
    {
        filter.findViewById(button).performClick();
        // The button's click shows the date dialog, which is the latest alert dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.dpDateDialog)).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // DatePicker months count from 0, so the month above is shifted down one. March, for
        // example, becomes 2.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, so the button and the stored date are
        // updated before the test goes on.
        shadowOf(filter.getMainLooper()).idle();
    }

    static WorkorderDetail openDetail(MainActivity main, String jobNumber)
    {
        WorkOrdersList list = openList(main);
        ListView view = list.getView().findViewById(R.id.listview);
        // Clicks every row with a matching job number, using the row's position as its id.
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            if (((WorkOrders) list.adapter.getItem(i)).JobNumber.equals(jobNumber))
                view.performItemClick(view.getAdapter().getView(i, null, view), i, i);
        // Starts the detail from the intent the row click produced.
        return start(WorkorderDetail.class, nextStarted(main));
    }

    static WorkOrdersMap openMap(WorkorderDetail detail, int button)
    {
        detail.findViewById(button).performClick();
        WorkOrdersMap map = start(WorkOrdersMap.class, nextStarted(detail));
        // Returns only once the map object exists and holds exactly one marker, the order's.
        waitUntil(() -> map.googleMaps != null && map.googleMaps.getMarkers().size() == 1);
        return map;
    }

    @Test
    public void listShowsTheLastFiveDaysAndTheFilterNarrowsIt()
    {
        MainActivity main = loginAsDemo();
        WorkOrdersList list = openList(main);
        assertEquals("JOB-501 JOB-500 JOB-502", jobs(list));  // JOB-503 is 9 days old, JOB-600 another company's

        WorkOrdersFilter filter = openFilter(main);
        filter.findViewById(R.id.btnUnitInfo).performClick();
        Intent intent = nextStarted(filter);
        FilterUnits units = start(FilterUnits.class, intent);
        StartTest.clickRow(units, 1);  // Truck 01, after "All"
        // Passes the units picker's code and intent back to the filter, since Robolectric does not
        // return them itself.
        shadowOf(filter).receiveResult(intent, shadowOf(units).getResultCode(), shadowOf(units).getResultIntent());
        filter.findViewById(R.id.btnStatus).performClick();
        MaintenanceTest.pick(filter, 1);  // Open, after "All"
        // Yesterday, inside the range the filter accepts.
        pickDate(filter, R.id.btnDateFrom, LocalDate.now().minusDays(1));
        MaintenanceTest.clickMenu(filter, R.string.search);

        // A valid search closes the filter.
        assertTrue(filter.isFinishing());
        Intent result = shadowOf(filter).getResultIntent();
        // Row 1, Truck 01, maps to unit id "101".
        assertEquals("101", result.getStringExtra("UnitID"));
        assertEquals("1", result.getStringExtra("StatusID"));
        assertEquals(LocalDate.now().minusDays(1) + " 00:00", result.getStringExtra("DateFrom"));  // not 24:00
        // Delivers the filter's result to the main screen, keyed by the filter's own intent, as
        // the system would.
        shadowOf(main).receiveResult(filter.getIntent(), Activity.RESULT_OK, result);
        // The list searches again with the new filter. Only JOB-500 is for unit 101, open, and
        // dated since yesterday.
        waitUntil(() -> list.adapter.getCount() == 1);
        assertEquals("JOB-500", jobs(list));
    }

    @Test
    public void badRangesAndPickersLeftWithoutAChoiceKeepTheFilterOpen()
    {
        MainActivity main = loginAsDemo();
        openList(main);
        WorkOrdersFilter filter = openFilter(main);

        filter.findViewById(R.id.btnUnitInfo).performClick();
        Intent intent = nextStarted(filter);
        FilterUnits units = start(FilterUnits.class, intent);
        // Leaving the picker with Back returns no choice.
        units.onBackPressed();
        shadowOf(filter).receiveResult(intent, shadowOf(units).getResultCode(), shadowOf(units).getResultIntent());
        filter.findViewById(R.id.btnStatus).performClick();
        intent = nextStarted(filter);
        // A cancel with no data must also leave the status unchanged.
        shadowOf(filter).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // Both pickers still read "All" after being left without a choice.
        assertEquals(filter.getString(R.string.all), ((TextView) filter.findViewById(R.id.btnUnitInfo)).getText().toString());
        assertEquals(filter.getString(R.string.all), ((TextView) filter.findViewById(R.id.btnStatus)).getText().toString());

        pickDate(filter, R.id.btnDateFrom, LocalDate.now().minusDays(7));  // 7 days and 23:59 long
        MaintenanceTest.clickMenu(filter, R.string.search);
        assertEquals(filter.getString(R.string.date_186_invalid), toastText());
        // The rejected range shows a toast, and the filter stays open for correction.
        assertFalse(filter.isFinishing());

        pickDate(filter, R.id.btnDateFrom, LocalDate.now());
        pickDate(filter, R.id.btnDateTo, LocalDate.now().minusDays(1));  // To before From
        // The toast count shows that a new toast was shown. The latest toast's text alone would
        // still match the previous rejection.
        int toasts = ShadowToast.shownToastCount();
        MaintenanceTest.clickMenu(filter, R.string.search);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(filter.getString(R.string.date_186_invalid), toastText());
        assertFalse(filter.isFinishing());
    }

    @Test
    public void detailShowsTheOrderAndOpensItsMapAndStreetView()
    {
        MainActivity main = loginAsDemo();
        WorkorderDetail detail = openDetail(main, "JOB-502");
        WorkOrders order = detail.workOrders;
        String shown = "";
        // The six detail fields are joined with "|" in screen order.
        for (int id : new int[] { R.id.txtJobNumber, R.id.txtCustomerName, R.id.txtAssignedUnit, R.id.txtActiveDate, R.id.txtPhone, R.id.txtDescription })
            shown += ((TextView) detail.findViewById(id)).getText() + "|";
        // ActiveDate comes from the loaded entity, so the expected string does not fix a date
        // format.
        assertEquals("JOB-502|City Clinic|Van 05|" + order.ActiveDate + "|305-555-0122|Pick up supplies|", shown);

        WorkOrdersMap map = openMap(detail, R.id.btnViewMap);
        // JOB-502's location. The street view must open at this same point.
        LatLng position = new LatLng(25.7901, -80.2105);
        assertEquals(position, map.googleMaps.getMarkers().get(0).getPosition());
        map.googleMaps.performMarkerClick(map.googleMaps.getMarkers().get(0));
        // The info window shows job, customer, unit and date, one per line.
        assertEquals("JOB-502\nCity Clinic\nVan 05\n" + order.ActiveDate + "\n", texts(map.googleMaps.getInfoWindowView()));
        // The marker click also shows the left bottom bar.
        assertEquals(View.VISIBLE, map.findViewById(R.id.bottomBarLeft).getVisibility());

        // Street view opens from the detail screen, which stays available after the map.
        detail.findViewById(R.id.btnStreetView).performClick();
        StreetViewMap street = start(StreetViewMap.class, nextStarted(detail));
        LatLng[] panoramaAt = new LatLng[1];
        ((StreetViewPanoramaFragment) street.getFragmentManager().findFragmentById(R.id.streetviewpanorama))
                .getStreetViewPanoramaAsync(panorama -> panoramaAt[0] = panorama.getPosition());
        waitUntil(() -> panoramaAt[0] != null);
        assertEquals(position, panoramaAt[0]);
    }

    @Test
    public void directionsDrawTheRouteFromTheFixToTheOrder()
    {
        MainActivity main = loginAsDemo();
        // The Directions button opens the map, which then needs a GPS fix to draw a route.
        WorkOrdersMap map = openMap(openDetail(main, "JOB-500"), R.id.btnGetDirection);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.76);
        fix.setLongitude(-80.19);
        fix.setTime(System.currentTimeMillis());
        // Sends a fix at 25.76, -80.19 through the shadow LocationManager.
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        // Exactly one route line must be drawn.
        waitUntil(() -> map.googleMaps.getPolylines().size() == 1);
        java.util.List<LatLng> points = map.googleMaps.getPolylines().get(0).getPoints();
        // The route starts at the fix and ends at the order's point.
        assertEquals(new LatLng(25.76, -80.19), points.get(0));
        assertEquals(new LatLng(25.79, -80.13), points.get(points.size() - 1));
    }

    @Test
    public void leavingTheMapBeforeTheFixEndsTheGpsRequest()
    {
        WorkorderDetail detail = openDetail(loginAsDemo(), "JOB-500");
        detail.findViewById(R.id.btnGetDirection).performClick();
        // Built with a controller, unlike openMap, so the test can take the map through its
        // lifecycle itself.
        ActivityController<WorkOrdersMap> map = Robolectric.buildActivity(WorkOrdersMap.class, nextStarted(detail)).setup();
        LocationManager gps = (LocationManager) map.get().getSystemService(Context.LOCATION_SERVICE);
        // No fix is ever sent, so the map is still listening when it closes.
        waitUntil(() -> shadowOf(gps).getLocationUpdateListeners().contains(map.get()));
        map.pause().stop().destroy();
        // Destroying the map must remove it from the GPS listeners.
        assertFalse(shadowOf(gps).getLocationUpdateListeners().contains(map.get()));
    }

    @Test
    public void directionsWithTheGpsOffAskToTurnItOn()
    {
        MainActivity main = loginAsDemo();
        // GPS is turned off before the map opens.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        WorkOrdersMap map = openMap(openDetail(main, "JOB-500"), R.id.btnGetDirection);
        // The map shows a toast instead of waiting for a fix.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(map.getString(R.string.activate_gps), toastText());
        // With GPS off, no route is drawn.
        assertEquals(0, map.googleMaps.getPolylines().size());
    }
}
