/*
 * Shows one list screen whose rows, title and tap behaviour depend on the integer "Type" extra
 * read in onCreate. onCreate maps that integer to enumListType, and LoadControls builds a
 * GenericAdapter subclass for that type, binds it to the ListView and fills it from a list extra
 * ("Data" for message history and work orders, "data" for simple select). In simple-select mode a
 * tap sends the chosen item back as the "result" extra with RESULT_OK and closes the screen. The
 * toolbar home button closes it with RESULT_CANCELED.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;

import java.io.Serializable;
import java.util.ArrayList;

import tracking.solutions.tsofleetbase.entities.GarminMessage;
import tracking.solutions.tsofleetbase.entities.WorkOrders;

public class List extends ActivityBase
{
    //==========Objects==========
    GenericAdapter adapter;
    ListView listView;
    public ProgressDialog progressDialog;
    AdapterView.AdapterContextMenuInfo info;
    //Object to retrieve the custom objects send from the
    //previous activity
    Bundle bundle;
    //==========End==========

    //The different types of list we can use
    public enum enumListType
    {
        /**
         * NONE is also what fromInteger returns for any unmatched number, and LoadControls sets no
         * adapter for it, so only the empty view shows.
         */
        NONE(0),
        MOBILITY_DIRECTOR_HISTORY(1),
        WORK_ORDERS_SEARCH(2),
        SIMPLE_SELECT(3);

        /**
         * This integer is the one callers put in the "Type" extra.
         */
        public int Value = 0;

        enumListType(int i)
        {
            Value = i;
        }

        /**
         * Linear search over the constants by Value. For example, 3 gives SIMPLE_SELECT and 7
         * gives NONE.
         */
        public static enumListType fromInteger(int i)
        {
            for (int idx = 0; idx < values().length; idx++)
            {
                if (values()[idx].Value == i)
                    return values()[idx];
            }
            return NONE;
        }
    }

    //The type used to install this list
    enumListType type;
    Object value;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list);
        // Keeps the soft keyboard hidden when the screen opens, since the screen has no text input
        // to focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ToolbarColor(R.color.blue_tso);
        bundle = getIntent().getExtras();
        // The starting intent must carry extras. A missing "Type" key reads as 0 through
        // Bundle.getInt, which maps to NONE.
        type = enumListType.fromInteger(bundle.getInt("Type"));
        LoadControls();
    }


    //==========Initializing Methods==========
    private void LoadControls()
    {
        //Getting the control references
        listView = (ListView) findViewById(R.id.listview);
        // The empty element is displayed whenever the adapter has no rows, including the NONE case
        // where no adapter is set.
        listView.setEmptyView(findViewById(R.id.emptyElement));
        //Creating the list depending on the type
        switch (type)
        {
            //==========Message History==========
            case MOBILITY_DIRECTOR_HISTORY:
                SetTitle(getString(R.string.notification), R.drawable.icon_back_white, false, true);
                // The empty ArrayList is only a starting value; SetData replaces it with the
                // extra's list below.
                adapter = new GenericAdapter(this, R.layout.item_message_list, new ArrayList<>(),0) {
                    @Override
                    protected void LoadItemView(View view, Object obj, int idx)
                    {
                        try
                        {
                            // Each row expects a GarminMessage. Any other type throws
                            // ClassCastException, which is caught and printed, so that row's text
                            // views are left as they were.
                            GarminMessage info = (GarminMessage) obj;
                            TextView txtItemMessageDate = (TextView) view.findViewById(R.id.txtItemMessageDate);
                            txtItemMessageDate.setText(info.date);
                            TextView txtItemMessage = (TextView) view.findViewById(R.id.txtItemMessage);
                            txtItemMessage.setText(info.message);
                            TextView txtUserFrom = (TextView) view.findViewById(R.id.txtItemMessageFrom);
                            txtUserFrom.setText(info.userName);
                        }
                        catch(Exception ex)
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
                // Unchecked cast: the "Data" extra must hold an ArrayList of GarminMessage put
                // into the intent as a Serializable.
                ArrayList<GarminMessage> info = (ArrayList<GarminMessage>)bundle.get("Data");
                adapter.SetData(info);
                // Tells the ListView to redraw now that SetData has swapped in the new rows.
                adapter.notifyDataSetChanged();
                break;
            case WORK_ORDERS_SEARCH:
                SetTitle(getString(R.string.work_orders), R.drawable.icon_back_white, false, true);
                adapter = new GenericAdapter(this, R.layout.item_work_order_list, new ArrayList<>(),0)
                {
                    @Override
                    protected void LoadItemView(View view, Object obj, int idx)
                    {
                        try
                        {
                            // Rows must be WorkOrders. The four text views show the job number,
                            // unit name, customer name and active date in that order.
                            WorkOrders order = (WorkOrders) obj;
                            TextView txtItemWorkOrderTitle = (TextView) view.findViewById(R.id.txtItemWorkOrderTitle);
                            txtItemWorkOrderTitle.setText(order.JobNumber);
                            TextView txtUnitID = (TextView) view.findViewById(R.id.txtUnitID);
                            txtUnitID.setText(order.UnitName);
                            TextView txtDescription = (TextView) view.findViewById(R.id.txtDescription);
                            txtDescription.setText(order.CustumerName);
                            TextView txtDate = (TextView) view.findViewById(R.id.txtDate);
                            txtDate.setText(order.ActiveDate);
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
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                    {

                    }
                });
                listView.setAdapter(adapter);
                // Same "Data" key as the message history mode, but the list must contain
                // WorkOrders objects.
                ArrayList<WorkOrders> workOrders = (ArrayList<WorkOrders>)bundle.get("Data");
                adapter.SetData(workOrders);
                adapter.notifyDataSetChanged();
                break;
            case SIMPLE_SELECT:
                // The title comes from the caller's lowercase "title" extra rather than a fixed
                // string resource.
                SetTitle(bundle.getString("title"), R.drawable.icon_back_white, false, true);
                adapter = new GenericAdapter(this, R.layout.item_simple_list, new ArrayList<>(),0)
                {
                    @Override
                    protected void LoadItemView(View view, Object obj, int idx)
                    {
                        try
                        {
                            TextView txtItemList = (TextView) view.findViewById(R.id.txtItemList);
                            // Rows show only toString(), so items of any type can be listed here.
                            txtItemList.setText(obj.toString());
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
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                    {
                        try
                        {
                            // The tapped row's object in the adapter's current data.
                            Object value = adapter.getItem(position);
                            Intent intent = new Intent();
                            // The cast throws ClassCastException when the item is not
                            // Serializable. The catch below publishes it and the screen stays open
                            // with no result set.
                            intent.putExtra("result", (Serializable) value);
                            // The result must be set before finish() so the caller receives
                            // RESULT_OK together with the "result" extra.
                            setResult(Activity.RESULT_OK, intent);
                            finish();

                        }
                        catch (Exception ex)
                        {
                            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onItemClick");
                        }
                    }
                });
                listView.setAdapter(adapter);
                // This mode reads the lowercase "data" key, unlike the "Data" key used by the
                // other two modes.
                adapter.SetData((ArrayList<Object>) bundle.get("data"));
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }
    //==========End==========


    //==========Layout Menu Control==========
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Removes any existing menu items, so this screen's toolbar shows only the home button.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            Intent intent = new Intent();
            // The caller sees a cancel with no "result" extra.
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }
        // The base handler still runs after finish(), and true is returned for every item, so the
        // event always counts as handled.
        super.onOptionsItemSelected(item);
        return true;
    }
    //==========End==========

}
