/*
 * Checks the units locator map, its unit filter, street view and the unit status list against the
 * seeded server data. Expected marker positions are worked out from the server's own store rather
 * than written out. Markers are looked up by the unit id kept in their snippet. The helpers wait
 * until the fragment's map and marker list exist before a test reads them, and unitsLocator is
 * also used by UnitsLockTest.
 */
package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Units on the map, the unit filter, street view and unit status. */
@RunWith(RobolectricTestRunner.class)
public class UnitsLocatorTest extends ServerTestBase
{
    /** The seeded units' latest positions, by unit id, from the server's store. */
    Map<String, LatLng> latestPositions() throws Exception
    {
        // Keeps, for each unit, the position whose "t" sorts last as a string. Because the
        // comparison is strictly less than, a tie keeps the row seen first.
        JSONArray positions = server.store().getJSONArray("positions");
        Map<String, String> times = new TreeMap<>();
        Map<String, LatLng> latest = new TreeMap<>();
        for (int i = 0; i < positions.length(); i++)
        {
            JSONObject p = positions.getJSONObject(i);
            String unit = p.getString("unitId");
            // A unit's first row is always taken; a later row replaces it only when its time sorts
            // after the kept one.
            if (!times.containsKey(unit) || times.get(unit).compareTo(p.getString("t")) < 0)
            {
                times.put(unit, p.getString("t"));
                latest.put(unit, new LatLng(p.getDouble("lat"), p.getDouble("lon")));
            }
        }
        return latest;
    }

    static UnitsLocator unitsLocator(MainActivity main)
    {
        UnitsLocator locator = (UnitsLocator) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Both the map and the marker list must be set before any test touches markers.
        waitUntil(() -> locator.googleMap != null && locator.listMakers != null);
        return locator;
    }

    static Marker marker(GoogleMap map, String unitId)
    {
        // Returns null when no marker has the id, which the tests use to check that a unit is not
        // on the map.
        for (Marker m : map.getMarkers())
            if (m.getSnippet().equals(unitId))
                return m;
        return null;
    }

    @Test
    public void mapShowsActiveUnitsWithInfoWindowAndDetails() throws Exception
    {
        MainActivity main = loginAsDemo();
        UnitsLocator locator = unitsLocator(main);
        GoogleMap map = locator.googleMap;
        // Only 101, 102 and 105 get markers; the check after the loop confirms 103 has none.
        assertEquals(3, map.getMarkers().size());
        Map<String, LatLng> latest = latestPositions();
        for (String id : new String[] { "101", "102", "105" })
            assertEquals(latest.get(id), marker(map, id).getPosition());
        assertNull(marker(map, "103"));

        // Clicking marker 101 makes it unitSelected, whose fields the info window must show.
        map.performMarkerClick(marker(map, "101"));
        String window = texts(map.getInfoWindowView());
        for (String field : new String[] { "Truck 01", locator.unitSelected.Address, locator.unitSelected.Speed, locator.unitSelected.Direction, locator.unitSelected.EventName })
            assertTrue(window, window.contains(field));

        // The detail button starts ListResults for the selected unit, whose list must name it and
        // give its address.
        locator.getView().findViewById(R.id.btnInfoDetail).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ListResults.class.getName(), details.getComponent().getClassName());
        ListResults results = start(ListResults.class, details);
        String fields = texts(results.findViewById(R.id.listview));
        assertTrue(fields, fields.contains("Truck 01") && fields.contains(locator.unitSelected.Address));
    }

    @Test
    public void filterShowsOnlyTheChosenUnitsAndSurvivesARestart()
    {
        MainActivity main = loginAsDemo();
        UnitsLocator locator = unitsLocator(main);
        // A null menu item is enough for the fragment to start the FilterUnits picker, as the next
        // started intent shows.
        locator.onOptionsItemSelected(null);
        FilterUnits units = start(FilterUnits.class, nextStarted(main));
        // The search box ignores case.
        units.txtFilter.setText("Van");
        // The adapter filters after the text changes, so the test waits for each count: "Van"
        // matches 2 units, "TRUCK" 3 whatever the case, and an empty box all 5.
        waitUntil(() -> units.adapter.getCount() == 2);
        assertEquals("Van 04 Van 05", units.adapter.getItem(0) + " " + units.adapter.getItem(1));
        units.txtFilter.setText("TRUCK");
        waitUntil(() -> units.adapter.getCount() == 3);
        units.txtFilter.setText("");
        waitUntil(() -> units.adapter.getCount() == 5);
        // In the unfiltered list, rows 1 and 4 are units 102 and 105, the two markers expected
        // afterwards.
        StartTest.clickRow(units, 1);
        StartTest.clickRow(units, 4);
        units.findViewById(R.id.btnApply).performClick();
        // The picker's result is handed to the fragment directly, with the fragment's own request
        // code.
        locator.onActivityResult(locator.RESULT_UNITFILTER, android.app.Activity.RESULT_OK, shadowOf(units).getResultIntent());
        waitUntil(() -> locator.googleMap.getMarkers().size() == 2);
        assertTrue(marker(locator.googleMap, "102") != null && marker(locator.googleMap, "105") != null);

        // With the in-memory preference cleared, the filter surviving the restart shows it is read
        // back from saved preferences.
        general.Registry.GetInstance().SetAttribute("unitsPreference", "");
        UnitsLocator restarted = unitsLocator(restart());
        waitUntil(() -> restarted.googleMap.getMarkers().size() == 2);
        assertTrue(marker(restarted.googleMap, "102") != null && marker(restarted.googleMap, "105") != null);

        // After log-out the next user sees all of their own units.
        StartTest.selectDrawerItem((MainActivity) restarted.getActivity(), "LO");
        UnitsLocator other = unitsLocator(start(MainActivity.class, nextStarted(login("other", "other123"))));
        waitUntil(() -> other.googleMap.getMarkers().size() == 1);
        assertTrue(marker(other.googleMap, "201") != null);
    }

    @Test
    public void streetViewOpensAtTheSelectedUnit()
    {
        MainActivity main = loginAsDemo();
        UnitsLocator locator = unitsLocator(main);
        locator.googleMap.performMarkerClick(marker(locator.googleMap, "102"));
        locator.getView().findViewById(R.id.btnStreetView).performClick();
        StreetViewMap street = start(StreetViewMap.class, shadowOf(main).getNextStartedActivityForResult().intent);
        // A one-element array holds the panorama position because the lambda cannot assign a local
        // variable.
        LatLng[] position = new LatLng[1];
        ((StreetViewPanoramaFragment) street.getFragmentManager().findFragmentById(R.id.streetviewpanorama))
                .getStreetViewPanoramaAsync(panorama -> position[0] = panorama.getPosition());
        waitUntil(() -> position[0] != null);
        // The panorama opens at marker 102's position, the unit clicked before street view.
        assertEquals(marker(locator.googleMap, "102").getPosition(), position[0]);
    }

    @Test
    public void unitStatusListsUnitsAndOpensActiveOnesOnTheMap()
    {
        MainActivity main = loginAsDemo();
        StartTest.selectDrawerItem(main, "US");
        UnitStatus status = (UnitStatus) main.getSupportFragmentManager().findFragmentById(R.id.container);
        waitUntil(() -> status.adapter.getCount() == 5);
        ListView list = status.getView().findViewById(R.id.listview);
        String row = texts(list.getAdapter().getView(0, null, list));
        tracking.solutions.tsofleetbase.entities.Units first = (tracking.solutions.tsofleetbase.entities.Units) status.adapter.getItem(0);
        assertTrue(row, row.contains(first.ShortName) && row.contains(first.EventDate) && row.contains(first.Address));

        ArrayList<String> opened = new ArrayList<>();
        // Each of the five rows is clicked; rows whose unit can be mapped start a map carrying the
        // unit first in its "data" list, and the others start nothing and are skipped.
        for (int i = 0; i < 5; i++)
        {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null)
                opened.add(((tracking.solutions.tsofleetbase.entities.Units) ((ArrayList<?>) next.getSerializableExtra("data")).get(0)).ID);
            // Only the first row's map is opened, to check that its single marker's info window
            // names the unit.
            if (i == 0)
            {
                GenericMap map = start(GenericMap.class, next);
                waitUntil(() -> map.googleMaps != null && map.googleMaps.getMarkers().size() == 1);
                map.googleMaps.performMarkerClick(map.googleMaps.getMarkers().get(0));
                assertTrue(texts(map.googleMaps.getInfoWindowView()).contains(first.ShortName));
            }
        }
        // Units 101, 102 and 105 open maps, in list order.
        assertEquals("[101, 102, 105]", opened.toString());
    }
}
