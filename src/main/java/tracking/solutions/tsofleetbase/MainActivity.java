package tracking.solutions.tsofleetbase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import org.json.JSONObject;

/**
 * Main screen: hosts the navigation drawer and shows the screen of each drawer key in the
 * container.
 */
public class MainActivity extends ActivityBase implements NavigationDrawerFragment.NavigationDrawerCallbacks
{
    NavigationDrawerFragment navigationDrawer;
    String title = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            setContentView(R.layout.activity_main);
            ToolbarColor(R.color.blue_tso);

            navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            navigationDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(JSONObject item)
    {
        try
        {
            Fragment fragment = null;
            switch (item.getString("key"))
            {
                case "UL":
                    fragment = new UnitsLocator();
                    break;
                case "HL":
                    fragment = new HistoricalLocationFilter();
                    break;
                case "SN":
                    fragment = new SensorList();
                    break;
                case "MD":
                    fragment = new MobilityDirector();
                    break;
                case "WO":
                    fragment = new WorkOrdersList();
                    break;
                case "RC":
                    fragment = new RemoteControl();
                    break;
                case "TN":
                    fragment = new SharePosition();
                    break;
                case "UG":
                    fragment = new UnitsLock();
                    break;
                case "US":
                    fragment = new UnitStatus();
                    break;
                case "MA":
                    fragment = new MaintenanceList();
                    break;
                case "FC":
                    fragment = new FindClosestMap();
                    break;
                case "AB":
                    fragment = new About();
                    break;
                case "LO":
                    Logout();
                    return;
            }

            title = item.getString("title");
            SetTitle(title, R.drawable.ic_drawer, false, true);
            if (fragment != null)
            {
                // Committed now, run once the container exists: the drawer selects its first
                // item while this activity is still inflating its layout.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onNavigationDrawerItemSelected");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The drawer shows the app's name while it is open; closed, the screen's title comes back.
        if (navigationDrawer != null && !navigationDrawer.isDrawerOpen())
            SetTitle(title, R.drawable.ic_drawer, false, true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Forgets the stored login, so that the next start opens Login, and the unit choices, so
     * that the next user starts from none, and returns to Login.
     */
    private void Logout()
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
        editor.remove("LoggedIn");
        editor.remove("Login");
        editor.remove("Pwd");
        editor.remove("Token");
        editor.remove("unitPreference");
        editor.remove("unitsPreference");
        editor.apply();
        Registry.GetInstance().SetAttribute("unitPreference", null);
        Registry.GetInstance().SetAttribute("unitsPreference", null);

        Intent loginIntent = new Intent(this, Login.class);
        loginIntent.setFlags(loginIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(loginIntent);
        finish();
    }
}
