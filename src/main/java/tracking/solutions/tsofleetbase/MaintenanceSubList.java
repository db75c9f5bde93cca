/*
 * Lists the maintenance schedules of a single unit that is passed in as the "maintenance" extra,
 * with an icon showing each schedule's status. No network call is made: the rows come straight
 * from the unit's Maintenance list when the activity is created. Tapping a row or pressing Add
 * opens AddMaintenance and forwards the received "maintenances" list and the unit; a tapped row
 * also sends its schedule. The home button finishes with RESULT_CANCELED.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;

import java.util.ArrayList;

import tracking.solutions.tsofleetbase.entities.MaintenanceSchedule;
import tracking.solutions.tsofleetbase.entities.MaintenanceUnits;

import utilities.Utilities;

public class MaintenanceSubList extends ActivityBase {
    ListView listView;
    GenericAdapter adapter;
    MaintenanceUnits maintenanceUnits;
    /**
     * Kept so the click and menu handlers can read the "maintenances" extra again later.
     */
    Bundle bundle;
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_list);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ToolbarColor(R.color.blue_tso);

        bundle = getIntent().getExtras();
        // The launching intent must carry extras with a MaintenanceUnits under "maintenance",
        // because its ShortName and Maintenance fields are used right away.
        maintenanceUnits = (MaintenanceUnits) bundle.get("maintenance");

        // The unit's short name becomes the toolbar title, shown with a white back icon.
        SetTitle(maintenanceUnits.ShortName, R.drawable.icon_back_white, false, true);

        LoadControls();

    }

    private void LoadControls() {

        // ContainsString returns true for every item and constraint.
        adapter = new GenericAdapter(MaintenanceSubList.this, R.layout.item_maintenance, new ArrayList<>(), 0) {
            @Override
            protected boolean ContainsString(Object Item, CharSequence constraint) {
                return true;
            }

            @Override
            protected void LoadItemView(View v, Object Item, int position) {

                try {

                    MaintenanceSchedule mTarea = (MaintenanceSchedule) Item;

                    TextView txt = v.findViewById(R.id.txtTextList);
                    txt.setText(mTarea.TaskName);

                    TextView txtDetail1 = v.findViewById(R.id.txtDetailList1);
                    // The labels are joined to the values directly, with no space in between.
                    txtDetail1.setText(getString(R.string.check_title) + mTarea.HowToCheck);

                    TextView txtDetail2 = v.findViewById(R.id.txtDetailList2);
                    txtDetail2.setText(getString(R.string.last_title) + mTarea.LastMaintenance);

                    TextView txtDetail3 = v.findViewById(R.id.txtDetailList3);
                    txtDetail3.setText(getString(R.string.next_title) + mTarea.NextMaintenance);

                    ImageView imgList = v.findViewById(R.id.imgListview);
                    // Same icon rule as the unit list: "Overdue" gives red, then "Safe" gives
                    // green, and anything else gives yellow.
                    if (mTarea.StatusGraph.contains("Overdue")) {
                        Drawable drawable = Utilities.GetDrawable(MaintenanceSubList.this, R.drawable.clipboard_red);
                        imgList.setImageDrawable(drawable);
                    } else if (mTarea.StatusGraph.contains("Safe")) {
                        Drawable drawable = Utilities.GetDrawable(MaintenanceSubList.this, R.drawable.clipboard_green);
                        imgList.setImageDrawable(drawable);
                    } else {
                        Drawable drawable = Utilities.GetDrawable(MaintenanceSubList.this, R.drawable.clipboard_yellow);
                        imgList.setImageDrawable(drawable);
                    }

                    adapter.notifyDataSetChanged();

                } catch (Exception e) {
                    // If binding throws, the stack trace is printed and the row stays partly
                    // filled.
                    e.printStackTrace();
                }
            }
        };

        listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);
        registerForContextMenu(listView);

        //on item click--------
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {

                    // Unlike the Add menu item, a tapped row also passes its schedule as
                    // "maintenanceSchedule".
                    MaintenanceSchedule mt = (MaintenanceSchedule) adapter.getItem(position);
                    Intent intent = new Intent(MaintenanceSubList.this, AddMaintenance.class);
                    intent.putExtra("maintenanceSchedule", mt);
                    // Unchecked cast of the list that MaintenanceList put in the extras.
                    intent.putExtra("maintenances", (ArrayList<MaintenanceUnits>) bundle.get("maintenances"));
                    intent.putExtra("maintenanceUnit", maintenanceUnits);
                    startActivityForResult(intent, RESULT_ADDMAINTENANCE);

                } catch (Exception e) {
                    ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onItemClick");
                }
            }
        });

        // Fills the adapter synchronously from the unit that was passed in.
        ArrayList<MaintenanceSchedule> list = maintenanceUnits.Maintenance;
        adapter.addAll(list);

        adapter.notifyDataSetChanged();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.clear();
        menu.add(0, 0, 0, getString(R.string.add)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    int RESULT_ADDMAINTENANCE = 1001;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button returns RESULT_CANCELED with an empty intent. The method then goes on to
        // the Add check and to the base handler.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }

        // Matched by its localized title, like the fragment's Add item. Only the list and the unit
        // are sent, with no schedule.
        if (getString(R.string.add).equals(item.getTitle())) {

            Intent intent = new Intent(this, AddMaintenance.class);
            intent.putExtra("maintenances", (ArrayList<MaintenanceUnits>) bundle.get("maintenances"));
            intent.putExtra("maintenanceUnit", maintenanceUnits);
            startActivityForResult(intent, RESULT_ADDMAINTENANCE);
        }

        adapter.notifyDataSetChanged();
        super.onOptionsItemSelected(item);
        // Returns true for every item, whether or not this handler acted on it.
        return true;
    }
}
