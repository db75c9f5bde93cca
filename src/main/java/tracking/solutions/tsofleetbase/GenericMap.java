/*
 * Shows unit positions as markers on a Google map. The positions come either from the intent's
 * "data" extra as a list, or page by page from unit history. onCreate reads the extras and calls
 * LoadControls, which wires the map-type picker and, for the trace type, a slide-out event list.
 * LoadControls then either calls getMapAsync at once or runs AsyncTask_SearchInfo, whose
 * onPostExecute calls getMapAsync when a non-empty page arrives. onMapReady clears the map and
 * redraws everything from resultList, so each page load repaints from scratch. prevHistory and
 * nextHistory move a 1-based page counter and rerun the task, and all these steps share
 * resultList, bounds, bundle and the page state.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.Units;

/**
 * Implements OnMapReadyCallback so getMapAsync(this) delivers the map to onMapReady, which in
 * historical mode happens once per loaded page.
 */
public class GenericMap extends ActivityBase implements OnMapReadyCallback  {

    SupportMapFragment mapFragment;
    GoogleMap googleMaps;
    /**
     * Units currently drawn. It comes from the "data" extra or from doInBackground, and
     * onMapReady, the list adapter and the info window click handler all read it.
     */
    ArrayList<Units> resultList;
    /**
     * Set by onMapReady: built from all points for traces, null for single points. The map-loaded
     * callback reads it to fit the camera.
     */
    LatLngBounds bounds;
    Object value;
    /**
     * Intent extras. The keys read are title, title_detail, type, isHistorical and data; data is a
     * JSON string when isHistorical is true and a Units list otherwise.
     */
    Bundle bundle;

    TextView pageHistory;
    TextView pageHistoryInit;
    TextView pageHistoryEnd;

    LinearLayout lyListUnits;
    LinearLayout bottomBar, bottomBarLeft, bottomBarRigth;

    ImageButton imgBarRigth, imgBarLeft;
    RadioGroup rgGroupMapType;
    ImageButton imgMapType;

    ImageView btnUnitList;
    ImageView btnUnitListCancel;

    /**
     * Value is the int passed in the "type" extra.
     */
    public enum enumGenericMapType {
        // @formatter:off
        None(0),
        ViewPointsTrace(1),
        ViewPoint(2);
        // @formatter:on
        public int Value = 0;

        enumGenericMapType(int toValue) {
            this.Value = toValue;
        }

        /**
         * Linear search over the constants. An unmatched number such as 5, or a missing "type"
         * extra (getInt gives 0), yields None, for which onMapReady draws no markers and
         * LoadControls sets up no unit list.
         */
        public static enumGenericMapType fromInteger(int x) {
            enumGenericMapType[] values = values();

            for (int index = 0; index < values.length; index++) {
                if (values[index].Value == x)
                    return values[index];
            }

            return enumGenericMapType.None;
        }
    }

    /**
     * 1-based page shown in the label. It starts at 1 whatever page the JSON names, and only
     * prevHistory and nextHistory change it, each before requesting that page.
     */
    Integer xPageHistory = 1;
    String sequenceInit;
    String sequenceEnd;
    /**
     * Recomputed by onPostExecute on each page load; while true, nextHistory refuses to advance.
     */
    boolean endPageHistory = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.fragment_generic_map);
            bundle = getIntent().getExtras();
            String defaultTitle = getString(R.string.units_locator);
            boolean showLogo=true;
            String title=bundle.containsKey("title")? bundle.getString("title"): defaultTitle;
            SetTitle (title, R.drawable.icon_back_white,false,showLogo);

            ToolbarColor(R.color.blue_tso);

            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            CameraPosition camera=(CameraPosition)Registry.GetInstance().GetAttribute("lastZoom");

            // A camera position stored under lastZoom in the shared Registry. When present, a
            // fresh map fragment starting at that position is added to the map container, and
            // mapFragment points at it so later getMapAsync calls reach it.
            if(camera!=null) {
                mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions().camera(camera));
                FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
                tx.add(R.id.map, mapFragment, "");
                tx.commit();
            }

            // Must run after bundle is assigned above, because LoadControls reads the extras and
            // starts the data load.
            LoadControls();
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "onCreate", false);
        }
    }



    /**
     * Steps back one page and refetches it; on page 1 nothing happens. Example: from page 3 it
     * requests page 2, and from page 2 it requests page 1 and labels it as the latest update.
     * endPageHistory is left as is until the next onPostExecute recomputes it.
     */
    public void prevHistory(View view) {
        try {
            if(xPageHistory>=2) {
                xPageHistory--;

                if(xPageHistory==1)
                    pageHistory.setText("Page: " + xPageHistory + " = " + getString(R.string.last_update));
                else
                    pageHistory.setText("Page: " + xPageHistory);

                // Only historical views page. For other views the counter and label change but no
                // request is sent.
                if (bundle.containsKey("isHistorical") && bundle.getBoolean("isHistorical")) {
                    JSONObject obj = new JSONObject(bundle.getString("data"));
                    String dateFrom = obj.getString("dateFrom");
                    String dateTo = obj.getString("dateTo");
                    String unitID = obj.getString("unitID");
                    String shortName = obj.getString("shortName");
                    String rows = obj.getString("rows");
                    String page = String.valueOf(xPageHistory);

                    // resultList is emptied before the request, so until the page arrives an info
                    // window click finds no matching unit.
                    resultList = new ArrayList<Units>();
                    AsyncTask_SearchInfo task = new AsyncTask_SearchInfo(unitID, shortName, dateFrom, dateTo, page, rows);
                    task.execute();

                    Log.d("HISTORY count page: ", String.valueOf(xPageHistory));
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Advances one page unless the last page was already reached, in which case it only shows the
     * end-of-results toast. The counter is raised before the request, so the label shows the new
     * page while it loads.
     */
    public void nextHistory(View view) {
        try
        {
            if(endPageHistory==false) {
                xPageHistory++;

                pageHistory.setText("Page: " + xPageHistory);

                if (bundle.containsKey("isHistorical") && bundle.getBoolean("isHistorical")) {
                    JSONObject obj = new JSONObject(bundle.getString("data"));
                    String dateFrom = obj.getString("dateFrom");
                    String dateTo = obj.getString("dateTo");
                    String unitID = obj.getString("unitID");
                    String shortName = obj.getString("shortName");
                    String rows = obj.getString("rows");
                    String page = String.valueOf(xPageHistory);

                    resultList = new ArrayList<Units>();
                    AsyncTask_SearchInfo task = new AsyncTask_SearchInfo(unitID, shortName, dateFrom, dateTo, page, rows);
                    task.execute();

                    Log.d("HISTORY count page: ", String.valueOf(xPageHistory));
                }
            }else
            {
                ShowToast(getString(R.string.end_of_results), ToastType.Succeed);
            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Binds views and listeners, then starts the data load. It needs bundle set, and it assigns
     * adapter before any getMapAsync call, since onMapReady fills adapter for traces.
     */
    private void LoadControls() {
        try {
            bottomBar = (LinearLayout)findViewById(R.id.bottomBar);
            bottomBarLeft = (LinearLayout)findViewById(R.id.bottomBarLeft);
            bottomBarRigth = (LinearLayout)findViewById(R.id.bottomBarRigth);

            pageHistory = (TextView)findViewById(R.id.textViewHistory);
            if (xPageHistory == 1)
            {
                pageHistory.setText("Page: " + xPageHistory + " - " + getString(R.string.last_update));
            }


            pageHistoryInit = (TextView)findViewById(R.id.textViewHistorySequence);
            pageHistoryEnd =  (TextView)findViewById(R.id.textViewHistorySequenceTo);

            imgBarRigth = (ImageButton)findViewById(R.id.imgBarRigth);
            imgBarLeft = (ImageButton)findViewById(R.id.imgBarLeft);

            rgGroupMapType = (RadioGroup)findViewById(R.id.rgGroupMapType);
            rgGroupMapType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    // googleMaps is assigned only in onMapReady; until then a choice is ignored.
                    if (googleMaps == null)
                        return;
                    if (checkedId == R.id.rbNormal) {
                        googleMaps.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    } else if (checkedId == R.id.rbHybrid) {
                        googleMaps.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    } else if (checkedId == R.id.rbSatelite) {
                        googleMaps.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    } else if (checkedId == R.id.rbTerrain) {
                        googleMaps.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    }
                }
            });

            imgMapType = (ImageButton)findViewById(R.id.imgMapType);

            imgMapType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(rgGroupMapType.getVisibility()==View.VISIBLE)
                    {
                        rgGroupMapType.setVisibility(View.GONE);
                    }else
                    {
                        rgGroupMapType.setVisibility(View.VISIBLE);

                    }
                }
            });

            imgBarRigth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            imgBarLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });



            btnUnitList= (ImageView) findViewById(R.id.btnUnitList);
            btnUnitListCancel= (ImageView) findViewById(R.id.btnUnitListCancel);


            lyListUnits = (LinearLayout) findViewById(R.id.lyListUnits);

            //If is view point an trace
            if(enumGenericMapType.fromInteger(bundle.getInt("type")) == enumGenericMapType.ViewPointsTrace){
                // Only the trace type gets the slide-out event list; the adapter below is created
                // only on this path.
                lyListUnits.setVisibility(View.VISIBLE);
                btnUnitList.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewGroup.LayoutParams params = lyListUnits.getLayoutParams();
                        Display display = getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        // Half the screen width, for example 540 px on a 1080 px wide display.
                        params.width = size.x/2;

                        // The open button hides while the list is expanded; the cancel button or a
                        // map click shows it again.
                        btnUnitList.setVisibility(View.GONE);
                        lyListUnits.setLayoutParams(params);
                    }
                });

                btnUnitList.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View touchedView, MotionEvent event) {
                        switch(event.getAction()){
                            case MotionEvent.ACTION_DOWN:
                                float x1 = event.getX();
                                float y1 = event.getY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                float x2 = event.getX();
                                float y2 = event.getY();
                                // getX is relative to the touched button, so a negative x means
                                // the finger has dragged left past the button's left edge. That
                                // opens the list just as a tap does.
                                if((x2-0)<0){
                                    // Expand the unit list to half the screen width
                                    ViewGroup.LayoutParams params = lyListUnits.getLayoutParams();
                                    Display display = getWindowManager().getDefaultDisplay();
                                    Point size = new Point();
                                    display.getSize(size);
                                    params.width = size.x/2;

                                    btnUnitList.setVisibility(View.GONE);
                                    lyListUnits.setLayoutParams(params);
                                }
                                break;
                        }

                        // Returning false leaves the touch to the view too, so a tap still clicks.
                        return false;
                    }
                });


                btnUnitListCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ViewGroup.LayoutParams params = lyListUnits.getLayoutParams();
                        // Collapsing sets the panel's width to the open button's layout width.
                        params.width =btnUnitList.getLayoutParams().width;

                        btnUnitList.setVisibility(View.VISIBLE);
                        lyListUnits.setLayoutParams(params);
                    }
                });


                // Each row shows the event name, then date and address on two lines, and an icon
                // chosen from the event code and direction.
                adapter = new GenericAdapter(this, R.layout.item_simple_list_map, new ArrayList<>(), 0) {
                    @Override
                    protected void LoadItemView(View view, Object object, int position) {
                        try {
                            Units data = (Units)object;
                            TextView txtItem = (TextView) view.findViewById(R.id.txtItemList) ;
                            txtItem.setText(data.EventName);

                            TextView txtItemSubList = (TextView) view.findViewById(R.id.txtItemSubList) ;
                            txtItemSubList.setText(data.EventDate + System.getProperty("line.separator") + data.Address);

                            ImageView flag = (ImageView) view.findViewById(R.id.imgIcon) ;
                            flag.setImageDrawable(UnitsLocator.getIconEventDrawable(GenericMap.this, data.EventCode, data.Direction));


                        } catch (Exception e) {
                            ExceptionManager.Publish(e, getClass().getSimpleName(), "LoadItemView");
                        }
                    }

                    @Override
                    protected boolean ContainsString(Object object, CharSequence constraint) {
                        // An item matches when its lowercased toString starts with the constraint.
                        return object.toString().toLowerCase().startsWith(constraint.toString());
                    }
                };

                ListView list = (ListView) findViewById(R.id.listview);
                list.setAdapter(adapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        try {

                            Units item = (Units) adapter.getItem(position);
                            LatLng latLng = new LatLng(item.Latitude, item.Longitude);
                            // Centres on the tapped event at zoom 15. googleMaps is already set
                            // once the list has rows, since the adapter's data is only set inside
                            // onMapReady.
                            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLng, 15);
                            googleMaps.animateCamera(cu);

                        } catch (Exception e) {
                            ExceptionManager.Publish(e, getClass().getSimpleName(), "onItemClick");
                        }
                    }
                });
            }

            //If is view point an trace with history
            if(bundle.containsKey("isHistorical") && bundle.getBoolean("isHistorical")){
                // Historical mode: data is a JSON string with the query fields. The first request
                // uses the JSON's own page value and later ones use xPageHistory. The map is
                // requested only when the results arrive.
                JSONObject obj = new JSONObject(bundle.getString("data"));
                String dateFrom = obj.getString("dateFrom");
                String dateTo = obj.getString("dateTo");
                String unitID = obj.getString("unitID");
                String shortName = obj.getString("shortName");
                String page = obj.getString("page");
                String rows = obj.getString("rows");

                resultList=new ArrayList<Units>();
                AsyncTask_SearchInfo task = new AsyncTask_SearchInfo(unitID, shortName, dateFrom, dateTo, page,rows);
                task.execute();


            }else {
                // Non-historical mode: data already holds the Units list, so the map is requested
                // at once.
                resultList=(ArrayList<Units>)bundle.get("data");
                mapFragment.getMapAsync(this);
            }


        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "LoadControls");
        }
    }


    /**
     * Created in LoadControls for the trace type only and filled with resultList in onMapReady.
     */
    GenericAdapter adapter;
    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            googleMaps = googleMap;
            googleMaps.getUiSettings().setMapToolbarEnabled(false);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            googleMaps.clear();

            // The info window adapter gets the text isHistorical only when that extra is true;
            // getBoolean gives false when the key is absent.
            googleMaps.setInfoWindowAdapter(new CustomMakerAdapter(getLayoutInflater(), bundle.getBoolean("isHistorical") ? "isHistorical" : ""));

            googleMaps.getUiSettings().setMapToolbarEnabled(false);

            googleMaps.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Returning false keeps the map's default marker behaviour, which centres on
                    // the marker and opens its info window.
                    return false;
                }
            });

            googleMaps.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng currentLatLng) {
                    //If is view point an trace
                    if(enumGenericMapType.fromInteger(bundle.getInt("type")) == enumGenericMapType.ViewPointsTrace) {

                        // Same collapse as the cancel button: the panel shrinks to the open
                        // button's width and that button reappears.
                        ViewGroup.LayoutParams params = lyListUnits.getLayoutParams();
                        params.width = btnUnitList.getLayoutParams().width;

                        btnUnitList.setVisibility(View.VISIBLE);
                        lyListUnits.setLayoutParams(params);
                    }
                }
                });

            googleMaps.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    try {
                        // The marker title holds nine fields joined with "=": ShortName, Address,
                        // Speed, Direction, EventName, EventDate, ID, DriverName, Sequence. Index
                        // 6 is therefore the unit ID matched against resultList.
                        String[] columns = marker.getTitle().split("=");

                        Iterator<Units> iterator = resultList.iterator();

                        while (iterator.hasNext()) {

                            Units unit = iterator.next();
                            if (columns[6].equals(unit.ID)) {
                                Intent intent = new Intent(GenericMap.this, ListResults.class);
                                intent.putExtra("type", ListResults.enumResultType.UnitsDetails.Value);
                                intent.putExtra("unitInfo", unit);
                                if (bundle.containsKey("title_detail"))
                                    intent.putExtra("title", bundle.getString("title_detail"));

                                // Only the first unit whose ID matches is opened; the break ends
                                // the search.
                                startActivityForResult(intent, 1002);
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "googleMap.setOnInfoWindowClickListener", false);
                    }

                }
            });

            enumGenericMapType type=enumGenericMapType.fromInteger(bundle.getInt("type"));
            switch (type) {
                case ViewPointsTrace:
                    //If is view point an trace

                    adapter.SetData(resultList);
                    adapter.notifyDataSetChanged();

                    // Markers are added in list order and the polyline joins them in that same
                    // order, so the trace follows resultList. Every point also widens the bounds
                    // used for the camera fit.
                    PolylineOptions lineOptions = new PolylineOptions();
                    for (int i = 0; i < resultList.size(); i++) {
                        Units item = resultList.get(i);
                        builder.include(new LatLng(item.Latitude, item.Longitude));
                        googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(item.Latitude, item.Longitude))
                                .title(item.ShortName + "="+ item.Address + "=" + item.Speed + "="+ item.Direction + "=" + item.EventName + "=" + item.EventDate + "=" + item.ID + "="+ item.DriverName +"="+ item.Sequence)
                                .snippet(item.Address)
                                .icon(UnitsLocator.getIconEventMaker(item.EventCode, item.Direction)));
                        lineOptions.add(new LatLng(item.Latitude.doubleValue(), item.Longitude.doubleValue()));
                    }

                    googleMaps.addPolyline(lineOptions.width(3).color(Color.BLUE).geodesic(true));
                    // build() needs at least one included point. A historical page only reaches
                    // here when non-empty, because onPostExecute calls getMapAsync only then.
                    bounds = builder.build();
                    break;
                case ViewPoint:
                    // Single-point view: bounds stays null, so the map-loaded fit is skipped. The
                    // camera animates to each marker in turn and ends on the last one at zoom 15.
                    bounds=null;
                    for (int i = 0; i < resultList.size(); i++) {
                        Units item = resultList.get(i);

                        builder.include(new LatLng(item.Latitude, item.Longitude));
                        googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(item.Latitude, item.Longitude))
                                .title(item.ShortName + "="+ item.Address + "=" + item.Speed + "="+ item.Direction + "=" + item.EventName + "=" + item.EventDate + "=" + item.ID + "="+ item.DriverName +"="+ item.Sequence)
                                .snippet(item.Address)
                                .icon(UnitsLocator.getIconEventMaker(item.EventCode, item.Direction)));

                        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(item.Latitude, item.Longitude), 15);
                        googleMaps.animateCamera(cu);
                    }

                    break;
                default:
                    break;
            }

            // The fit waits for the map to finish loading, because newLatLngBounds with padding
            // needs the map's laid-out size.
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    try {
                        if (bounds != null) {
                            // 200 px of padding keeps edge markers clear of the screen border. A
                            // fit closer than zoom 15, for example a single point, is brought back
                            // to 15. The fit is moved at once, so the zoom read below is the fit's.
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 200);
                            googleMaps.moveCamera(cu);

                            float currentZoomLevel = googleMaps.getCameraPosition().zoom;
                            if(currentZoomLevel > 15.0f)
                                googleMaps.animateCamera(CameraUpdateFactory.zoomTo(15));
                        }
                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "googleMap.setOnMapLoadedCallback", false);
                    }
                }
            });

        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "onMapReady");
        }
    }



    // Region Options Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing before super leaves the menu with only what the base class adds.
        menu.clear();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back icon ends the screen with RESULT_CANCELED; every item is reported as
        // handled.
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        }

        super.onOptionsItemSelected(item);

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
 // endregion


    private class AsyncTask_SearchInfo extends AsyncTask<Context, String, Integer> {

        /**
         * Loads one page of unit history off the main thread into resultList; onPostExecute then
         * draws it, warns or closes the screen. serverMessage holds the server's text for a non-OK
         * code, shown when that code maps to SERVERMESSAGE.
         */
        private String serverMessage = "";
        String dateFrom = "";
        String dateTo = "";
        String unitID = "";
        String shortName = "";
        String page="";
        String rows="";


        public AsyncTask_SearchInfo(String unitID, String shortName, String dateFrom, String dateTo) {
            this.dateFrom=dateFrom;
            this.dateTo=dateTo;
            this.unitID=unitID;
            this.shortName=shortName;

        }

        public AsyncTask_SearchInfo(String unitID, String shortName, String dateFrom, String dateTo, String page, String rows) {
            this.dateFrom=dateFrom;
            this.dateTo=dateTo;
            this.unitID=unitID;
            this.shortName=shortName;
            this.page=page;
            this.rows=rows;

        }


        /**
         * Shows an indeterminate progress dialog; onPostExecute's finally block dismisses it
         * whatever the outcome.
         */
        @Override
        protected void onPreExecute() {
            //Display progress dialog
            progressDialog = ProgressDialog.show(GenericMap.this, "", getString(R.string.getting_information), true);
        }


        @Override
        protected Integer doInBackground(Context... params) {
            // Stays -1 when the call leaves no result object. Otherwise it is the result's error
            // code value, or 10 after an exception, and onPostExecute maps each back with
            // fromInteger.
            int toReturn = -1;

            try {
                OperationLogic opBl = new OperationLogic();
                Registry registry = Registry.GetInstance();
                // resultList is replaced here on the background thread, and onPostExecute reads
                // the new list on the main thread.
                resultList = opBl.getUnitsHistory(registry.GetAttributeAsString("Token"), unitID, shortName, dateFrom, dateTo, page, rows);

                if (opBl.result != null) {
                    toReturn = opBl.result.ErrorCode.getValue();
                    if (opBl.result.ErrorCode != beRestCallResult.enumErrorCode.OK) {
                        this.serverMessage = opBl.result.Result;
                    }
                }

            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "doInBackground");
                toReturn = 10;
            }

            return toReturn;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            try {

                super.onProgressUpdate(values);
            } catch (Exception e) {
                ExceptionManager.Publish(e, getClass().getSimpleName(), "onProgressUpdate");
            }
        }


        @Override
        protected void onPostExecute(Integer result) {
            try {
                super.onPostExecute(result);

                // Codes not named in the switch fall to default and do nothing beyond the dialog
                // dismissal in finally.
                beRestCallResult.enumErrorCode code = beRestCallResult.enumErrorCode.fromInteger(result);

                switch (code) {

                    case OK:
                        if (resultList.size() > 0) {

                            // The labels are rewritten for every row. After the loop the end label
                            // shows the first row's Sequence and the start label the last row's;
                            // for example, sequences 120, 119, 118 give "to 120" and "sequence
                            // 118".
                            for(int i=0; i<resultList.size(); i++) {

                                Units row= resultList.get(i);

                                Units firstRow= resultList.get(0);

                                pageHistoryEnd.setText(getString(R.string.to) + " " + firstRow.Sequence);
                                sequenceInit =row.Sequence;
                                pageHistoryInit.setText(getString(R.string.sequence)+ " "+ sequenceInit);

                                // The last row decides endPageHistory: TotalItems equal to
                                // MarkerName, ignoring case, marks the final page. A toast is
                                // shown for each matching row.
                                if((row.TotalItems).equalsIgnoreCase(row.MarkerName)){
                                    endPageHistory =true;
                                    ShowToast(getString(R.string.end_of_results), ToastType.Succeed);
                                }else
                                    endPageHistory =false;

                            }
                            // Drawing happens only for a non-empty page; onMapReady then repaints
                            // the map for it.
                            mapFragment.getMapAsync(GenericMap.this);
                        }

                        //If result empty, inform and close
                        if (resultList.size() == 0) {
                            ShowToast(getString(R.string.record_not_avaible), ToastType.Warning);
                            finish();
                        }

                        break;
                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        // Connection error
                        ShowToast(getString(R.string.error_connection), ToastType.Warning);
                        break;
                    case SERVERMESSAGE:
                        // Server exception
                        ShowToast(this.serverMessage, ToastType.Warning);
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onPostExecute");
            } finally {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }
}
