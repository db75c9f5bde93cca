/*
 * Shows a read-only label/value list of one tracked unit passed as the "unitInfo" extra, with
 * actions to copy its position or address and to open street view or video. onCreate reads the
 * "type" extra and an optional "title", then LoadControls builds String pairs from the Units
 * object, hooks the two copy buttons and binds the pairs through a GenericAdapter.
 * onCreateOptionsMenu adds a Street View item and, when the unit has video, a Video item.
 * onOptionsItemSelected tells these items apart by title and opens StreetViewMap or
 * VideoMultichannels with the same unit. Only UnitsDetails has behaviour; MULTIPLE falls through
 * to the default branches.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import tracking.solutions.tsofleetbase.entities.Units;
import tracking.solutions.tsofleetbase.entities.Users;

public class ListResults extends ActivityBase
{
    //==========Objects==========
    GenericAdapter adapter;
    ListView listView;
    ProgressDialog progressDialog;
    // Object to retrieve the custom objects send from the
    // previous activity
    Bundle bundle;
    //==========End==========

    /* The different types of list we can use
       - UnitsDetails, Contains all the details per unit
       - Multiple
    */
    public enum enumResultType
    {
        /**
         * UnitsDetails is also the fallback from fromInteger, so any unrecognised number still
         * shows the detail screen.
         */
        UnitsDetails(0),
        MULTIPLE(1);

        public int Value = 0;

        enumResultType(int i)
        {
            Value = i;
        }

        /**
         * Linear search by Value. For example, 1 gives MULTIPLE and 5 gives UnitsDetails.
         */
        public static enumResultType fromInteger(int i)
        {
            for (int idx = 0; idx < values().length; idx++)
            {
                if (values()[idx].Value == i)
                    return values()[idx];
            }
            return UnitsDetails;
        }
    }

    //The type used to install this list
    enumResultType type;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.activity_list_results);
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            ToolbarColor(R.color.blue_tso);
            //Getting a reference for the extra info passed to this activity
            bundle = getIntent().getExtras();
            //Getting the type of list we might be loading
            type = enumResultType.fromInteger(bundle.getInt("type"));
            String title = getString(R.string.unit_details);
            // The default unit_details title is used unless the caller supplies a "title" extra.
            if (bundle.containsKey("title"))
                title = bundle.getString("title");
            SetTitle(title, R.drawable.icon_back_white, false, true);
            LoadControls();
        }
        catch (Exception ex)
        {
            // Any setup failure, including a missing extras bundle, is published instead of
            // crashing, which can leave the screen partly built.
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate", false);
        }
    }


    //==========Initializing Methods==========
    private void LoadControls()
    {
        try
        {
            //Getting the control references
            listView = (ListView) findViewById(R.id.listview);
            final Button btnGeo = (Button) findViewById(R.id.buttonCopyGeo);
            final Button btnAddress = (Button) findViewById(R.id.buttonCopyAddress);
            // Declared final so the two anonymous click listeners below can capture the unit.
            final Units unit;
            switch (type)
            {
                //==========Unit Details==========
                case UnitsDetails:
                    unit = (Units) bundle.get("unitInfo");
                    // The source pattern uses a 24-hour clock and a space between the date and the
                    // time.
                    DateTimeFormatter formatterSource = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                    String eventDate = "";
                    // An ISO-style value with a "T" separator has the "T" replaced by a space to
                    // fit the source pattern. It is then printed on a 12-hour clock with an AM/PM
                    // marker, so a time of 14:05:09 becomes 02:05:09 PM. Extra text such as
                    // fractions or an offset makes parseDateTime throw, which ends LoadControls
                    // through its catch.
                    if (unit.EventDate.contains("T"))
                    {
                        DateTime time = formatterSource.parseDateTime(unit.EventDate.replace("T", " "));
                        DateTimeFormatter formatterAmPm = DateTimeFormat.forPattern("yyyy-MM-dd hh:mm:ss a");
                        eventDate = formatterAmPm.print(time);
                    }
                    ArrayList<String[]> details = new ArrayList<String[]>();
                    details.add(new String[]{getString(R.string.unit), unit.ShortName});
                    details.add(new String[]{getString(R.string.driver), unit.DriverName});
                    details.add(new String[]{getString(R.string.lp), unit.LicensePlate});
                    details.add(new String[]{getString(R.string.address), unit.Address});
                    details.add(new String[]{getString(R.string.land_mark), unit.Landmark});
                    details.add(new String[]{getString(R.string.speed), unit.Speed});
                    details.add(new String[]{getString(R.string.direction), unit.Direction});
                    // The reformatted date is used only when the source contained "T"; any other
                    // value is shown as received.
                    if (unit.EventDate.contains("T"))
                        details.add(new String[]{getString(R.string.event_date), eventDate});
                    else
                        details.add(new String[]{getString(R.string.event_date), unit.EventDate});

                    // Concatenating with "" turns the numeric coordinates into text for the String
                    // pair.
                    details.add(new String[]{getString(R.string.latitude), unit.Latitude + ""});
                    details.add(new String[]{getString(R.string.longitude), unit.Longitude + ""});
                    details.add(new String[]{getString(R.string.event_name), unit.EventName});

                    // A temperature row is skipped when the value is null or the literal text
                    // "null".
                    if (unit.Temperature != null && !unit.Temperature.equals("null"))
                        details.add(new String[]{getString(R.string.temperature), unit.Temperature});

                    if (unit.Temperature2 != null && !unit.Temperature2.equals("null"))
                        details.add(new String[]{getString(R.string.temperature2), unit.Temperature2});
                    // The signed-in user is read from the shared Registry under "User" only to
                    // pick the distance suffix.
                    Users us = (Users) Registry.GetInstance().GetAttribute("User");

                    // A DistanceDrivenToday of -99 omits the distance row.
                    if(unit.DistanceDrivenToday != -99)
                    {
                        // The suffix stays "Km" unless the user's Mileskms is exactly "M", in
                        // which case "M" is shown after the value and a space.
                        String mileSub = "Km";
                        if(us.Mileskms.equals("M"))
                            mileSub = us.Mileskms;
                        String distance = "";
                        distance += unit.DistanceDrivenToday + " " +  mileSub;
                        details.add(new String[]{getString(R.string.driven_distance_today), distance});
                    }

                    // Shows the coordinates in a toast, then puts "latitude,longitude" on the
                    // clipboard as plain text with an empty label.
                    btnGeo.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Toast.makeText(v.getContext(), "Latitude: " + unit.Latitude + " Longitude: " + unit.Longitude, Toast.LENGTH_LONG).show();
                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            android.content.ClipData clip = android.content.ClipData.newPlainText("", unit.Latitude + "," + unit.Longitude);
                            clipboard.setPrimaryClip(clip);
                        }
                    });
                    // Shows the address in a toast, then puts it on the clipboard as plain text.
                    btnAddress.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Toast.makeText(v.getContext(), "Copy: " + unit.Address, Toast.LENGTH_LONG).show();
                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            android.content.ClipData clip = android.content.ClipData.newPlainText("", unit.Address);
                            clipboard.setPrimaryClip(clip);
                        }
                    });
                    adapter = new GenericAdapter(this, R.layout.item_detail_list, new ArrayList<Object>(),0)
                    {
                        @Override
                        protected void LoadItemView(View view, Object obj, int idx)
                        {
                            try
                            {
                                // Each item is a two-element String array: index 0 is the label
                                // and index 1 is the value.
                                String[] detail = (String[]) obj;
                                TextView txtItemTitle = (TextView) view.findViewById(R.id.txtItemTitle);
                                txtItemTitle.setText(detail[0]);
                                TextView txtItemDetail = (TextView) view.findViewById(R.id.txtItemDetail);
                                txtItemDetail.setText(detail[1]);
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        protected boolean ContainsString(Object obj, CharSequence chars)
                        {
                            return true;
                        }

                    };
                    listView.setAdapter(adapter);
                    // The pairs keep the order they were added in, so the optional rows appear
                    // after the event name.
                    adapter.SetData(details);
                    break;
                //==========End==========
                default:
                    break;
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadControls", false);
        }
    }
    //==========End==========


    //==========Layout Menu Control==========
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.clear();
        switch (type)
        {
            case UnitsDetails:
                // The unit is read from the bundle again here, so the "unitInfo" extra is needed
                // even if LoadControls failed.
                Units unit = (Units)bundle.get("unitInfo");
                // Both menu items get id 0, which is why onOptionsItemSelected matches them by
                // their title text instead.
                MenuItem itemStreet = menu.add(0, 0, 0, getString(R.string.street_view));
                itemStreet.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // The Video action appears only for units whose HasVideo flag is set.
                if(unit.HasVideo)
                {
                    MenuItem itemVideo = menu.add(0, 0, 0, "Video");
                    itemVideo.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                break;
            default:
                break;
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            //==========Navigation==========
            if (item.getItemId() == android.R.id.home)
            {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
            //==========End==========

            //==========Street View Option==========
            if(item.getTitle().equals(getString(R.string.street_view)))
            {
                // The title is compared with the same string resource used in onCreateOptionsMenu,
                // so both must stay in sync.
                Intent intent = new Intent(this, StreetViewMap.class);
                Units unit = (Units)bundle.get("unitInfo");
                intent.putExtra("unitInfo", unit);
                // Request code 101 marks the street view launch, and 102 below marks the video
                // launch.
                startActivityForResult(intent, 101);
            }
            //==========End==========

            //==========Video==========
            else if(item.getTitle().equals("Video"))
            {
                // Opened with the same Units object as the "unitInfo" extra that street view
                // receives.
                Intent intent = new Intent(this, VideoMultichannels.class);
                Units unit = (Units)bundle.get("unitInfo");
                intent.putExtra("unitInfo", unit);
                startActivityForResult(intent, 102);
            }
            //==========End==========
        }
        catch(Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onOptionsItemSelected", false);
        }
        // The base handler runs and true is returned even after an exception, so the event always
        // counts as handled.
        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Clears any context menu items before the base class builds the menu.
        menu.clear();
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        return super.onContextItemSelected(item);
    }
    //==========End==========
}
