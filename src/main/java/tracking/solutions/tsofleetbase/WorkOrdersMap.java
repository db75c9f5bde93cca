/*
 * Shows one work order on a Google map and, on request, draws a driving route to it from the
 * device's GPS position. onCreate prepares the map fragment, restoring a camera saved under
 * "lastZoom" in the Registry when there is one, and onMapReady places the order's marker from the
 * "data" extra. A route starts with a GPS request, made either in onMapReady when the
 * "ShowDirections" extra is present or from the right bottom-bar button. The first fix in
 * onLocationChanged stops updates and runs AsyncRouteDirections, which queries the Directions web
 * service, decodes the route's overview polyline with decodePoly, draws it and frames both the
 * device and the order. The fields googleMaps, workOrders and myLocation are shared across these
 * callbacks, so the route task relies on onMapReady and a location fix having run first.
 */
package tracking.solutions.tsofleetbase;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import gps.LocationService;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tracking.solutions.tsofleetbase.entities.Units;
import tracking.solutions.tsofleetbase.entities.WorkOrders;

import utilities.Encryption;
import utilities.Utilities;

public class WorkOrdersMap extends ActivityBase implements LocationListener,
													OnMapReadyCallback{
	/**
	 * Request code passed to startActivityForResult when opening StreetViewMap.
	 */
	int RESULT_STREETVIEW = 1001;
	/**
	 * Non-null only while a GPS request waits for its first fix; onLocationChanged,
	 * onProviderDisabled and onDestroy test it to decide whether updates still need removing.
	 */
	LocationManager locationManager;
	/**
	 * Shared by the GPS request and the route task, each of which dismisses it when it ends.
	 */
	public ProgressDialog progressDialog;
	
	WorkOrders workOrders;
	Bundle bundle;
	Object value;
	String type = "";
	
	GoogleMap googleMaps;
	/**
	 * Current route line, removed before a new one is drawn so that repeated requests leave only
	 * one route on the map.
	 */
	Polyline line;
	LatLngBounds bounds;
	
	ArrayList<Units> resultList;

	LinearLayout radioGroupMapType, bottomBar, bottomBarLeft, bottomBarRigth;
	RadioGroup rgGroupMapType;
	ImageButton imgMapType, imgBarRigth, imgBarLeft;
	Location myLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_workorder_map);
		SetTitle(getString(R.string.work_orders), R.drawable.icon_back_white, false,true);
		ToolbarColor(R.color.blue_tso);
		
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// A saved camera position replaces the layout's map with a new fragment added to the same
		// container, so the map opens where it was last left; getMapAsync below is then called on
		// that new fragment.
		CameraPosition lastZoom = (CameraPosition) Registry.GetInstance().GetAttribute("lastZoom");
		if( lastZoom != null){
			mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions().camera(lastZoom));
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.map, mapFragment, "");
			fragmentTransaction.commit();
		}
		mapFragment.getMapAsync(this);
		
		bundle = getIntent().getExtras();
		// Starts the shared location service; the route itself uses the separate LocationManager
		// request made in this class.
		LocationService.GetInstance().startGPS();		
		
		LoadControls();
	}

	private void LoadControls() {
 
		bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
		bottomBarLeft = (LinearLayout) findViewById(R.id.bottomBarLeft);
		bottomBarRigth = (LinearLayout) findViewById(R.id.bottomBarRigth);
		imgBarRigth = (ImageButton) findViewById(R.id.imgBarRigth);
		imgBarLeft = (ImageButton) findViewById(R.id.imgBarLeft);
		
 
		rgGroupMapType = (RadioGroup) findViewById(R.id.rgGroupMapType);
		rgGroupMapType
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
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

		imgMapType = (ImageButton) findViewById(R.id.imgMapType);
		imgMapType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map-type button only shows or hides the radio group; the choice takes effect
				// in the group's listener.
				if (rgGroupMapType.getVisibility() == View.VISIBLE) {
					rgGroupMapType.setVisibility(View.GONE);
				} else {
					rgGroupMapType.setVisibility(View.VISIBLE);
				}
			}
		});
		
		imgBarRigth.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Same GPS request as the "ShowDirections" path in onMapReady. A minimum time and
				// distance of 0 ask for every fix, but only the first is used, and the dialog
				// stays until onLocationChanged or onProviderDisabled dismisses it.
				progressDialog = ProgressDialog.show(WorkOrdersMap.this, "", getString(R.string.getting_information), true);
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, WorkOrdersMap.this);

			}
		});
		
		imgBarLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				 // Opens Street View for this order under the "workOrder" key, not the "data" key
				 // this screen reads.
				 Intent intent = new Intent(WorkOrdersMap.this, StreetViewMap.class);
				 intent.putExtra("workOrder", workOrders);
				 startActivityForResult(intent, RESULT_STREETVIEW);

			}
		});
 

	}
 

	// Decodes a Google encoded polyline string into a list of points
	private List<LatLng> decodePoly(String encoded) {

		// Latitude and longitude are encoded as running deltas, so lat and lng accumulate across
		// points and each decoded pair is added to the previous totals.
		List<LatLng> poly = new ArrayList<LatLng>();
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;

		while (index < len) {
			int b, shift = 0, result = 0;
			do {
				// Each character minus 63 gives a 5-bit chunk, least significant first, and a
				// value of 0x20 or more means another chunk follows. For 'A' (65), b is 2, so
				// result is 2 and the loop stops.
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// The low bit carries the sign: an even result halves to a positive delta (2 gives 1),
			// while an odd one is inverted after halving ('@' gives b of 1, so ~0 is -1).
			int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			// Totals are in units of 1e-5 degrees, so a running lat of 3850000 becomes 38.5.
			LatLng p = new LatLng((double) lat / 1E5,(double) lng / 1E5);
			poly.add(p);
		}

		return poly;
	}

    @Override
    public void onMapReady(GoogleMap googleMap) {
		try {

			// Assigned first so that the map-type listener and the route task find the map.
			googleMaps = googleMap;
			googleMaps.getUiSettings().setMapToolbarEnabled(false);
			LatLngBounds.Builder latBuilder = new LatLngBounds.Builder();

			googleMaps.clear();
			
			bottomBar.setVisibility(View.VISIBLE);
			googleMaps.setInfoWindowAdapter(new CustomMakerAdapter(getLayoutInflater(),"WorkOrder"));
			googleMaps.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				
				@Override
				public boolean onMarkerClick(Marker marker) {
					// The bottom-bar actions appear only after the marker is tapped and hide again
					// on a tap elsewhere on the map.
					bottomBarRigth.setVisibility(View.VISIBLE);
					bottomBarLeft.setVisibility(View.VISIBLE);
					// Returning false keeps the map's default marker behavior, so the info window
					// still opens and the camera moves to the marker.
					return false;
				}
			});
			
			googleMaps.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				
				@Override
				public void onMapClick(LatLng point) {
					bottomBarRigth.setVisibility(View.GONE);
					bottomBarLeft.setVisibility(View.GONE);
				}
			});
			
			googleMaps.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				
				@Override
				public void onInfoWindowClick(Marker marker) {
					 
				}
			});
 
 
				// The order is kept in workOrders for the Street View button and the route task.
				workOrders = (WorkOrders) bundle.get("data");
						
						// The title joins id, job number, customer, unit and active date with "=",
						// and that string is what the "WorkOrder" info window adapter receives;
						// the snippet holds only the job number.
						googleMaps.addMarker(new MarkerOptions()
								.position(new LatLng(workOrders.Latitude, workOrders.Longitude))
								.title(workOrders.Id + "=" + workOrders.JobNumber + "=" + workOrders.CustumerName + "="
										+ workOrders.UnitName + "=" + workOrders.ActiveDate)
								.snippet(workOrders.JobNumber)
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle)));

						latBuilder.include(new LatLng(workOrders.Latitude, workOrders.Longitude));
						
						bounds = latBuilder.build();
						
						// Only the key's presence is tested, so any value starts the route request
						// at once.
						if(bundle.containsKey("ShowDirections")){
							progressDialog = ProgressDialog.show(this,"", getString(R.string.getting_information), true);
        					locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

						}
						// Zooming waits until the map has finished loading, then centers on the
						// order at zoom level 15.
						googleMaps.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
							
							@Override
							public void onMapLoaded() {

								 CameraUpdate cameraMove = CameraUpdateFactory.newLatLngZoom(new LatLng(workOrders.Latitude, workOrders.Longitude), 15);
								 googleMaps.animateCamera(cameraMove);
							}
						});	
			 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		 
		if (item.getItemId() == android.R.id.home) {

			Intent intent = new Intent();
			// The back arrow returns RESULT_CANCELED to the caller.
			setResult(RESULT_CANCELED, intent);
			finish();
		}

		super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.clear();
		super.onCreateContextMenu(menu, v, menuInfo);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		return super.onContextItemSelected(item);
	}

	/**
	 * Fetches and draws the route from myLocation to the order, and is started only from
	 * onLocationChanged after myLocation is set. The result is 1 once the request completes and 10
	 * after an exception.
	 */
	private class AsyncRouteDirections extends AsyncTask<Context, String, Integer> {

		/**
		 * Built on the background thread and read in onPostExecute; stays null if no route was
		 * decoded.
		 */
		PolylineOptions rectOptions;
		
			@Override
			protected void onPreExecute() {	
				super.onPreExecute();
				progressDialog = ProgressDialog.show(WorkOrdersMap.this,
						"", getString(R.string.getting_information), true);

			}

			@Override
			protected Integer doInBackground(Context... contexts) {
				int rs = 0;

				// Origin is the device fix and destination the order, both as "lat,lng" in decimal
				// degrees.
				String link = "https://maps.googleapis.com/maps/api/directions/json?"
						+ "origin="+ myLocation.getLatitude() + ","+ myLocation.getLongitude()
						+ "&destination="+ workOrders.Latitude + ","+ workOrders.Longitude;
				
				// The finished URL is passed through Encryption.GetGoogleURLKey before the request
				// is opened.
				link = Encryption.GetGoogleURLKey(link);

				try {
						
						URL url = new URL(link);
						java.net.URLConnection conn = url.openConnection();
						InputStream inputStream = conn.getInputStream();
						
						if (inputStream != null) {
							String resultJson = Utilities.convertInputStreamToString(inputStream);
							int sizeBuffer = resultJson.length();
							
							if (sizeBuffer > 0) {
								JSONObject jsonResult = new JSONObject(resultJson);
								
								JSONArray routeArray = jsonResult.getJSONArray("routes");
								// Only the first route and its overview polyline are used; an
								// empty routes array throws and lands in the catch.
								JSONObject routes = routeArray.getJSONObject(0);
								JSONObject overviewPolylines = routes.getJSONObject("overview_polyline");
								String encodedStr = overviewPolylines.getString("points");
								
								List<LatLng> decodePolyResult = decodePoly(encodedStr);
								// The line is blue, 5 pixels wide and geodesic.
								rectOptions = new PolylineOptions().width(5).color(Color.BLUE).geodesic(true);

								for (int i = 0; i < decodePolyResult.size(); i++) {
									LatLng point = decodePolyResult.get(i);
									rectOptions.add(point);
								}
 								
								rs = 1;
							}
						}
						rs = 1;

				} catch (Exception e) {
					// An exception sets the result to 10 and publishes the error through
					// ExceptionManager.
					rs = 10;
					ExceptionManager.Publish(e,getClass().getSimpleName(),"doInBackground");
					publishProgress("MSG",String.valueOf(rs));
				}
				return rs;

			}

 

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);	

 
				// The previous route is removed even when this request failed.
				if (line != null)
					line.remove();
				
				if (result == 1) {
 
						if (rectOptions != null)
							line = googleMaps.addPolyline(rectOptions);
					
				}
				
				// Framing both ends with 200 pixels of padding keeps the device and the order on
				// screen, whether or not a route was drawn.
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
 
                builder.include(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                builder.include(new LatLng(workOrders.Latitude,workOrders.Longitude));
 	
				bounds = builder.build();
				
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 200);
				googleMaps.animateCamera(cu);
				
				if(progressDialog != null)
					progressDialog.dismiss();
 
			}
			
		}

	@Override
	public void onLocationChanged(Location location) {
		progressDialog.dismiss();
		if(location != null){
			myLocation = location;
			
			// Only the first fix of a pending request starts the route: updates are removed and
			// locationManager is cleared, so later callbacks skip this block.
			if(locationManager != null){
				locationManager.removeUpdates(this); 
				locationManager = null;
				new AsyncRouteDirections().execute();
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.i("Localizacion", provider);
		// With the GPS provider off, the pending request ends and a warning toast asks the user to
		// enable GPS.
		progressDialog.dismiss();
		if(locationManager != null){
			locationManager.removeUpdates(this);
		}
		locationManager = null;
		ShowToast(getString(R.string.activate_gps),ToastType.Warning);
	}

	@Override
	protected void onDestroy() {
		// A request still waiting for its first fix ends with the screen.
		if (locationManager != null)
			locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.i("Localizacion", provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.i("Localizacion", provider + " - " + status);
	}
}
