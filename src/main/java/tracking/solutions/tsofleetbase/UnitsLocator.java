/*
 * Shows fleet units on a Google map with a side list, reloads their positions from the server, and
 * lets the user act on one chosen unit. The map arrives asynchronously. Its ready callback
 * restores the camera saved under the registry key "lastZoom", wires marker, info-window and map
 * clicks, and starts the first AsyncTask_LoadInfo. Each load fetches units using the registry
 * token and unit preference, clears the map, adds a marker for each unit that is neither asleep
 * nor suspended, fits the camera to those markers and refills the list adapter. Marker clicks and
 * list taps set unitSelected, which the action buttons read. A switch arms a repeating 30-second
 * alarm whose broadcast triggers the same reload.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import exceptions.ExceptionManager;

import general.Registry;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.Units;

import utilities.Utilities;

/**
 * Extends SupportMapFragment but inflates its own layout and drives a child map fragment found by
 * R.id.map; the lifecycle forwards below go to that child.
 */
public class UnitsLocator extends SupportMapFragment
{
	public static final String TAG = "unitsLocatorMap";
	/**
	 * Camera box built from the markers of the latest successful load; it is only set when at
	 * least one marker was added.
	 */
	LatLngBounds bounds;
	/**
	 * Null until the child fragment's onMapReady runs; the handlers that call it directly rely on
	 * the map being ready by then.
	 */
	GoogleMap googleMap;
	SupportMapFragment mapFragment;
	GenericAdapter adapter;
	Switch swcMyPosition;
	Switch swcRefresh;
	ImageButton imgRefresh;
	ProgressDialog progressDialog;
	RadioGroup rgGroupMapType;
	LinearLayout bottomBar;
	ImageButton imgMapType;
	LinearLayout MapType;
	/**
	 * Broadcast intent for the refresh alarm; it is created when the refresh switch turns on and
	 * used to cancel that same alarm later.
	 */
	PendingIntent pendingIntent;
	LinearLayout lybtnVideo;
	/**
	 * Assigned on the background thread of each load; marker clicks and info-window clicks search
	 * it by unit ID.
	 */
	ArrayList<Units> unitsList;
	/**
	 * Zoom-toggle state: isZoomIn is true while the camera sits at the close-up level, and
	 * currentZoom holds the zoom to return to.
	 */
	float currentZoom =0;
	boolean isZoomIn = false;
	ImageView btnVideo;
	ImageView btnStreetView;
	ImageView btnHistorical;
	ImageView btnFindClosest;
	ImageView btnUnitLock;
	ImageView btnZoom;
	ImageView btnInfoDetail;
	ImageView btnUnitList;
	ImageView btnUnitListCancel;
	LinearLayout lyListUnits;
	LinearLayout lyButtonsUnit;
	/**
	 * Markers added by the latest load, in result-list order; list taps find a unit's marker
	 * through its snippet, which holds the unit ID.
	 */
	ArrayList<Marker> listMakers;
	/**
	 * Unit the action buttons act on; set by a marker click or a list tap, and null until one of
	 * those happens.
	 */
	Units unitSelected = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
		// called.
		setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
       // Clearing first drops items left by other screens, so only this fragment's filter entry
       // shows.
       menu.clear();
		// For application ID 69 no filter item is added, so the menu stays empty.
		if(Registry.GetInstance().coreAppInfo.GetApplicationID() != 69) {
			MenuItem item= menu.add(0, 0, 0, getString(R.string.title_filter));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
       super.onCreateOptionsMenu(menu,inflater);
    }
	/**
	 * Request codes passed to startActivityForResult; only RESULT_UNITFILTER is checked in
	 * onActivityResult.
	 */
	int RESULT_UNITFILTER = 1001;
	int RESULT_UNITDETAILS = 1002;
	int RESULT_STREEVIEW = 1003;
	int RESULT_VIDEO = 1004;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {	
		// No item ID is checked: every selection opens FilterUnits in multiple-selection mode, and
		// a RESULT_OK from it triggers a reload in onActivityResult.
		Intent intent = new Intent(getActivity(), FilterUnits.class);	
		intent.putExtra("Type",FilterUnits.enumFilterUnitsType.MULTIPLE.Value);
		startActivityForResult(intent, RESULT_UNITFILTER);
		return super.onOptionsItemSelected(item);
    }
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	
		super.onCreateView(inflater,container, savedInstanceState);		
	   View rootView = inflater.inflate(R.layout.fragment_units_locator, container, false);			
		try
		{
			// Keeps the soft keyboard hidden while this map screen is shown.
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			 rgGroupMapType =(RadioGroup) rootView.findViewById(R.id.rgGroupMapType);
			 bottomBar = (LinearLayout)rootView.findViewById(R.id.bottomBar);			
			 MapType = (LinearLayout)rootView.findViewById(R.id.MapType);  
			 // Maps each radio button to a map type; an ID that matches none of the four leaves
			 // the current type unchanged.
			 rgGroupMapType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				 @Override
				 public void onCheckedChanged(RadioGroup group, int checkedId) 
				 {
					 if(checkedId == R.id.rbNormal)
					 {
						 googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL); 
					 }
					 else if(checkedId == R.id.rbHybrid)
					 {
						 googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID); 
					 }
					 else if(checkedId == R.id.rbSatelite)
					 {
						 googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE); 
					 }
					 else if(checkedId == R.id.rbTerrain)
					 {
						 googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN); 
					 }
				 }
			 });
			 imgMapType = (ImageButton)rootView.findViewById(R.id.imgMapType);
			 imgMapType.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 // The map-type button toggles the radio group between shown and gone.
					 if(rgGroupMapType.getVisibility()==View.VISIBLE)
					 {					
						 rgGroupMapType.setVisibility(View.GONE);
					 }
					 else
					 {
						 rgGroupMapType.setVisibility(View.VISIBLE);
					 }
				 }
			 });
			 swcRefresh = (Switch)rootView.findViewById(R.id.swcRefresh);
			 imgRefresh = (ImageButton)rootView.findViewById(R.id.imgRefresh);
			 // Registering a listener makes the bar clickable, so taps on it are consumed by the
			 // bar instead of reaching views behind it.
			 bottomBar.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {

				 }
			 });
			 imgRefresh.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) 
				 {               
					 // Clears old markers and hides the unit action bar before reloading, since
					 // the current selection no longer matches a drawn marker.
					 googleMap.clear();	   
					 lyButtonsUnit.setVisibility(View.GONE);
					 new AsyncTask_LoadInfo().execute(getActivity());
				 }
			 });
			 swcRefresh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				 @Override
				 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				 {
					 try 
					 {
						 // Turning the switch on registers breceiver for the custom action and
						 // sets an alarm that broadcasts that same action.
						 if(isChecked)
						 {
							getActivity().registerReceiver(breceiver, new IntentFilter("tsoflet.RefrestUnitsLocator"));
							 AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
							 Intent intent = new Intent("tsoflet.RefrestUnitsLocator");
							 pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);			
							 // RTC_WAKEUP with the current time fires the first broadcast right
							 // away, then every 30000 ms (30 seconds); each broadcast makes
							 // breceiver run a full reload.
							 am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 30000,pendingIntent);
							 
						 }
						 else
						 {
							 AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
							 // Cancels using the stored pendingIntent; the receiver stays
							 // registered until onDestroy.
							 am.cancel(pendingIntent);
						 }
					
						
					} 
					 catch (Exception e)
					{
						ExceptionManager.Publish( e, getClass().getSimpleName(), "googleMap.setOnCheckedChangeListener");
					}
				 }
			 });
			 swcMyPosition = (Switch)rootView.findViewById(R.id.swcMyPosition);
			 swcMyPosition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				 @Override
				 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				 {
					 try 
					 {
						// setMyLocationEnabled throws a SecurityException without location
						// permission; the catch publishes it instead of letting the switch crash
						// the screen.
						googleMap.setMyLocationEnabled(isChecked);
					} 
					 catch (Exception e)
					{
						ExceptionManager.Publish( e, getClass().getSimpleName(), "googleMap.setOnCheckedChangeListener");
					}
				 }
			 });
			 // The map lives in a child fragment; everything that uses googleMap is set up inside
			 // the ready callback below.
			 mapFragment =  (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
			 mapFragment.getMapAsync(new OnMapReadyCallback() {
				 @Override
				 public void onMapReady(GoogleMap mapg) 
				 {
					 googleMap = mapg;
					 CameraPosition cameraPosition = googleMap.getCameraPosition();
					 // Restores the camera that onDestroyView or onDestroy stored in the registry,
					 // so returning to this screen keeps the last view.
					 CameraPosition pos = (CameraPosition)Registry.GetInstance().GetAttribute("lastZoom");
					 if(pos != null)
					 {
						 googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
					 }

					 CustomMakerAdapter makerAdapter = new CustomMakerAdapter(getActivity().getLayoutInflater() );
					 googleMap.setInfoWindowAdapter(makerAdapter);
					 // Hides the map toolbar that Google Maps otherwise shows when a marker is
					 // tapped.
					 googleMap.getUiSettings().setMapToolbarEnabled(false);
					 googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
						 @Override
						 public boolean onMarkerClick(Marker marker) 
						 {
							 try 
							 {
								 lyButtonsUnit.setVisibility(View.VISIBLE);
								 // Marker titles are the '='-joined fields built in onPostExecute:
								 // ShortName, Address, Speed, Direction, EventName, time, ID, and
								 // so on, so index 6 is the unit ID.
								 String strTitle = marker.getTitle();
								 String[] vals = strTitle.split("=");
								 // The loop does not break, so the last unit with a matching ID
								 // becomes unitSelected; the video row shows only for units with
								 // HasVideo.
								 for(Units un:unitsList)
								 {
									 if(vals[6].equals(un.ID))
									 {
										 unitSelected = un;
										 if(unitSelected.HasVideo)
										 {
											 lybtnVideo.setVisibility(View.VISIBLE);
										 }
										 else
										 {
											 lybtnVideo.setVisibility(View.GONE);
										 }
									 }
								 }
							} 
							 catch (Exception e)
							{
								ExceptionManager.Publish( e, getClass().getSimpleName(), "googleMap.setOnMarkerClickListener");			
							}
							 // Returning false keeps the default marker behavior, so the map still
							 // centers on the marker and opens its info window.
							 return false;
						 }
					 });

					 googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
						 @Override
						 public void onInfoWindowClick(Marker marker)
						 {
							 try 
							 {

								 String strTitle = marker.getTitle();
								 String[] vals = strTitle.split("=");
								 for(Units un:unitsList)
								 {
									 // Opens ListResults with the details of the first unit whose
									 // ID equals title field 6.
									 if(vals[6].equals(un.ID))
									 {
										 Intent intent = new Intent(getActivity(), ListResults.class);	
										 intent.putExtra("type",ListResults.enumResultType.UnitsDetails.Value);
										 intent.putExtra("unitInfo",un);
										 // Started from the activity, so its result reaches the
										 // activity's onActivityResult rather than this
										 // fragment's.
										 getActivity().startActivityForResult(intent, RESULT_UNITDETAILS);
										 break;
									 }
								 }
								 
							} 
							 catch (Exception e)
							{
								ExceptionManager.Publish( e, getClass().getSimpleName(), "googleMap.setOnInfoWindowClickListener");
							}
						 }
					 });
					 googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
						 @Override
						 public void onMapClick(LatLng point) 
						 {
							 // A tap on empty map hides the unit action bar and collapses the side
							 // list back to the width of the list button.
							 lyButtonsUnit.setVisibility(View.GONE);
							 ViewGroup.LayoutParams params = lyListUnits.getLayoutParams();
							 params.width = btnUnitList.getLayoutParams().width ;
							 btnUnitList.setVisibility(View.VISIBLE);
							 lyListUnits.setLayoutParams(params);
						 }
					 });
					 googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
						 @Override
						 public void onMapLoaded() {

							 CameraPosition pos = googleMap.getCameraPosition();
						 	// Once tiles load, a camera closer than zoom 15 is pulled back to 15.
						 	// For example, a restored zoom of 18 animates to 15, while 12 is left
						 	// alone.
						 	if(pos.zoom > 15)
						 	{
								googleMap.animateCamera(CameraUpdateFactory.zoomTo(15) );
						 	}
						 }

					 });
					 // The first load starts only after the map exists, because onPostExecute
					 // clears and draws on googleMap.
					 new AsyncTask_LoadInfo().execute(getActivity());


				 }
			 });
			 
			 // The unit action buttons set up below all read unitSelected.
			 lybtnVideo = (LinearLayout)rootView.findViewById(R.id.lybtnVideo);
			 btnVideo = (ImageView)rootView.findViewById(R.id.btnVideo);
			 btnStreetView = (ImageView)rootView.findViewById(R.id.btnStreetView);
			 btnHistorical = (ImageView)rootView.findViewById(R.id.btnHistorical);
			 btnFindClosest = (ImageView)rootView.findViewById(R.id.btnFindClosest);
			 btnUnitLock = (ImageView)rootView.findViewById(R.id.btnUnitLock);
			 btnZoom = (ImageView)rootView.findViewById(R.id.btnZoom);
			 btnInfoDetail = (ImageView)rootView.findViewById(R.id.btnInfoDetail);
			 btnVideo.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View view)
				 {
					 Intent intent = new Intent(getActivity(), VideoMultichannels.class);
					 intent.putExtra("unitInfo",unitSelected);
					 // Started from the fragment, so its result comes back to this fragment's
					 // onActivityResult.
					 UnitsLocator.this.startActivityForResult(intent,RESULT_VIDEO);
				 }
			 });
			 btnHistorical.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View view)
				 {
					 try {
						 // Switches screens through MainActivity's drawer handler with a JSON
						 // option holding title, icon and key; the key 'HL' goes with the
						 // historical-location title.
						 MainActivity activity = (MainActivity)UnitsLocator.this.getActivity();
						 JSONObject option = new JSONObject();
						 option.put("title",getString(R.string.historical_location));
						 Drawable dr = ResourcesCompat.getDrawable(getResources(),R.drawable.historialocations,null);
						 option.put("icon",dr);
						 option.put("key","HL");
						 activity.onNavigationDrawerItemSelected(option);
					 } catch (Exception e) {
						 e.printStackTrace();
					 }
				 }
			 });
			 btnFindClosest.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View view)
				 {
					 try {
						 // Same drawer hand-off, with key 'FC' and the find-closest title.
						 MainActivity activity = (MainActivity)UnitsLocator.this.getActivity();
						 JSONObject option = new JSONObject();
						 option.put("title",getString(R.string.find_closest));
						 Drawable dr = ResourcesCompat.getDrawable(getResources(),R.drawable.find,null);
						 option.put("icon",dr);
						 option.put("key","FC");
						 activity.onNavigationDrawerItemSelected(option);
					 } catch (Exception e) {
						 e.printStackTrace();
					 }
				 }
			 });
			 btnUnitLock.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View view)
				 {
					 try {
						 // Same drawer hand-off, with key 'UG', the unit-lock title and the
						 // geofences icon.
						 MainActivity activity = (MainActivity)UnitsLocator.this.getActivity();
						 JSONObject option = new JSONObject();
						 option.put("title",getString(R.string.unit_lock));
						 Drawable dr = ResourcesCompat.getDrawable(getResources(),R.drawable.geofences,null);
						 option.put("icon",dr);
						 option.put("key","UG");
						 activity.onNavigationDrawerItemSelected(option);

					 } catch (Exception e) {
						 e.printStackTrace();
					 }
				 }
			 });
			 btnStreetView.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View view)
				 {
					 Intent intent = new Intent(getActivity(), StreetViewMap.class);
					 intent.putExtra("unitInfo",unitSelected);
					 UnitsLocator.this.startActivityForResult(intent,RESULT_STREEVIEW);
				 }
			 });
			 btnZoom.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View view)
				 {
					 // The first tap saves the current zoom and zooms to 17 on the selected unit;
					 // the second tap returns to the saved zoom, still centered on that unit. For
					 // example, from zoom 11 the camera goes to 17, then back to 11.
					 if(isZoomIn)
					 {
						 isZoomIn = false;
						 btnZoom.setImageBitmap(BitmapFactory.decodeResource(UnitsLocator.this.getResources(), R.drawable.zoom_in));
						 CameraPosition cameraPosition = new CameraPosition.Builder()
								 .target(new LatLng(unitSelected.Latitude, unitSelected.Longitude))      // Sets the center of the map to the selected unit
								 .zoom(currentZoom)                   // Sets the zoom
								 .build();                   // Creates a CameraPosition from the builder

						 googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					 }
					 else
					 {
						 isZoomIn = true;
						 // Saved before the camera moves, so the next tap can restore it.
						 currentZoom = googleMap.getCameraPosition().zoom;
						 btnZoom.setImageBitmap(BitmapFactory.decodeResource(UnitsLocator.this.getResources(), R.drawable.zoom_out));
						 CameraPosition cameraPosition = new CameraPosition.Builder()
								 .target(new LatLng(unitSelected.Latitude, unitSelected.Longitude))      // Sets the center of the map to the selected unit
								 .zoom(17)                   // Sets the zoom
								 .build();                   // Creates a CameraPosition from the builder
						 googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					 }
				 }
			 });
			 btnInfoDetail.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View view)
				 {
					 try
					 {
						 Intent intent = new Intent(getActivity(), ListResults.class);
						 intent.putExtra("type",ListResults.enumResultType.UnitsDetails.Value);
						 intent.putExtra("unitInfo",unitSelected);
						 // Same details screen as an info-window click, started from the activity
						 // so the result goes there.
						 getActivity().startActivityForResult(intent, RESULT_UNITDETAILS);

					}
					 catch (Exception e)
					{
						ExceptionManager.Publish( e, getClass().getSimpleName(), "googleMap.setOnInfoWindowClickListener");
					}
				 }
			 });
			 btnUnitList = (ImageView)rootView.findViewById(R.id.btnUnitList);
			 btnUnitListCancel = (ImageView)rootView.findViewById(R.id.btnUnitListCancel);
			 lyListUnits = (LinearLayout)rootView.findViewById(R.id.lyListUnits);
			 lyButtonsUnit = (LinearLayout)rootView.findViewById(R.id.lyButtonsUnit);

			 btnUnitList.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View view)
				 {
					 // Expands the side list to half the display width, so a 1080-pixel-wide
					 // display gives 540 pixels; the list button hides while the list is expanded.
					 ViewGroup.LayoutParams params = lyListUnits.getLayoutParams();
					 Display display = getActivity().getWindowManager().getDefaultDisplay();
					 Point size = new Point();
					 display.getSize(size);
					 params.width = size.x/2;
					 btnUnitList.setVisibility(View.GONE);
					 lyListUnits.setLayoutParams(params);
				 }
			 });
			 btnUnitList.setOnTouchListener(new View.OnTouchListener() {
				 @Override
				 public boolean onTouch(View view, MotionEvent motionEvent)
				 {   				 
					 // Returning true consumes every touch event delivered to the list button.
					 boolean _Handled = true;				
					 switch( motionEvent.getAction() )
					 {
						 case MotionEvent.ACTION_DOWN:
						
							 float x = motionEvent.getX();
							 float y = motionEvent.getY();
							 break;
						 case MotionEvent.ACTION_MOVE:
							 float nx = motionEvent.getX();
							 float ny = motionEvent.getY();							 			
							 // Touch x is relative to the button's left edge, so a negative dx
							 // means the finger moved left of the button; that opens the list the
							 // same way as a click.
							 float dx = nx - 0;
							 if(dx < 0) // Abrir
							 {
								 ViewGroup.LayoutParams params = lyListUnits.getLayoutParams();
								 Display display = getActivity().getWindowManager().getDefaultDisplay();
								 Point size = new Point();
								 display.getSize(size);
								 params.width = size.x/2;
								 btnUnitList.setVisibility(View.GONE);
								 lyListUnits.setLayoutParams(params);
							 }			 		 
						 // ACTION_MOVE falls through into this empty case, so nothing more happens
						 // after the list opens.
						 case MotionEvent.ACTION_CANCEL:								
					 }
					 return _Handled;
				 }
			 });
			 btnUnitListCancel.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View view)
				 {
					 ViewGroup.LayoutParams params = lyListUnits.getLayoutParams();
					 // Collapses the list to the list button's width and shows the button again.
					 params.width = btnUnitList.getLayoutParams().width ;
					 btnUnitList.setVisibility(View.VISIBLE);
					 lyListUnits.setLayoutParams(params);
				 }
			 });
			 // The adapter starts empty; each successful load replaces its data with the full
			 // result list.
			 adapter = new GenericAdapter(
					 getActivity(), 
					 R.layout.item_simple_list_map, 
					 new ArrayList()
					 ,0
					 )
			 {
				 @Override
				 protected void LoadItemView(View view, Object item, final int position)
				 {	
					 try
					 {
						 Units unit= (Units)item;				
						 TextView txtItemList= (TextView)view.findViewById(R.id.txtItemList);
						 txtItemList.setText(unit.ShortName);				 
						 TextView txtItemSubList= (TextView)view.findViewById(R.id.txtItemSubList);	
						 // The subtitle stacks event name, event date and address on separate
						 // lines.
						 txtItemSubList.setText(unit.EventName + System.getProperty("line.separator") 
								 + unit.EventDate+ System.getProperty("line.separator") 
								 + unit.Address);	
						 ImageView imgIcon= (ImageView)view.findViewById(R.id.imgIcon);
						 // Uses the same event-code mapping as the map markers, through
						 // getIconEvent.
						 imgIcon.setImageDrawable(UnitsLocator.getIconEventDrawable(UnitsLocator.this.getActivity(),unit.EventCode, unit.Direction));
					
					}
		        	 catch (Exception e)
		     	    {
		     	    	ExceptionManager.Publish( e, getClass().getSimpleName(), "LoadItemView");
		     	    }
				 }	 
				 
				@Override
			    protected boolean ContainsString(Object item, CharSequence constraint) 
			    {
			    	// Matching is by prefix of toString(), ignoring case (the adapter lowercases the constraint).
			    	return item.toString().toLowerCase().startsWith(constraint.toString());
			    }
			 };		 
			 ListView listview = (ListView) rootView.findViewById(R.id.listview);			
			 listview.setAdapter(adapter);
			 listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				 @Override
				 public void onItemClick(AdapterView<?> parent, View itemView,	int position, long id) 
				 {
					 try 
					 {
						 // Centers on the tapped unit at zoom 15, then looks up its marker by
						 // snippet to open the info window and show the action bar.
						 Units unit = (Units)adapter.getItem(position);
						 unitSelected = unit;
						 CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
								 new LatLng(unit.Latitude, unit.Longitude),15);
						 googleMap.animateCamera(cu); 
						 Marker marker = null;
						 // listMakers holds only units that are neither asleep nor suspended, so
						 // tapping such a unit moves the camera but opens no info window.
						 for(int i=0;i<listMakers.size(); i++)
						 {
							  marker = listMakers.get(i);
							 String markerId = marker.getSnippet();
							 if(markerId.equals(unit.ID))
							 {
								 marker.showInfoWindow();
								 lyButtonsUnit.setVisibility(View.VISIBLE);
								 if(unit.HasVideo)
								 {
									 lybtnVideo.setVisibility(View.VISIBLE);
								 }
								 else
								 {
									 lybtnVideo.setVisibility(View.GONE);
								 }
								 // After a match, the side list collapses exactly as it does on a
								 // map tap.
								 ViewGroup.LayoutParams params = lyListUnits.getLayoutParams();
								 params.width = btnUnitList.getLayoutParams().width ;
								 btnUnitList.setVisibility(View.VISIBLE);
								 lyListUnits.setLayoutParams(params);
							 }					 
						 }
					}
					 catch (Exception e)
					{
						ExceptionManager.Publish( e, getClass().getSimpleName(), "onItemClick");	
					}
				 }
			 });
		} 
		catch (Exception e)
		{
			ExceptionManager.Publish( e, getClass().getSimpleName(), "onDestroy");	
		}		 
		return rootView;
	}	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
	}


	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		
	}
	@Override
	public void onDetach()
	{
		super.onDetach();			
	}
	@Override
	public void onResume() 
	{
	   super.onResume();
	   // Forwards the lifecycle call to the child map fragment found in onCreateView.
	   mapFragment.onResume();	   	 
	}

	@Override
	public void onPause() 
	{
		 super.onPause();
	   mapFragment.onPause();
	}

	@Override
	public void onDestroy()
	{  
  	 // Saves the camera once the map is ready, stops the alarm and unregisters the receiver. If the
  	 // refresh switch was never turned on, the receiver was never registered and unregisterReceiver
  	 // throws. The catch publishes that, and finally still calls super.onDestroy(), which Fragment requires.
  	 try 
  	 {
  		 if (googleMap != null) {
  		  CameraPosition cameraPosition = googleMap.getCameraPosition();
  		 Registry.GetInstance().SetAttribute("lastZoom", cameraPosition);
  		 }
  		mapFragment.onDestroy();
        AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);		
        am.cancel(pendingIntent);
		getActivity().unregisterReceiver(breceiver);

	} 
  	 catch (Exception e)
	{
		ExceptionManager.Publish( e, getClass().getSimpleName(), "onDestroy");	
	}
  	 finally
  	 {
  		 super.onDestroy();
  	 }
  	
	}
	 
	 

	@Override
	public void onDestroyView() 
	{
		  // Saves the camera under 'lastZoom' so the next onMapReady restores it; skipped when the
		  // map never became ready.
		  if(googleMap != null)
		 {
			  CameraPosition cameraPosition = googleMap.getCameraPosition();
			 Registry.GetInstance().SetAttribute("lastZoom", cameraPosition);
		 }

		 super.onDestroyView();
	}
	/**
	 * Receives the alarm's broadcast and runs the same steps as the refresh button: hide the
	 * action bar, clear the map, start a reload.
	 */
	private BroadcastReceiver  breceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			try 
			{
				 lyButtonsUnit.setVisibility(View.GONE);
				 googleMap.clear();				
				 new AsyncTask_LoadInfo().execute(getActivity());				
			} 
			catch (Exception e)
			{
				ExceptionManager.Publish( e, getClass().getSimpleName(), "BroadcastReceiver");					
			}		
		}

	};
	
	/**
	 * Resolves the event icon id and loads it as a Drawable for list rows.
	 */
	public static Drawable getIconEventDrawable(Context context, String eventCode, String oriention)
	{
		int resid= getIconEvent(eventCode, oriention);
		return Utilities.GetDrawable(context, resid);		 
	}
	
	/**
	 * The default azure marker is always replaced by the resource that getIconEvent picks.
	 */
	public static BitmapDescriptor getIconEventMaker(String eventCode, String oriention)
	{
	 	 BitmapDescriptor bdesctriptor = BitmapDescriptorFactory .defaultMarker(BitmapDescriptorFactory.HUE_AZURE);
	 	 int resid= getIconEvent(eventCode, oriention);
	 	 bdesctriptor=	BitmapDescriptorFactory.fromResource(resid);
		return bdesctriptor;
	}
	
	 
	/**
	 * Maps an event code string to a drawable id; any code not listed keeps the plain circle.
	 * Matching is on exact strings, so '1' does not match '01'.
	 */
	public static int getIconEvent(String unitEventCode, String oriention)
	{
		int resid= R.drawable.circle;
		try 
		{
	
		if(unitEventCode.equals("01")){//ignition on
			resid = R.drawable.tso_circle_ignition_on;
		}else if(unitEventCode.equals("02")){//ignition off 
			resid = R.drawable.tso_circle_ignitionoff;
		}else if(unitEventCode.equals("03")){//driving 
			// Only code 03 looks at orientation: the eight compass points pick a direction arrow,
			// and any other value gives the plain driving icon.
			if(oriention.equals("N")){
				resid = R.drawable.circle_drive_n;
			}else if(oriention.equals("S")){
				resid = R.drawable.circle_drive_s;
			}else if(oriention.equals("E")){
				resid = R.drawable.circle_drive_e;
			}else if(oriention.equals("W")){
				resid = R.drawable.circle_drive_w;
			}else if(oriention.equals("NE")){
				resid = R.drawable.circle_drive_ne;
			}else if(oriention.equals("NW")){
				resid = R.drawable.circle_drive_nw;
			}else if(oriention.equals("SE")){
				resid = R.drawable.circle_drive_se;
			}else if(oriention.equals("SW")){
				resid = R.drawable.circle_drive_sw;
			}else{
				resid = R.drawable.circle_drive;
			}						
		}else if(unitEventCode.equals("04")){//idle/stop 
			resid = R.drawable.circle_idle_stop;
		}else if(unitEventCode.equals("05")){//Parked 
			resid = R.drawable.circle_parked;
		}else if(unitEventCode.equals("06")){//Power Up 
			resid = R.drawable.power_up;
		}else if(unitEventCode.equals("07")){//Ping 
			resid = R.drawable.circle_ping;
		}else if(unitEventCode.equals("08")){//Travel Start 
			resid = R.drawable.circle_travel_start;
		}else if(unitEventCode.equals("09")){//Travel Stop 
			resid = R.drawable.circle_travel_stop;
		}else if(
				unitEventCode.equals("11")
				|| unitEventCode.equals("13")
				|| unitEventCode.equals("15")
				|| unitEventCode.equals("17")
				|| unitEventCode.equals("19")
				|| unitEventCode.equals("21")
				|| unitEventCode.equals("23")
				|| unitEventCode.equals("25")
				|| unitEventCode.equals("129")
				|| unitEventCode.equals("131")
				|| unitEventCode.equals("133")
				|| unitEventCode.equals("135")
				){//Input ON  (11,13,15,17,19,21,23,25,129,131,133,135 )
			resid = R.drawable.input_on;				
		}else if(unitEventCode.equals("10")
				||unitEventCode.equals("12")
				||unitEventCode.equals("14")
				||unitEventCode.equals("16")
				||unitEventCode.equals("18")
				||unitEventCode.equals("20")
				||unitEventCode.equals("22")
				||unitEventCode.equals("24")
				||unitEventCode.equals("128")
				||unitEventCode.equals("130")
				||unitEventCode.equals("132")
				||unitEventCode.equals("134")
			){//Input Off (10,12,14,16,18,20,22,24,128,130,132,134 )
			resid = R.drawable.input_off;
		}else if(unitEventCode.equals("30")){//GSM Location Used 
			resid = R.drawable.gsm_location;
		}else if(unitEventCode.equals("38")){//Speeding 
			resid = R.drawable.circle_spedding;
	
		}else if(unitEventCode.equals("39")){//Warning Speed 
			resid = R.drawable.icon_warning;
	
		}else if(unitEventCode.equals("41")
				||unitEventCode.equals("46")
				){//Low battery (41,46)
			resid = R.drawable.low_battery;
		}else if(unitEventCode.equals("56")){//Ignition ON Zone Blue
			resid = R.drawable.satellite_blue;
		}else if(unitEventCode.equals("57")){//Ignition ON Zone Green
			resid = R.drawable.satellite_green;				
		}else if(unitEventCode.equals("64")){//Idle-Zone Entry 
			resid = R.drawable.idle;
		}else if(unitEventCode.equals("65")){//Entering Acceleration 
			resid = R.drawable.ent_acceleration;
		}else if(unitEventCode.equals("66")){//Entering Deceleration 
			resid = R.drawable.ent_deceleration;
		}else if(unitEventCode.equals("74")){//Land In 
			resid = R.drawable.land_in;
		}else if(unitEventCode.equals("75")){//Land Out 
			resid = R.drawable.land_out;
		}else if(unitEventCode.equals("82")){//Power Off 
			resid = R.drawable.power_up;
		}else if(unitEventCode.equals("84")){//Temperature Alert 
			resid = R.drawable.temperature_alert;
		}else if(unitEventCode.equals("117")){//Posted Speeding Start 
			resid = R.drawable.circle_posted_speed_start;
		}else if(unitEventCode.equals("118")){//Posted Speeding Stop
			resid = R.drawable.circle_posted_speed_end;
		}else if(unitEventCode.equals("143")){//Fuel Warn Low 
			resid = R.drawable.fuel_yellow;
		}else if(unitEventCode.equals("144")){//Fuel Warn Normal 
			resid = R.drawable.fuel_green;
		}else if(unitEventCode.equals("145")){//Fuel Warn Fill 
			resid = R.drawable.fuelred;
		}else if(unitEventCode.equals("146")){//Fuel Warn Steal Chart: 
			resid = R.drawable.fuelblue;
		}else if(unitEventCode.equals("153")){//Arrive to franchise (Travel)
			resid = R.drawable.circle;
		}
		} catch (Exception e) 
		{
			// A null event code, or a null orientation with code 03, throws inside the try; the
			// catch publishes it and the method still returns the circle set above.
			ExceptionManager.Publish(e, "UnitsLocator", "getIconEvent");
		}
			
		return resid;	
		
	}
	
	/**
	 * Loads unit positions off the main thread, then redraws the map and list on it; the integer
	 * result decides what onPostExecute shows.
	 */
	private class AsyncTask_LoadInfo extends AsyncTask<Context, String, Integer>
	{
		private String serverMessage = "";
		ArrayList<Units> resultList;
		@Override
		protected void onPreExecute()
		{
			// Indeterminate progress dialog, dismissed in the finally block of onPostExecute.
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.getting_information), true);   
		}
		@Override
		protected Integer doInBackground(Context... params)
		{
			// Stays -1 when OperationLogic leaves no result.
			int resultCode = -1;

			try
			{
				OperationLogic logic = new OperationLogic();
				Registry reg = Registry.GetInstance();
				// The registry token and unit preference decide which units the server returns.
				String _UnitsPreference = reg.GetAttributeAsString("unitsPreference");
				resultList = logic.getUnitsInfo(reg.GetAttributeAsString("Token"),_UnitsPreference);
				// Written to the fragment field from the background thread, before onPostExecute
				// runs.
				unitsList = resultList;
				if (logic.result != null)
				{
					resultCode = logic.result.ErrorCode.getValue();
					// For any non-OK code, the server's text is kept for the SERVERMESSAGE toast.
					if(logic.result.ErrorCode != beRestCallResult.enumErrorCode.OK)
						serverMessage = logic.result.Result;
				}
			} 
			catch (Exception e) 
			{
				ExceptionManager.Publish(e, getClass().getSimpleName(), "doInBackground");	
				publishProgress("MSG","10");
				// Any exception returns 10, which goes through the same fromInteger mapping in
				// onPostExecute as a server code.
				return 10;
			}	
			return resultCode;
		}
		@Override
		protected void onProgressUpdate(String... values)
		{
			try 
			{
				super.onProgressUpdate(values);
			
			} catch (Exception e) 
			{
				ExceptionManager.Publish(e, getClass().getSimpleName(), "onProgressUpdate");	
			}
		}
		@Override
		protected void onPostExecute(Integer result)
		{ 
			try 
			{
				super.onPostExecute(result);
				// Turns the int back into the enum so the switch can choose between the connection
				// warning, drawing and the server message.
				beRestCallResult.enumErrorCode errCode = beRestCallResult.enumErrorCode.fromInteger(result);
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				// The map and the action bar are cleared for every outcome, including errors.
				googleMap.clear();		               
				lyButtonsUnit.setVisibility(View.GONE); 
				switch(errCode)
				{
					case CONNECTION_DISABLED:
					case CONNECTION_ERROR:
					case REQUEST_EXCEPTION:
					case RESPONSE_INVALID:
						ShowToast(getString(R.string.error_connection), ToastType.Warning);
						break;
					case OK:			
						// An empty OK result draws nothing and just empties the list.
						if(this.resultList.size()>0)
						{
							PolylineOptions linePolylines = new PolylineOptions();
							listMakers = new ArrayList<>();
							DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
							for(Units unit : resultList)
							{ 

								try{
									// Event dates arrive as 'yyyy-MM-ddTHH:mm:ss'. Replacing 'T'
									// lets them parse with the 24-hour pattern, and they are then
									// printed in 12-hour form, so 14:05:00 shows as 02:05:00 PM. A
									// date that fails to parse skips only that unit's marker.
									DateTime dt = dtf.parseDateTime(unit.EventDate.replace("T"," "));
									DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd hh:mm:ss a");
									String str = fmt.print(dt);				
									// Asleep or suspended units get no marker and stay out of the
									// bounds, but they still appear in the side list.
									if(!unit.Sleep && !unit.Suspended){
										builder.include(new LatLng(unit.Latitude,unit.Longitude));
										// Title fields are joined with '=' in the fixed order that
										// the click handlers split, with the ID at index 6; the
										// snippet carries the ID alone for list-tap lookup.
										Marker maker = googleMap.addMarker(new MarkerOptions()
												.position(new LatLng(unit.Latitude, unit.Longitude))
												.title( unit.ShortName+"="+unit.Address+"="+unit.Speed+"="+unit.Direction+"="
														+unit.EventName+"="+str+ "="+unit.ID+ "="+unit.DriverName+"=" +
														unit.DistanceDrivenToday + "=" + unit.Temperature + "=" + unit.Temperature2)
												.snippet(unit.ID)
												.icon(getIconEventMaker(unit.EventCode, unit.Direction)));
										listMakers.add(maker);
										linePolylines.add(new LatLng(unit.Latitude, unit.Longitude));
									}

								} catch(Exception e){
									ExceptionManager.Publish(e, getClass().getSimpleName(), "onPostExecute.Each");
								}
								


							}											
							// build() throws IllegalStateException when no point was included,
							// which happens when every unit is asleep or suspended.
							if(!listMakers.isEmpty()) {
							bounds = builder.build();
							// Fits all markers into view with 100 pixels of padding.
							CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);										
							googleMap.animateCamera(cu);
							}
						}
						adapter.SetData(resultList);
						adapter.notifyDataSetChanged();
					    break;
					case SERVERMESSAGE:
						ShowToast(serverMessage, ToastType.Warning);
						break;																
					default:
						break;
				
				}									
			} 
			catch (Exception e) 
			{
				ExceptionManager.Publish(e, getClass().getSimpleName(), "onPostExecute");	
			}
			finally
			{
			    // Dismissed on every path, including when an exception was published.
			    if(progressDialog != null)
			    	progressDialog.dismiss();
			}
		}		
	}
     @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	Activity _Activity = getActivity();
    	// Reloads after FilterUnits returns RESULT_OK.
    	if(resultCode == _Activity.RESULT_OK)
    	{
    		if(requestCode == RESULT_UNITFILTER)
    		{
    			new AsyncTask_LoadInfo().execute(getActivity());
    		}
    	}
    	// Request code 1 reloads whatever the result code is.
    	if(requestCode == 1)
    	{
    		  new AsyncTask_LoadInfo().execute(getActivity());
    	}
    }
	/**
	 * Toast kinds; each one picks its own icon in ShowToast.
	 */
	public enum ToastType
	{
		Succeed(1),
		Warning(2),
		Error(3);
	
		private int value;    
		public int getValue() 
		{
			return value;
		}	
	    ToastType(int value) 
	    {
	        this.value = value;
	    }   
	}
    protected void ShowToast(String _message,ToastType _ToastType)
    {
    	try 
    	{
    		 // Inflates the custom toast layout, sets the text and an icon for the type, and shows
    		 // it centered vertically for the long duration.
    		 LayoutInflater inflater = getActivity().getLayoutInflater();    	        
    	     View layout = inflater.inflate(R.layout.toast_layuot,
    	    		 (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
    	     TextView text = (TextView) layout.findViewById(R.id.toast_text);
    	     text.setText(_message);
    	    
    	     ImageView imageView= (ImageView)layout.findViewById(R.id.toast_icon);   	    
    	   	 switch (_ToastType)
    	     {
				case Error:
					imageView.setImageResource(R.drawable.error_toast);
					break;
				case Succeed:
					imageView.setImageResource(R.drawable.succeed_toast);
					break;
				case Warning:
					imageView.setImageResource(R.drawable.warning_toast);
					break;						
			 default:
				break;
    	     }
    	   	Toast toast = new Toast(getActivity().getApplicationContext());
    	   	toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    	     toast.setDuration(Toast.LENGTH_LONG);
    	     toast.setView(layout);
    	     toast.show();
    	}
    	catch (Exception e)
    	{
			ExceptionManager.Publish(e, getClass().getSimpleName(), "ShowToast");
		}
    	 
    }

 
}
