/*
 * Builds a navigation drawer list from the function codes in a string-array resource and reports
 * each selection to the hosting activity as a JSON item holding a title, an icon Drawable and a
 * key. onAttach stores the activity as the callback target. onCreate reads the "learned drawer"
 * preference and, on a fresh start, reports the units locator item at once. onCreateView fills the
 * list and reselects a restored position. The host must call setUp with its DrawerLayout before
 * configuration changes or option taps reach the toggle. mCurrentSelectedPosition is shared by
 * selectItem, onSaveInstanceState and the restore path.
 */
package tracking.solutions.tsofleetbase;

import adapters.JSONAdapter;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.legacy.app.ActionBarDrawerToggle;

import general.ActivityBase;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Bundle key for mCurrentSelectedPosition, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Default SharedPreferences key, set true the first time the drawer opens; once true, setUp no
     * longer opens the drawer by itself.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Host activity cast in onAttach and cleared in onDetach; selectItem skips the callback while
     * it is null.
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Created only in setUp; onConfigurationChanged and onOptionsItemSelected call it without a
     * null check, so setUp must run first.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    /**
     * Drawer view found by id in setUp and passed to every DrawerLayout open, close and
     * isDrawerOpen call.
     */
    private View mFragmentContainerView;

    /**
     * Row index into the adapter's list, so it depends on the order and filtering of the functions
     * array.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * True only when onCreate received a saved bundle; it skips the first selection in onCreate
     * and the auto-open in setUp, and makes onCreateView reselect the restored row.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    /**
     * Filled in onCreateView; the item click listener looks items up by their row position.
     */
    JSONAdapter adapter;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Read in the flag indicating whether or not the user has demonstrated awareness of the
            // drawer.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Defaults to false when the key was never written, so on a first run setUp opens the
            // drawer.
            mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

            if (savedInstanceState != null) {
                // getInt yields 0 if the key is absent from the bundle.
                mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
                mFromSavedInstanceState = true;
            }
            // Built the same way as the "UL" entry in onCreateView, because the list does not
            // exist yet at this point.
            JSONObject item = new JSONObject();
            item.put("title", getString(R.string.units_locator));
            item.put("icon", ResourcesCompat.getDrawable(getResources(), R.drawable.units_locator, null));
            item.put("key", "UL");
            // This runs before onCreateView and setUp, so the list and drawer are still null and
            // only the callback sees the item. onAttach has already run, so mCallbacks is set. A
            // restored position is selected by onCreateView, once its item is in the list.
            if (!mFromSavedInstanceState)
                selectItem(mCurrentSelectedPosition, item);
        }catch (Exception ex){
            // Errors are only printed, so the fragment goes on with whatever fields were set
            // before the failure.
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // attachToRoot is false because the list is returned as the fragment's root view and
            // the framework attaches it.
            mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
            // Starts with an empty array; SetData supplies the items once the loop below has built
            // them.
            adapter = new JSONAdapter(getActivity(), R.layout.item_menu_list, new JSONArray()) {
                @Override
                protected void LoadItemView(View view, final JSONObject item, int position) {
                    try {
                        TextView txtTitleMenu = view.findViewById(R.id.txtTitleMenu);
                        ImageView imgMenu = view.findViewById(R.id.imgMenu);
                        txtTitleMenu.setText(item.getString("title"));
                        if (item.has("icon")) {
                            // The icon is stored as a Drawable object inside the JSONObject, not
                            // as a JSON value, so it is read back with get and a cast.
                            Drawable icon = (Drawable) item.get("icon");
                            imgMenu.setImageDrawable(icon);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                protected boolean ContainsString(JSONObject item, CharSequence constraint) {
                    // Returns true for every item and every constraint.
                    return true;
                }
            };
            mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // No header views are added, so the click position maps directly to the
                    // adapter index.
                    JSONObject item = adapter.getItem(position);
                    selectItem(position, item);
                }
            });
            mDrawerListView.setAdapter(adapter);
            // The array order sets the row order, and codes with no branch below are skipped, so
            // positions count only known codes; for example {"HL", "XX", "LO"} gives HL at 0 and
            // LO at 1.
            String[] codes = getResources().getStringArray(R.array.functions);
            JSONArray jsonArray = new JSONArray();
            for (String code : codes) {
                // Each branch builds a title from a string resource, an icon Drawable and a key
                // equal to the code itself.
                if (code.equals("UL")) {
                    JSONObject item = new JSONObject();
                    item.put("title", getString(R.string.units_locator));
                    item.put("icon", ResourcesCompat.getDrawable(getResources(), R.drawable.units_locator, null));
                    item.put("key", "UL");
                    jsonArray.put(item);
                } else if(code.equals("HL")) {
                    JSONObject item = new JSONObject();
                    item.put("title", getString(R.string.historical_location));
                    item.put("icon", ResourcesCompat.getDrawable(getResources(), R.drawable.historialocations, null));
                    item.put("key", "HL");
                    jsonArray.put(item);
                }  else if(code.equals("SN")) {
                    JSONObject item = new JSONObject();
                    item.put("title", getString(R.string.sensors));
                    item.put("icon", ResourcesCompat.getDrawable(getResources(), R.drawable.sensors, null));
                    item.put("key", "SN");
                    jsonArray.put(item);
                }  else if(code.equals("MD")) {
                    JSONObject item = new JSONObject();
                    item.put("title", getString(R.string.mobility_director));
                    item.put("icon", ResourcesCompat.getDrawable(getResources(), R.drawable.garminmessages, null));
                    item.put("key", "MD");
                    jsonArray.put(item);
                }   else if(code.equals("WO")) {
                    JSONObject item = new JSONObject();
                    item.put("title", getString(R.string.work_orders));
                    item.put("icon", ResourcesCompat.getDrawable(getResources(), R.drawable.workordersmap, null));
                    item.put("key", "WO");
                    jsonArray.put(item);
                }   else if(code.equals("RC")) {
                    JSONObject item = new JSONObject();
                    item.put("title", getString(R.string.remote_control));
                    item.put("icon", ResourcesCompat.getDrawable(getResources(), R.drawable.remotecontrol, null));
                    item.put("key", "RC");
                    jsonArray.put(item);
                }   else if(code.equals("TN")) {
                    JSONObject item = new JSONObject();
                    item.put("title", getString(R.string.share_position));
                    item.put("icon", ResourcesCompat.getDrawable(getResources(), R.drawable.trackingnumber, null));
                    item.put("key", "TN");
                    jsonArray.put(item);
                }   else if(code.equals("UG")) {
                    JSONObject item = new JSONObject();
                    item.put("title", getString(R.string.unit_lock));
                    item.put("icon", ResourcesCompat.getDrawable(getResources(), R.drawable.geofences, null));
                    item.put("key", "UG");
                    jsonArray.put(item);
                }   else if(code.equals("US")) {
                    JSONObject item = new JSONObject();
                    item.put("title", getString(R.string.unit_status));
                    // The unit status entry reuses the units locator icon.
                    item.put("icon", ResourcesCompat.getDrawable(getResources(), R.drawable.units_locator, null));
                    item.put("key", "US");
                    jsonArray.put(item);
                }   else if(code.equals("MA")) {
                    JSONObject item = new JSONObject();
                    item.put("title", getString(R.string.maintenance));
                    item.put("icon", ResourcesCompat.getDrawable(getResources(), R.drawable.support, null));
                    item.put("key", "MA");
                    jsonArray.put(item);
                }   else if(code.equals("FC")) {
                    JSONObject item = new JSONObject();
                    item.put("title", getString(R.string.find_closest));
                    item.put("icon", ResourcesCompat.getDrawable(getResources(), R.drawable.find, null));
                    item.put("key", "FC");
                    jsonArray.put(item);
                }   else if(code.equals("LO")) {
                    JSONObject item = new JSONObject();
                    item.put("title", getString(R.string.logout));
                    item.put("icon", ResourcesCompat.getDrawable(getResources(), R.drawable.logout, null));
                    item.put("key", "LO");
                    jsonArray.put(item);
                }   else if(code.equals("AB")) {
                    JSONObject item = new JSONObject();
                    item.put("title", getString(R.string.about));
                    item.put("icon", ResourcesCompat.getDrawable(getResources(), R.drawable.about, null));
                    item.put("key", "AB");
                    jsonArray.put(item);
                }
            }
            // The data is set once, after the loop, so the list shows all rows together.
            adapter.SetData(jsonArray);
            // Done only after SetData, because the restored position must already exist in the
            // adapter.
            if (mFromSavedInstanceState)
                selectItem(mCurrentSelectedPosition, adapter.getItem(mCurrentSelectedPosition));
        } catch (Exception e) {
            // On failure the list is still returned, and it may be null if inflation itself
            // failed.
            e.printStackTrace();
        }
        return mDrawerListView;
    }

    /**
     * Besides reporting state, each call hides the soft keyboard, including calls from
     * onCreateOptionsMenu; it returns false until setUp has set mDrawerLayout.
     */
    public boolean isDrawerOpen() {
        //hide keyboard
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Looks fragmentId up in the activity's views, so it must be called after the activity layout
     * is set.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The two zeros are the open and close content description resources, so none are given.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.menu_img, 0, 0) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can still arrive after the fragment is detached, when getActivity
                // would return null.
                if (!isAdded()) {
                    return;
                }


                // Rebuilding the options menu makes onCreateOptionsMenu check the drawer state
                // again.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Set only on the first open; apply writes the preference in the background.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // Opens the drawer only on a fresh start for a user who has never opened it.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // syncState is posted so it runs after the DrawerLayout has restored its open or closed
        // state, keeping the indicator in step.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Each step is guarded so it can run from onCreate before setUp or onCreateView; there both
     * views are null and only the callback fires.
     */
    private void selectItem(int position, JSONObject item) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(item);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at attach time, with a clearer
            // message.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops selectItem from calling into an activity that is no longer attached.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, which also sets mFromSavedInstanceState.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the toggle indicator in step with the new configuration; it needs setUp to have
        // run.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When the drawer is open the title is reset to the app name; isDrawerOpen also hides the
        // keyboard here.
        if (mDrawerLayout != null && isDrawerOpen()) {
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button tap by opening or closing the drawer and reports that
        // it consumed the event.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs the host to be an ActivityBase, or the cast throws.
     */
    private void showGlobalContextActionBar() {
        ((ActivityBase) getActivity()).SetTitle(getString(R.string.app_name), R.drawable.ic_drawer, false, true);
    }

    /**
     * Needs the host to be an ActivityBase, or the cast throws.
     */
    private ActionBar getActionBar() {
        return ((ActivityBase) getActivity()).getActionBar();
    }

    /**
     * Implemented by the host activity; it receives the JSON item with title, icon and key for the
     * chosen row.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(JSONObject item);
    }

}
