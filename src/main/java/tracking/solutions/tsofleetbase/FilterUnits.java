/*
 * Lets the user choose one or several units from the "Units" list held in the Registry, with a
 * text box that filters the rows. The "Type" extra picks the mode. The single modes store the
 * tapped unit's ID as "unitPreference" and return the Units object. Multiple mode collects IDs
 * into the comma-separated result string and saves it as "unitsPreference" when apply is pressed.
 * Row check marks come from the Selected flags on the shared Units objects and from result, and
 * clicks and menu actions change both. Back and home return RESULT_CANCELED without saving.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.util.ArrayList;
import java.util.Arrays;

import tracking.solutions.tsofleetbase.entities.Units;

public class FilterUnits extends ActivityBase {

    /**
     * The numbers are what callers pass in the "Type" extra; fromInteger maps them back.
     */
    public enum enumFilterUnitsType {
        SINGLE(0),
        MULTIPLE(1),
        SINGLE_ALL(2);

        public int Value = 0;
        enumFilterUnitsType(int i) {
            Value = i;
        }

        /**
         * Runs a linear search over the constants, and any unknown number falls back to SINGLE; 1
         * gives MULTIPLE, and 7 gives SINGLE.
         */
        public static enumFilterUnitsType fromInteger(int value) {
            enumFilterUnitsType[] values = enumFilterUnitsType.values();
            for(int i=0; i<values.length; i++){
                if(values[i].Value == value)
                    return values[i];
            }
            return SINGLE;
        }
    }

    EditText txtFilter;
    ImageView btnClearFilter;
    ListView listView;
    GenericAdapter adapter;
    /**
     * Holds the IDs chosen in multiple mode, each followed by a comma, e.g. "12,40,". Java's split
     * drops the trailing empty piece, so splitting that on "," gives ["12","40"].
     */
    String result = "";
    /**
     * Set once in onCreate and read by the row renderer, the click handler and both menu methods.
     */
    enumFilterUnitsType type;
    LinearLayout lyBarBottom;
    TextView btnApply;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            if(Registry.GetInstance().coreAppInfo.GetApplicationID() == 69) {
                finish();
            }

           // Stays SINGLE when there are no extras or no "Type" key.
           type = enumFilterUnitsType.SINGLE;
            Bundle bd = getIntent().getExtras();
            if(bd != null) {

                if(bd.containsKey("Type"))
                    type = enumFilterUnitsType.fromInteger(bd.getInt("Type"));
            }

            setContentView(R.layout.fragment_filter_units);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            SetTitle(getString(R.string.filter_units), R.drawable.icon_cancel_48_white, false, true);
            ToolbarColor(R.color.blue_tso);

            // Starts from the saved multiple selection, so earlier choices render as checked and
            // new toggles add to them.
            result = Registry.GetInstance().GetAttributeAsString("unitsPreference");

            LoadControls();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void LoadControls(){
        try {

            txtFilter = (EditText) findViewById(R.id.txtFilter);
            btnClearFilter = (ImageView) findViewById(R.id.btnClearFilter);
            lyBarBottom = (LinearLayout) findViewById(R.id.lyBarBottom);
            btnApply = (TextView) findViewById(R.id.btnApply);


            // Each keystroke re-filters through the adapter. The adapter field is assigned later
            // in LoadControls, which works because typing can only happen after setup. The clear
            // icon shows only while there is text.
            txtFilter.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    adapter.getFilter().filter(s);
                    if (s.length() > 0)
                        btnClearFilter.setVisibility(View.VISIBLE);
                    else
                        btnClearFilter.setVisibility(View.GONE);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            btnClearFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Setting empty text fires onTextChanged, which clears the filter and hides
                    // this icon.
                    txtFilter.setText("");
                }
            });

            btnApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Writes result to SharedPreferences so it outlasts the process, and to
                        // the Registry so it is visible at once.
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("unitsPreference", result);
                        editor.apply();
                        Registry.GetInstance().SetAttribute("unitsPreference", result);

                        String[] val = result.split(",");
                        // With exactly one ID, e.g. "40," splitting to ["40"], that ID also
                        // becomes "unitPreference".
                        if(val.length == 1){
                            editor.putString("unitPreference", val[0]);
                            editor.apply();
                            Registry.GetInstance().SetAttribute("unitPreference", val[0]);
                        }

                        // The intent carries no extra; the selection exists only in the stored
                        // preferences and the Registry.
                        Intent i = new Intent();
                        setResult(RESULT_OK, i);
                        finish();
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });

            adapter = new GenericAdapter(this, R.layout.item_simple_list, new ArrayList<Object>(), 0) {

                @Override
                protected void LoadItemView(View v, Object o, int position) {

                    try {
                        // Re-split on every row render, so it reflects toggles made since the last
                        // draw.
                        String[] val = result.split(",");

                        Units m = (Units) o;

                        TextView txtItemList = (TextView) v.findViewById(R.id.txtItemList);
                        txtItemList.setText(m.ShortName);

                        if(type == enumFilterUnitsType.MULTIPLE){
                            ImageView imgListview = (ImageView) v.findViewById(R.id.imgListview);
                            // A row is checked if its flag is set or its ID is in result. The flag
                            // is then set so that a later tap removes the ID instead of appending
                            // it a second time.
                            if(m.Selected || Arrays.asList(val).contains(m.ID)) {
                                imgListview.setVisibility(View.VISIBLE);
                                m.Selected = true;
                            }
                            else {
                                imgListview.setVisibility(View.INVISIBLE);
                            }
                        }

                        adapter.notifyDataSetChanged();
                    }
                    catch (Exception ex){
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadItemView");
                    }
                }

                @Override
                protected boolean ContainsString(Object item, CharSequence constraint) {
                    super.ContainsString(item, constraint);

                    // The adapter hands the typed text in lower case, so matching ignores case.
                    return item.toString().toLowerCase().contains(constraint.toString());
                }
            };
            listView = (ListView) findViewById(R.id.listview);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    try {
                        Units m = (Units) adapter.getItem(position);

                        // Vehículos dormidos o suspendidos: no se seleccionan
                        if (m.Sleep || m.Suspended) {
                        }
                        else if(type == enumFilterUnitsType.SINGLE || type == enumFilterUnitsType.SINGLE_ALL) {

                            // The single modes save the tapped ID at once, in SharedPreferences
                            // and the Registry; for the SINGLE_ALL "All" row that ID is "-1".
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("unitPreference", m.ID);
                            editor.apply();
                            Registry.GetInstance().SetAttribute("unitPreference", m.ID);

                            Intent i = new Intent();
                            // Passing the Units object as an extra compiles only because Units is
                            // Serializable or Parcelable.
                            i.putExtra("result", m);
                            setResult(RESULT_OK, i);
                            finish();
                        }
                        else if(type == enumFilterUnitsType.MULTIPLE){
                            // Selecting appends "ID,", and deselecting rebuilds result without
                            // that ID. For example, "12,40," with 12 deselected splits to
                            // ["12","40"] and becomes "40,".
                            if(!m.Selected){
                                m.Selected = true;
                                result += m.ID + ",";
                            }
                            else {
                                m.Selected = false;
                                String[] val = FilterUnits.this.result.split(",");
                                FilterUnits.this.result = "";
                                for(String u : val){
                                    if(!u.equals(m.ID))
                                        FilterUnits.this.result += u + ",";
                                }
                            }
                        }

                        // Redraws so the check marks follow the changed flags.
                        adapter.notifyDataSetChanged();
                    }
                    catch (Exception ex) {
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "onItemClick");
                    }
                }
            });

            // The clone is shallow. Adding "All" leaves the shared list alone, but Selected
            // changes still reach the shared Units objects, so the flags left by an earlier
            // visit are cleared and the rows check the stored selection.
            ArrayList units = (ArrayList)((ArrayList)Registry.GetInstance().GetAttribute("Units")).clone();
            for(Object u : units)
                ((Units) u).Selected = false;
            // The "All" row with ID "-1" is placed first, and only in the cloned list.
            if(type == enumFilterUnitsType.SINGLE_ALL) {
                Units u = new Units("-1", getString(R.string.all));
                units.add(0, u);
            }

            adapter.SetData(units);

            // Queues another refresh on the UI thread, which runs after the current onCreate work
            // has finished.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });

            // The bottom bar holding apply appears only in MULTIPLE; the single modes finish on a
            // tap instead.
            if(type == enumFilterUnitsType.MULTIPLE)
                lyBarBottom.setVisibility(View.VISIBLE);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Clearing first keeps repeated calls from adding a second item.
        menu.clear();
        if(type == enumFilterUnitsType.MULTIPLE) {
            // The item's title doubles as its state: onOptionsItemSelected compares it to switch
            // between select all and unselect all.
            MenuItem selectAllOrNone = menu.add(0, 0, 0, getString(R.string.title_select_all));
            selectAllOrNone.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            if (id == android.R.id.home) {
                setResult(RESULT_CANCELED);
                finish();
            }

            // Select all skips sleeping and suspended units, as taps do, and appends only IDs not
            // already in result, so repeated use adds no duplicates.
            if(getString(R.string.title_select_all).equals(item.getTitle())) {
                item.setTitle(getString(R.string.title_unselect_all));

                for(int i = 0; i< adapter.getCount(); i++){
                    Units u = (Units)adapter.getItem(i);
                    if(u.Sleep || u.Suspended)
                        continue;

                    u.Selected = true;
                    if(!Arrays.asList(result.split(",")).contains(u.ID))
                        result += u.ID + ",";
                }
            }
            else if(getString(R.string.title_unselect_all).equals(item.getTitle())) {
                item.setTitle(getString(R.string.title_select_all));

                for(int i = 0; i< adapter.getCount(); i++){
                    Units u = (Units)adapter.getItem(i);
                    if(u.Sleep || u.Suspended)
                        continue;

                    u.Selected = false;
                }

                // Unselect all empties result entirely, including any stored IDs that are not
                // among the listed rows.
                result = "";
            }

            adapter.notifyDataSetChanged();
            super.onOptionsItemSelected(item);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        // Always reports the item as handled, even after an exception.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.clear();
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED is set before super.onBackPressed, which finishes the activity; nothing
        // collected in result is saved.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        finish();
    }
}
