/*
 * Lets the user pick one unit and a from/to date-time range, then opens the map screen with a
 * historical trace request for that unit. LoadControls wires the views: the unit label launches
 * FilterUnits for a single choice, whose result comes back through onActivityResult into the unit
 * field, and each date label opens a date/time dialog that stores its chosen DateTime in that
 * label's tag. The range starts as today 00:00 to 23:59:59, and the unit is preset from the
 * registry's "unitPreference" when it matches a loaded unit. The options menu action reads both
 * tags, requires a unit and a span above zero and at most 48 hours, and sends the request as JSON
 * to GenericMap.
 */
package tracking.solutions.tsofleetbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;
import general.FragmentBase;
import general.Registry;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONObject;

import tracking.solutions.tsofleetbase.entities.Units;

public class HistoricalLocationFilter extends FragmentBase
{
    public static final String TAG = "HistoricalLocationFilter";
    ProgressDialog progressDialog;
    TextView btnUnitInfo;
    TextView btnDateFrom;
    TextView btnDateTo;
    private Spinner spinnerItemsPage;
    private ArrayAdapter<CharSequence> adapterLastDays;
    /**
     * Unit the search runs for; it stays null until picked in FilterUnits or matched from the
     * registry preference, and onOptionsItemSelected refuses to search while it is null.
     */
    Units unit;
    /**
     * Request code passed to FilterUnits and checked in onActivityResult, so other results, such
     * as the map screen's 1010, are ignored there.
     */
    int RESULT_UNITFILTER = 1001;
    /**
     * Rows per page sent as "rows" in the request; it starts at "50" and is replaced with the
     * spinner's selected text whenever the user picks an item.
     */
    String rowQuantity = "50";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu for this fragment and the Show action
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState)
    {
        // Keeps the soft keyboard hidden while the filter screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View rootView = inflater.inflate(R.layout.fragment_historical_location_filter, container, false);
        LoadControls(rootView);
        return rootView;
    }

    /**
     * Looks up and wires each control in the inflated layout, sets the default range and
     * preselects the preferred unit; an exception is published, and controls after the failing
     * step in the try block are left unset.
     */
    private void LoadControls(View rootView)
    {
        try
        {
            btnUnitInfo = (TextView) rootView.findViewById(R.id.btnUnitInfo);
            btnUnitInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(getActivity(), FilterUnits.class);
                    // SINGLE asks FilterUnits for one unit, which onActivityResult then reads from
                    // the "result" extra.
                    intent.putExtra("Type", FilterUnits.enumFilterUnitsType.SINGLE.Value);
                    intent.setFlags(0);
                    // Started from the fragment so the result is delivered to this fragment's
                    // onActivityResult with RESULT_UNITFILTER.
                    startActivityForResult(intent, RESULT_UNITFILTER);
                }
            });

            //Spinner with Items per page
            spinnerItemsPage = (Spinner) rootView.findViewById(R.id.spinnerItemsPage);

            // Preselects the second entry and styles the visible selection grey and right-aligned;
            // the listener below applies the same styling on every later selection.
            spinnerItemsPage.setSelection(1, true);
            TextView textView = (TextView) spinnerItemsPage.getSelectedView();
            textView.setTextColor(Color.parseColor("#777777"));
            textView.setGravity(Gravity.RIGHT);

            spinnerItemsPage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // The selected entry's text is sent unchanged as "rows" when the search
                    // starts.
                    rowQuantity = parent.getSelectedItem().toString();
                    TextView textView = (TextView) spinnerItemsPage.getSelectedView();
                    textView.setTextColor(Color.parseColor("#777777"));
                    textView.setGravity(Gravity.RIGHT);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {
                }
            });

            //Date from
            btnDateFrom = (TextView)rootView.findViewById(R.id.btnDateFrom);
            // The default range covers the current local day: from 00:00 here and to 23:59:59
            // below, both built from the same now so they fall on the same date.
            DateTime now = DateManagement.LocalDateNow();
            DateTime startOfDay = DateManagement.LocalConvertToDate(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), 0, 0, 0, 0);
            btnDateFrom.setText(DateManagement.ConverToString(startOfDay, "yyyy-MM-dd HH:mm"));
            // The tag holds the DateTime that the dialog and the search read; the text is only its
            // formatted display, with seconds dropped.
            btnDateFrom.setTag(startOfDay);
            btnDateFrom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try
                    {
                        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                        LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.datetime_pickerdialog, null);


                        final DatePicker dpDateDialog = (DatePicker) linearLayout.findViewById(R.id.dpDateDialog);
                        final TimePicker tpTimeDialog = (TimePicker) linearLayout.findViewById(R.id.tpTimeDialog);

                        // Seeds the pickers from the current tag, so reopening the dialog shows
                        // the last chosen value.
                        DateTime currentDatetimeTemp = (DateTime) btnDateFrom.getTag();
                        int year = currentDatetimeTemp.getYear();
                        int month = currentDatetimeTemp.getMonthOfYear();
                        int day = currentDatetimeTemp.getDayOfMonth();
                        // Joda months run 1 to 12 while DatePicker months run 0 to 11, so March
                        // (3) goes in as 2; the OK handler adds 1 back.
                        dpDateDialog.updateDate(year, month - 1, day);
                        // setHour and setMinute exist from API 23; older devices use
                        // setCurrentHour and setCurrentMinute instead.
                        if (Build.VERSION.SDK_INT >= 23) {
                            tpTimeDialog.setHour(currentDatetimeTemp.getHourOfDay());
                            tpTimeDialog.setMinute(currentDatetimeTemp.getMinuteOfHour());
                        }
                        else
                        {
                            tpTimeDialog.setCurrentHour(currentDatetimeTemp.getHourOfDay());
                            tpTimeDialog.setCurrentMinute(currentDatetimeTemp.getMinuteOfHour());
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setView(linearLayout)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        try
                                        {
                                            // Rebuilds the value with seconds and milliseconds at
                                            // 0, so confirming the dialog turns a default end of
                                            // 23:59:59 into 23:59:00.
                                            DateTime datetimeTemp = DateManagement.LocalConvertToDate(dpDateDialog.getYear(), dpDateDialog.getMonth() + 1, dpDateDialog.getDayOfMonth(), tpTimeDialog.getCurrentHour(), tpTimeDialog.getCurrentMinute(), 0, 0);
                                            btnDateFrom.setText(DateManagement.ConverToString(datetimeTemp, "yyyy-MM-dd HH:mm"));
                                            btnDateFrom.setTag(datetimeTemp);
                                        }
                                        catch (Exception ex)
                                        {
                                            ex.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id)
                                    {

                                    }
                                });
                        builder.setTitle(getString(R.string.from_title));
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });

            //Date to
            btnDateTo = (TextView)rootView.findViewById(R.id.btnDateTo);
            // Same day as the start, one second before midnight, giving a default span of about 24
            // hours that passes the 48-hour check.
            DateTime endOfDay = DateManagement.LocalConvertToDate(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), 23, 59, 59, 0);
            btnDateTo.setText(DateManagement.ConverToString(endOfDay, "yyyy-MM-dd HH:mm"));
            btnDateTo.setTag(endOfDay);
            btnDateTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try
                    {
                        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                        LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.datetime_pickerdialog, null);

                        final DatePicker dpDateDialog = (DatePicker) linearLayout.findViewById(R.id.dpDateDialog);
                        final TimePicker tpTimeDialog = (TimePicker) linearLayout.findViewById(R.id.tpTimeDialog);

                        // Same flow as the start dialog, but it reads and writes btnDateTo's tag.
                        DateTime currentDatetimeTemp = (DateTime) btnDateTo.getTag();
                        int year = currentDatetimeTemp.getYear();
                        int month = currentDatetimeTemp.getMonthOfYear();
                        int day = currentDatetimeTemp.getDayOfMonth();
                        dpDateDialog.updateDate(year, month - 1, day);
                        if (Build.VERSION.SDK_INT >= 23) {
                            tpTimeDialog.setHour(currentDatetimeTemp.getHourOfDay());
                            tpTimeDialog.setMinute(currentDatetimeTemp.getMinuteOfHour());
                        }
                        else
                        {
                            tpTimeDialog.setCurrentHour(currentDatetimeTemp.getHourOfDay());
                            tpTimeDialog.setCurrentMinute(currentDatetimeTemp.getMinuteOfHour());
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setView(linearLayout)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        try
                                        {
                                            DateTime datetimeTemp = DateManagement.LocalConvertToDate(dpDateDialog.getYear(), dpDateDialog.getMonth() + 1, dpDateDialog.getDayOfMonth(), tpTimeDialog.getCurrentHour(), tpTimeDialog.getCurrentMinute(), 0, 0);
                                            btnDateTo.setText(DateManagement.ConverToString(datetimeTemp, "yyyy-MM-dd HH:mm"));
                                            btnDateTo.setTag(datetimeTemp);
                                        }
                                        catch (Exception ex)
                                        {
                                            ex.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id)
                                    {

                                    }
                                });
                        builder.setTitle(getString(R.string.to_title));
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });

            //Search unit
            Registry registry = Registry.GetInstance();
            // A stored preferred unit id is matched against the registry's "Units" list; the first
            // unit with that ID fills unit and the label, and with no match the user still has to
            // choose one.
            if(registry.GetAttributeAsString("unitPreference").length() > 0 )
            {
                String unitID = registry.GetAttributeAsString("unitPreference");
                ArrayList<Units> units = (ArrayList<Units>) registry.GetAttribute("Units");
                for (int i = 0; i < units.size(); i++)
                {
                    Units unit = units.get(i);
                    if(unit.ID.equals(unitID))
                    {
                        this.unit = unit;
                        btnUnitInfo.setText(unit.ShortName);
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadControls");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clears the menu and adds one Show action kept on the action bar; onOptionsItemSelected
        // treats any selected item as that action.
        menu.clear();
        MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, getString(R.string.show));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Validates the chosen range and unit, then starts GenericMap with the request; failed checks
     * show a warning toast instead, and the method returns true in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            //Verify the date
            DateTime fromDate = (DateTime)btnDateFrom.getTag();
            DateTime toDate = (DateTime)btnDateTo.getTag();
            // The span is cut to whole minutes by integer division, then turned into fractional
            // hours: 00:00 to 23:59:59 gives 86,399,000 ms, 1439 minutes, about 23.98 hours.
            long Difference = toDate.getMillis() - fromDate.getMillis();
            Difference = Difference / (1000 * 60);
            float hours = Difference;
            hours = hours/60;

            if(unit != null)
            {
                // Rejects a To at or before From and any span over 48 hours; exactly 48:00 (2880
                // minutes) passes, while 48:01 (about 48.02 hours) fails.
                if (hours > 0 && hours <= 48)
                {
                    JSONObject dataIn = new JSONObject();
                    dataIn.put("unitID", unit.ID);
                    dataIn.put("shortName", unit.ShortName);
                    dataIn.put("dateFrom", DateManagement.ConverToString(fromDate, "yyyy-MM-dd HH:mm"));
                    dataIn.put("dateTo", DateManagement.ConverToString(toDate, "yyyy-MM-dd HH:mm"));
                    // The request starts at page "1" with rowQuantity rows per page.
                    dataIn.put("page", "1");
                    dataIn.put("rows", rowQuantity);

                    Intent historicalIntent = new Intent(getActivity(), GenericMap.class);
                    historicalIntent.putExtra("title", getString(R.string.historical_location));
                    historicalIntent.putExtra("title_detail", getString(R.string.historical_details));
                    historicalIntent.putExtra("type", GenericMap.enumGenericMapType.ViewPointsTrace.Value);
                    historicalIntent.putExtra("isHistorical", true);
                    // The request travels as a JSON string in the "data" extra, alongside the map
                    // type and the isHistorical flag.
                    historicalIntent.putExtra("data", dataIn.toString());
                    startActivityForResult(historicalIntent, 1010);
                }
                else
                {
                    this.ShowToast(getString(R.string.date_48_invalid), ActivityBase.ToastType.Warning);
                }
            }
            else
            {
                this.ShowToast(getString(R.string.select_a_unit), ActivityBase.ToastType.Warning);
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onOptionsItemSelected");
        }
        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful FilterUnits result is handled; a cancelled pick keeps the previous
        // unit.
        if(resultCode == Activity.RESULT_OK && requestCode == RESULT_UNITFILTER)
        {
            Bundle extras = data.getExtras();
            if(extras != null)
            {
                if(extras.containsKey("result"))
                {
                    // The extra is cast to Units, so FilterUnits has to put a Units object under
                    // "result".
                    unit = (Units)extras.get("result");
                    // Updates the label on the UI thread; an exception there is published rather
                    // than thrown.
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                btnUnitInfo.setText(unit.ShortName);
                            }
                            catch (Exception ex)
                            {
                                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onActivityResult - Thread", false);
                            }
                        }
                    });
                }
            }
        }
    }
}
