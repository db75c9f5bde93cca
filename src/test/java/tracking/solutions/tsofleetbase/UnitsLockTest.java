/*
 * Tests the unit lock screens against the server's unitLocks and positions data: the UnitsLock
 * list, the UnitsLockMap for one lock, and the AddUnitsLock form. The static helpers open the list
 * from the drawer and wait for an expected row count with the progress dialog gone. They also
 * choose the first options item after checking its title, and wait for a map showing its one
 * marker. A child screen's result is delivered by hand with receiveResult and the intent that
 * started the child, so the list or form reacts as if the child had returned. Expected positions
 * come from the server's store through latest.
 */
package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.UnitLockStatus;

/** J7: the locked units, their map, locking and unlocking. */
@RunWith(RobolectricTestRunner.class)
public class UnitsLockTest extends ServerTestBase
{
    /** The list screen once its first load has shown the given number of locks. */
    static UnitsLock unitsLock(MainActivity main, int count)
    {
        UnitsLock lock = (UnitsLock) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Waiting on both the count and the hidden progress dialog stops a test reading rows while
        // a load is still running; a count of 0 is used once the last lock is gone.
        waitUntil(() -> lock.adapter.getCount() == count && !lock.progressDialog.isShowing());
        return lock;
    }

    static UnitsLock openUnitsLock(MainActivity main, int count)
    {
        StartTest.selectDrawerItem(main, "UG");
        return unitsLock(main, count);
    }

    static View row(UnitsLock lock, int position)
    {
        ListView list = lock.getView().findViewById(R.id.listview);
        // Builds a fresh view for the position from the adapter, so it does not depend on what the
        // list has laid out on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static void menu(Activity activity, int title)
    {
        // Only item 0 is ever chosen, and the check fails first if its title is not the expected
        // action. copyTitle from MaintenanceTest supplies the menu item that is passed on.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(activity.getString(title), menu.getItem(0).getTitle());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, MaintenanceTest.copyTitle(activity, menu.getItem(0), title));
    }

    static void lock(AddUnitsLock add, String email)
    {
        ((EditText) add.findViewById(R.id.txtEmail)).setText(email);
        // On the form, the lock action is the first options item.
        menu(add, R.string.lock);
    }

    static GoogleMap map(UnitsLockMap map)
    {
        // Every map in these tests shows a single unit, so one marker means it has loaded.
        waitUntil(() -> map.googleMaps != null && map.googleMaps.getMarkers().size() == 1);
        return map.googleMaps;
    }

    JSONArray locks() throws Exception
    {
        return server.store().getJSONArray("unitLocks");
    }

    /** The unit's latest position in the server's store. */
    LatLng latest(String unitId) throws Exception
    {
        JSONArray positions = server.store().getJSONArray("positions");
        JSONObject last = null;
        for (int i = 0; i < positions.length(); i++)
        {
            JSONObject p = positions.getJSONObject(i);
            // Same rule as in UnitsLocatorTest: the row whose "t" sorts last wins. The unit must
            // have at least one position for the return line to work.
            if (p.getString("unitId").equals(unitId) && (last == null || last.getString("t").compareTo(p.getString("t")) < 0))
                last = p;
        }
        return new LatLng(last.getDouble("lat"), last.getDouble("lon"));
    }

    @Test
    public void listShowsTheSeededLockAndARowOpensItsMap() throws Exception
    {
        MainActivity main = loginAsDemo();
        UnitsLock lock = openUnitsLock(main, 1);
        View row = row(lock, 0);
        // The expected date is the lock's createdOn from the store, formatted as day, short month,
        // year and 24-hour time, the way the row shows it.
        String created = LocalDateTime.parse(locks().getJSONObject(0).getString("createdOn")).toString("d MMM yyyy HH:mm");
        // The row's first three text lines are the unit name, the creation time and the email in
        // brackets.
        assertEquals(Arrays.asList("Truck 02", created, "(ops@example.com)"), Arrays.asList(texts(row).split("\n")).subList(0, 3));
        // The truck has since driven out of its circle.
        TextView state = row.findViewById(R.id.txtSubItemList);
        // The sub-item starts with the outside label and " - " and is coloured red.
        assertTrue(state.getText().toString().startsWith(main.getString(R.string.geofence_outside) + " - "));
        assertEquals(main.getColor(R.color.red), state.getCurrentTextColor());

        ListView list = lock.getView().findViewById(R.id.listview);
        list.performItemClick(row, 0, 0);
        UnitsLockMap screen = start(UnitsLockMap.class, nextStarted(main));
        GoogleMap map = map(screen);
        LatLng unit = latest("102");
        // The seeded circle centre; the polyline runs from it to the unit's latest position.
        LatLng centre = new LatLng(25.77, -80.2);
        assertEquals(unit, map.getMarkers().get(0).getPosition());
        Circle circle = map.getCircles().get(0);
        assertEquals(centre, circle.getCenter());
        assertEquals(112.6, circle.getRadius(), 0);
        assertEquals(Arrays.asList(centre, unit), map.getPolylines().get(0).getPoints());
        // GenericMap's page bar (its onClick handlers are not on this screen) is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.bottomBar).getVisibility());

        // Clicking the info window opens ListResults with the lock's status as unitInfo.
        map.performInfoWindowClick(map.getMarkers().get(0));
        Intent details = nextStarted(screen);
        assertEquals(ListResults.class.getName(), details.getComponent().getClassName());
        assertEquals("102", ((UnitLockStatus) details.getSerializableExtra("unitInfo")).ID);
    }

    @Test
    public void lockingAnUnlockedUnitOpensItsMapAndTheListShowsIt() throws Exception
    {
        MainActivity main = loginAsDemo();
        UnitsLock list = openUnitsLock(main, 1);
        menu(main, R.string.add);
        Intent addRequest = nextStarted(main);
        AddUnitsLock add = start(AddUnitsLock.class, addRequest);
        pickUnit(add, "Truck 01");
        lock(add, "fleet@example.com");

        // Locking starts the map for the new lock, whose geofence centre is the unit's latest
        // position; the store now holds two locks.
        UnitLockStatus locked = (UnitLockStatus) nextStarted(add).getSerializableExtra("unitLockInfo");
        assertEquals("101", locked.ID);
        assertEquals(latest("101"), new LatLng(locked.GeofenceLatitude, locked.GeofenceLongitude));
        assertEquals(2, locks().length());

        // Home closes the form, and its result is then delivered to MainActivity under the
        // original request so the list reloads with two rows.
        add.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        shadowOf(main).receiveResult(addRequest, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        unitsLock(main, 2);
        String rows = texts(row(list, 0)) + texts(row(list, 1));
        // The new lock's row shows the inside label after the bracketed email, since its circle is
        // centred on the unit.
        assertTrue(rows, rows.contains("Truck 01\n") && rows.contains("(fleet@example.com)\n" + main.getString(R.string.geofence_inside) + " - "));
    }

    @Test
    public void pickingALockedUnitOpensItsMapAndAfterAnUnlockItCanBeLockedAgain() throws Exception
    {
        MainActivity main = loginAsDemo();
        openUnitsLock(main, 1);
        menu(main, R.string.add);
        AddUnitsLock add = start(AddUnitsLock.class, nextStarted(main));
        // Truck 02 already has a lock, so picking it starts that lock's map at once, before any
        // lock action.
        pickUnit(add, "Truck 02");
        Intent mapRequest = nextStarted(add);
        UnitsLockMap screen = start(UnitsLockMap.class, mapRequest);
        map(screen);
        menu(screen, R.string.unlock);
        // The map only finishes once the unlock has been answered, so the test waits for it.
        waitUntil(screen::isFinishing);

        // The unlock returns OK: the form is reset and the unit is no longer taken for locked.
        shadowOf(add).receiveResult(mapRequest, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // An OK result resets the unit button to its prompt.
        assertEquals(add.getString(R.string.select_a_unit), ((TextView) add.findViewById(R.id.btnUnitInfo)).getText().toString());
        pickUnit(add, "Truck 02");
        // After the reset, picking Truck 02 no longer opens a map, so it can be locked again.
        assertNull(shadowOf(add).getNextStartedActivity());
        lock(add, "ops@example.com");
        assertEquals("102", ((UnitLockStatus) nextStarted(add).getSerializableExtra("unitLockInfo")).ID);
        assertEquals(latest("102").latitude, locks().getJSONObject(0).getDouble("lat"), 0);
    }

    @Test
    public void lockNeedsAUnitAndAValidEmailAndShowsTheServersRefusal() throws Exception
    {
        MainActivity main = loginAsDemo();
        openUnitsLock(main, 1);
        menu(main, R.string.add);
        AddUnitsLock add = start(AddUnitsLock.class, nextStarted(main));
        lock(add, "fleet@example.com");
        // Without a chosen unit the form only shows the select_a_unit prompt.
        assertEquals(add.getString(R.string.select_a_unit), toastText());

        pickUnit(add, "Truck 01");
        lock(add, "fleet.example.com");
        assertEquals(add.getString(R.string.email_invalid), toastText());
        // Idling runs any pending work, so a map started by mistake would be recorded before the
        // check; the store still holds only the seeded lock.
        shadowOf(main.getMainLooper()).idle();
        assertNull(shadowOf(add).getNextStartedActivity());
        assertEquals(1, locks().length());

        // Locked elsewhere since this screen opened: the server's own message, and no map.
        assertTrue(new OperationLogic().setUnitlock("tok-demo", "101", "other@example.com"));
        lock(add, "fleet@example.com");
        waitForToast("The unit is already locked.");
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void unlockOnTheMapClosesItAndTheUnitLeavesTheList() throws Exception
    {
        // Reached here from the Units locator's Unit lock button.
        MainActivity main = loginAsDemo();
        UnitsLocator locator = UnitsLocatorTest.unitsLocator(main);
        // The locator's lock button switches the container to the UnitsLock list.
        locator.getView().findViewById(R.id.btnUnitLock).performClick();
        shadowOf(main.getMainLooper()).idle();
        UnitsLock lock = unitsLock(main, 1);

        ListView list = lock.getView().findViewById(R.id.listview);
        list.performItemClick(row(lock, 0), 0, 0);
        Intent mapRequest = nextStarted(main);
        UnitsLockMap screen = start(UnitsLockMap.class, mapRequest);
        map(screen);
        menu(screen, R.string.unlock);
        waitForToast(screen.getString(R.string.unit_unlock));
        assertTrue(screen.isFinishing());
        // The map finishes with RESULT_OK after the unlock, and the store is left with no locks.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(0, locks().length());

        shadowOf(main).receiveResult(mapRequest, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // Delivering OK to MainActivity reloads the list; with nothing left, the empty view is
        // shown.
        unitsLock(main, 0);
        assertEquals(View.VISIBLE, lock.getView().findViewById(R.id.emptyElement).getVisibility());
    }
}
