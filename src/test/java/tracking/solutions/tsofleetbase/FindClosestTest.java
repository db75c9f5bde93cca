/*
 * Robolectric tests drive the find-closest map screen against the test server. findClosestMap
 * opens the screen from the drawer and waits for its map. tap simulates a map click and waits for
 * the progress dialog to close. tapAndCheck then opens every resulting marker's info window and
 * compares it with the marker title and with the haversine distance from miles. The tests expect
 * the unit nearest the tap first among eight markers, and expect a request carrying a replaced
 * token to clear the markers and show the server's text.
 */
package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import general.Registry;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Find closest: the units and landmarks closest to a tapped point. */
@RunWith(RobolectricTestRunner.class)
public class FindClosestTest extends ServerTestBase
{
    static FindClosestMap findClosestMap(MainActivity main)
    {
        StartTest.selectDrawerItem(main, "FC");
        // The cast fails if the drawer item put a different fragment into the container.
        FindClosestMap screen = (FindClosestMap) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The map arrives after the fragment does; tapping before that would dereference a null
        // map.
        waitUntil(() -> screen.googleMap != null);
        return screen;
    }

    /** Taps the point and waits for the answer. */
    static GoogleMap tap(FindClosestMap screen, LatLng point)
    {
        screen.googleMap.performMapClick(point);
        // The dialog closing marks the end of the request, so markers read earlier could be from
        // the previous answer.
        waitUntil(() -> !screen.progressDialog.isShowing());
        return screen.googleMap;
    }

    /** Great-circle distance in miles (the demo user's unit). */
    static double miles(LatLng a, LatLng b)
    {
        double dLat = Math.toRadians(b.latitude - a.latitude), dLon = Math.toRadians(b.longitude - a.longitude);
        // Haversine term sin²(dLat/2) + cos φa·cos φb·sin²(dLon/2); for one degree of latitude
        // alone it is about 7.6e-5.
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        // Earth radius 6371 km times the central angle gives kilometres, divided by 1.609344 km
        // per mile; one degree of latitude gives about 111.19 km, about 69.09 mi.
        return 6371.0 * 2 * Math.asin(Math.sqrt(h)) / 1.609344;
    }

    /** Taps the point; checks every marker's window (name, address, distance from the point) and the order; returns the names. */
    static String tapAndCheck(FindClosestMap screen, LatLng point)
    {
        GoogleMap map = tap(screen, point);
        List<Marker> markers = map.getMarkers();
        StringBuilder names = new StringBuilder();
        // Starts below any distance so the first marker always passes the order check.
        double last = -1;
        for (Marker m : markers)
        {
            map.performMarkerClick(m);
            // The window's lines are name, address and distance, in that order.
            String[] window = texts(map.getInfoWindowView()).split("\n");
            // The title holds name=address; a title with no '=' makes index 1 throw.
            String[] title = m.getTitle().split("=");
            assertEquals(title[0], window[0]);
            assertEquals(title[1], window[1]);
            assertTrue(window[2], window[2].endsWith(" mi"));
            double shown = Double.parseDouble(window[2].replace(" mi", ""));
            double expected = miles(point, m.getPosition());
            // The tolerance of 0.006 mi absorbs rounding of the displayed figure.
            assertEquals(window[0], expected, shown, 0.006);
            // Distances must never decrease from one marker to the next; equal distances pass.
            assertTrue(names + window[0], expected >= last);
            last = expected;
            names.append(window[0]).append(',');
        }
        return names.toString();
    }

    @Test
    public void tappedPointShowsTheClosestUnitsAndLandmarksNearestFirst()
    {
        FindClosestMap screen = findClosestMap(loginAsDemo());
        GoogleMap map = screen.googleMap;
        // Near Truck 01 (2653 Brickell Ave), Truck 02 a little further north.
        String near01 = tapAndCheck(screen, new LatLng(25.7585, -80.1880));
        assertTrue(near01, near01.startsWith("Truck 01,"));
        assertEquals(8, map.getMarkers().size());
        // Marker 0 is the nearest, so after the check above it is Truck 01 and its window holds
        // that unit's address.
        map.performMarkerClick(map.getMarkers().get(0));
        assertTrue(texts(map.getInfoWindowView()).contains("2653 Brickell Ave, Miami FL"));

        String near02 = tapAndCheck(screen, new LatLng(25.7675, -80.1912));
        assertTrue(near02, near02.startsWith("Truck 02,"));
        assertEquals(8, map.getMarkers().size());
    }

    @Test
    public void refusedRequestShowsTheServersMessage()
    {
        FindClosestMap screen = findClosestMap(loginAsDemo());
        assertEquals(8, tap(screen, new LatLng(25.7585, -80.1880)).getMarkers().size());
        // Swapping the stored token makes the next request carry an invalid one, so the server
        // refuses it.
        Registry.GetInstance().SetAttribute("Token", "expired");
        // The refusal removes the eight markers of the previous answer.
        assertEquals(0, tap(screen, new LatLng(25.7585, -80.1880)).getMarkers().size());
        assertEquals("Invalid token", toastText());
    }
}
