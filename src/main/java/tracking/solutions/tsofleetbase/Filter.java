/*
 * Offers a fixed list of record-count and date-period filters and hands the choice back to the
 * calling activity as a "result" string extra with RESULT_OK. Each list entry is a "key|label"
 * string. The row shows the label and the key becomes the result, except for the range entry,
 * which opens a panel with two date-time buttons instead. Those buttons keep their current
 * DateTime in their view tags; the pickers read and overwrite the tags, and the apply button joins
 * both tags into one result. Leaving through the toolbar home item returns RESULT_CANCELED.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;

import java.util.ArrayList;

import org.joda.time.DateTime;

import utilities.AppConstants;

public class Filter extends ActivityBase {

    ListView listView;
    GenericAdapter adapter;
    ProgressDialog progressDialog;
    /**
     * Panel holding the from and to buttons; it stays hidden until the range entry is tapped.
     */
    LinearLayout lyRange;
    /**
     * Wraps the apply button and is shown and hidden together with lyRange, so apply appears only
     * with the range panel.
     */
    LinearLayout lybtnApply;
    TextView btnApply;
    /**
     * Its tag holds the range start as a Joda DateTime. The tag, not the button text, is what
     * apply and the picker read.
     */
    TextView btnDateFrom;
    /**
     * Its tag holds the range end, and it is used the same way as btnDateFrom.
     */
    TextView btnDateTo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_filter);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ToolbarColor(R.color.blue_tso);
        SetTitle(getString(R.string.filters_m), R.drawable.icon_cancel_48_white, false, true);

        LoadContros();
    }

    /**
     * Finds the views, builds the list adapter and its click handling, fills the list, and sets
     * both range buttons to today with their pickers. Any exception here is only printed, which
     * can leave the screen partly set up.
     */
    public void LoadContros() {
        try {

            lyRange = (LinearLayout) findViewById(R.id.lyRange);
            lybtnApply = (LinearLayout) findViewById(R.id.lybtnApply);
            btnApply = (TextView) findViewById(R.id.btnApply);

            adapter = new GenericAdapter(this, R.layout.item_simple_list, new ArrayList<Object>(), 0) {

                @Override
                protected void LoadItemView(View v, Object o, int position) {
                    try {
                        // Items are plain strings split on the "|" separator, escaped because
                        // split takes a regular expression; "25|Last 25 records" gives ["25",
                        // "Last 25 records"], and index 1 is the row text.
                        String[] val = ((String)o).split("\\|");
                        TextView txtItemList = (TextView)v.findViewById(R.id.txtItemList);
                        txtItemList.setText(val[1]);

                        ImageView imgListview = (ImageView)v.findViewById(R.id.imgListview);
                        // INVISIBLE hides the check icon but keeps its space in the row; no entry
                        // in this list shows it.
                        imgListview.setVisibility(View.INVISIBLE);
                        adapter.notifyDataSetChanged();
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                @Override
                protected boolean ContainsString(Object item, CharSequence constraint) {
                    return true;
                }
            };
            listView = (ListView) findViewById(R.id.listview);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    try {
                        // The key is val[0] after the same split, e.g. "-99çTODAY|Today" gives
                        // "-99çTODAY".
                        String selected = (String) adapter.getItem(position);
                        String[] val = selected.split("\\|");

                        // Each tap first hides the range panel and apply button, so they are
                        // hidden when another entry closes the activity.
                        lyRange.setVisibility(View.GONE);
                        lybtnApply.setVisibility(View.GONE);

                        // The range entry returns without finishing. Because both views were just
                        // hidden, it ends with the panel and the apply button shown.
                        if(val[0].equals("RANGE")){
                            if(lyRange.getVisibility() != View.VISIBLE){
                                lyRange.setVisibility(View.VISIBLE);
                                lybtnApply.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                lyRange.setVisibility(View.GONE);
                                lybtnApply.setVisibility(View.GONE);
                            }

                            return;
                        }

                        // Any other key is returned unchanged, e.g. "25", "50" or "-99çYESTERDAY".
                        Intent i = new Intent();
                        i.putExtra("result", val[0]);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                    catch (Exception e){
                        // Failures are sent to ExceptionManager with this class name and the
                        // handler name, and the activity stays open.
                        ExceptionManager.Publish(e, getClass().getSimpleName(), "onItemClick");
                    }
                }
            });

            btnApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the tags rather than the button text. The btnDateFrom and btnDateTo
                    // fields are assigned further down in LoadContros, which works because a click
                    // can only arrive after it returns.
                    DateTime dateFrom = (DateTime)btnDateFrom.getTag();
                    DateTime dateTo = (DateTime)btnDateTo.getTag();

                    // Joins both ends as "from,to", each formatted yyyy-MM-dd HH:mm. With
                    // untouched defaults, the times read 00:00 and 23:59, since the format drops
                    // the seconds of 23:59:59.
                    String val = DateManagement.ConverToString(dateFrom, "yyyy-MM-dd HH:mm") +
                            "," +
                            DateManagement.ConverToString(dateTo, "yyyy-MM-dd HH:mm");

                    Intent i = new Intent();
                    // The range result starts with the same "-99ç" prefix as the four fixed period
                    // keys.
                    i.putExtra("result", "-99\u00e7" + val);
                    setResult(RESULT_OK, i);
                    finish();

                }
            });

            // The numeric keys match the "Last N records" labels, the four period keys carry the
            // "-99ç" prefix, and "RANGE" only opens the panel. The labels are fixed English text,
            // not string resources.
            ArrayList<Object> list = new ArrayList<Object>();
            list.add("25|" + "Last 25 records");
            list.add("50|" + "Last 50 records");
            list.add("-99\u00e7" + "TODAY|" + "Today");
            list.add("-99\u00e7" + "YESTERDAY|" + "Yesterday");
            list.add("-99\u00e7" + "CURRENTWEEK|" + "Current week");
            list.add("-99\u00e7" + "LASTWEEK|" + "Last week");
            list.add("RANGE|" + "Range dates");

            adapter.addAll(list);

            AppConstants.setListViewHeightBasedOnChildren(listView);

            // The defaults cover the whole current local day, from 00:00:00 to 23:59:59.
            DateTime now = DateManagement.LocalDateNow();
            // From
            DateTime dateFrom = DateManagement.LocalConvertToDate(now.getYear(),
                    now.getMonthOfYear(),
                    now.getDayOfMonth(),
                    0,
                    0,
                    0,
                    0);
            btnDateFrom = (TextView) findViewById(R.id.btnDateFrom);
            btnDateFrom.setText(DateManagement.ConverToString(dateFrom, "yyyy-MM-dd HH:mm"));
            // Text and tag are set together, so the picker and apply start from the same value
            // shown on the button.
            btnDateFrom.setTag(dateFrom);
            btnDateFrom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        // A fresh picker layout is inflated on each click with a null parent,
                        // because the dialog hosts it.
                        LinearLayout ly = (LinearLayout) getLayoutInflater().inflate(R.layout.datetime_pickerdialog, null);
                        final DatePicker dpDateDialog = (DatePicker) ly.findViewById(R.id.dpDateDialog);
                        final TimePicker tpTimeDialog = (TimePicker) ly.findViewById(R.id.tpTimeDialog);

                        // The picker opens at the start value currently stored in the tag.
                        DateTime selectedDate = (DateTime)btnDateFrom.getTag();
                        // DatePicker months are zero-based
                        dpDateDialog.updateDate(selectedDate.getYear(), selectedDate.getMonthOfYear() - 1, selectedDate.getDayOfMonth());

                        // setHour and setMinute exist from API 23; older devices use
                        // setCurrentHour and setCurrentMinute.
                        if (Build.VERSION.SDK_INT >= 23 ) {
                            tpTimeDialog.setHour(selectedDate.getHourOfDay());
                            tpTimeDialog.setMinute(selectedDate.getMinuteOfHour());
                        }
                        else {
                            tpTimeDialog.setCurrentHour(selectedDate.getHourOfDay());
                            tpTimeDialog.setCurrentMinute(selectedDate.getMinuteOfHour());
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(Filter.this);
                        builder.setView(ly)
                                // Add action buttons
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            // getCurrentHour and getCurrentMinute return Integer
                                            // values that are unboxed here, and they are used on
                                            // all API levels.
                                            int hour = tpTimeDialog.getCurrentHour();
                                            int minute = tpTimeDialog.getCurrentMinute();

                                            // The picker's zero-based month gets +1 for
                                            // LocalConvertToDate, so picker month 0 becomes 1
                                            // (January); seconds and milliseconds are set to 0.
                                            DateTime dateTime = DateManagement.LocalConvertToDate(dpDateDialog.getYear(),
                                                    dpDateDialog.getMonth() + 1,
                                                    dpDateDialog.getDayOfMonth(),
                                                    hour,
                                                    minute,
                                                    0,
                                                    0);

                                            // Text and tag are updated together, so the next
                                            // picker opening and apply both see the new start.
                                            btnDateFrom.setText(DateManagement.ConverToString(dateTime, "yyyy-MM-dd HH:mm"));
                                            btnDateFrom.setTag(dateTime);
                                        }
                                        catch (Exception ex){
                                            ex.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    // Cancel changes neither tag nor text; pressing the button
                                    // still closes the dialog.
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        builder.setTitle(getString(R.string.from_title));
                        builder.create().show();
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });

            // To
            btnDateTo = (TextView) findViewById(R.id.btnDateTo);
            // The default end is 23:59:59 today. The tag keeps the seconds even though the text
            // shows only 23:59.
            DateTime dateTo = DateManagement.LocalConvertToDate(now.getYear(),
                    now.getMonthOfYear(),
                    now.getDayOfMonth(),
                    23,
                    59,
                    59,
                    0);
            btnDateTo.setText(DateManagement.ConverToString(dateTo, "yyyy-MM-dd HH:mm"));
            btnDateTo.setTag(dateTo);
            btnDateTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        LinearLayout ly = (LinearLayout) getLayoutInflater().inflate(R.layout.datetime_pickerdialog, null);
                        final DatePicker dpDateDialog = (DatePicker) ly.findViewById(R.id.dpDateDialog);
                        final TimePicker tpTimeDialog = (TimePicker) ly.findViewById(R.id.tpTimeDialog);

                        // The end picker mirrors the start picker but reads and writes btnDateTo.
                        DateTime selectedDate = (DateTime)btnDateTo.getTag();
                        // DatePicker months are zero-based
                        dpDateDialog.updateDate(selectedDate.getYear(), selectedDate.getMonthOfYear() - 1, selectedDate.getDayOfMonth());

                        if (Build.VERSION.SDK_INT >= 23 ) {
                            tpTimeDialog.setHour(selectedDate.getHourOfDay());
                            tpTimeDialog.setMinute(selectedDate.getMinuteOfHour());
                        }
                        else {
                            tpTimeDialog.setCurrentHour(selectedDate.getHourOfDay());
                            tpTimeDialog.setCurrentMinute(selectedDate.getMinuteOfHour());
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(Filter.this);
                        builder.setView(ly)
                                // Add action buttons
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            int hour = tpTimeDialog.getCurrentHour();
                                            int minute = tpTimeDialog.getCurrentMinute();

                                            // A picked end time gets 0 seconds, so choosing 23:59
                                            // stores 23:59:00, unlike the 23:59:59 default.
                                            DateTime dateTime = DateManagement.LocalConvertToDate(dpDateDialog.getYear(),
                                                    dpDateDialog.getMonth() + 1,
                                                    dpDateDialog.getDayOfMonth(),
                                                    hour,
                                                    minute,
                                                    0,
                                                    0);

                                            btnDateTo.setText(DateManagement.ConverToString(dateTime, "yyyy-MM-dd HH:mm"));
                                            btnDateTo.setTag(dateTime);
                                        }
                                        catch (Exception ex){
                                            ex.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        builder.setTitle(getString(R.string.to_title));
                        builder.create().show();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The home item returns RESULT_CANCELED with an empty intent; super is still called after
        // finish.
        if (id == android.R.id.home) {
            Intent i = new Intent();
            setResult(RESULT_CANCELED, i);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
