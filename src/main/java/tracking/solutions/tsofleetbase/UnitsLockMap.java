/*
 * Shows one locked unit on a map beside its geofence and lets the user remove the lock. onCreate
 * chooses the map fragment, keeps the intent extras and wires the map-type controls. onMapReady
 * reads the UnitLockStatus from those extras and draws a marker at the unit, a red circle at the
 * geofence centre and a line between them. It then fits the camera to both points once the map has
 * loaded. The Unlock menu item runs AsyncTask_UnlockUnit, which calls the server off the UI
 * thread; if the unlock succeeds, it returns RESULT_OK and closes, and UnitsLock then reloads its
 * list. unitStatus is set in onMapReady, and the unlock task reads its ID.
 */
package tracking.solutions.tsofleetbase;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.UnitLockStatus;

public class UnitsLockMap  extends ActivityBase implements OnMapReadyCallback
{
    //region Variables
    ProgressDialog progressDialog;
    LinearLayout  bottomBar, bottomBarLeft, bottomBarRigth;
    ImageButton imgBarLeft, imgBarRigth, imgMapType;
    GoogleMap googleMaps;
    RadioGroup rgGroupMapType;
    Bundle bundle;

    /**
     * Assigned only in onMapReady from the "unitLockInfo" extra; the info-window click and the
     * unlock task read it after that.
     */
    UnitLockStatus unitStatus;
    //endregion

    //region Override Methods
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_generic_map);

        //Set Title
        SetTitle(getString(R.string.unit_lock),R.drawable.icon_back_white,false, true);

        //Set Toolbar background color
        ToolbarColor(R.color.blue_tso);

        //Set Map
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // When a camera was saved under "lastZoom", a new map fragment opened at that camera is
        // added to the R.id.map container and used instead of the layout's fragment; otherwise the
        // layout's fragment is used.
        CameraPosition lastPosition = (CameraPosition) Registry.GetInstance().GetAttribute("lastZoom");
        if(lastPosition != null){
            GoogleMapOptions gmOptions = new GoogleMapOptions().camera(lastPosition);
            mapFragment = SupportMapFragment.newInstance(gmOptions);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.map, mapFragment, "");
            fragmentTransaction.commit();
        }

        // All drawing happens in onMapReady, which the map calls once it is ready.
        mapFragment.getMapAsync(this);

        // The extras are kept so onMapReady can read the unit from them.
        bundle = getIntent().getExtras();
        LoadControls();
    }

    private void LoadControls(){
        bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
        // The bar holds GenericMap's history paging (onClick prevHistory/nextHistory, which this
        // screen lacks), so it is hidden here.
        bottomBar.setVisibility(View.GONE);
        bottomBarLeft = (LinearLayout) findViewById(R.id.bottomBarLeft);
        bottomBarRigth = (LinearLayout) findViewById(R.id.bottomBarRigth);
        imgBarRigth = (ImageButton) findViewById(R.id.imgBarRigth);
        imgBarLeft = (ImageButton) findViewById(R.id.imgBarLeft);

        rgGroupMapType = (RadioGroup) findViewById(R.id.rgGroupMapType);
        rgGroupMapType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // googleMaps is set only in onMapReady; until then a choice is ignored.
                if(googleMaps == null)
                    return;
                if(id == R.id.rbNormal)
                    googleMaps.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                else if(id == R.id.rbHybrid)
                    googleMaps.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                else if(id == R.id.rbSatelite)
                    googleMaps.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                else if(id == R.id.rbTerrain)
                    googleMaps.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            }
        });
        imgMapType = (ImageButton) findViewById(R.id.imgMapType);
        imgMapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the map-type radio group between shown and hidden.
                if(rgGroupMapType.getVisibility() == View.VISIBLE)
                    rgGroupMapType.setVisibility(View.GONE);
                else
                    rgGroupMapType.setVisibility(View.VISIBLE);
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
    }

    @Override
    public void onMapReady(final GoogleMap map)
    {
        // Stored before any drawing, so the map-type listener works even if drawing below throws.
        googleMaps = map;

        try
        {
            googleMaps.getUiSettings().setMapToolbarEnabled(false);
            // Collects the unit and geofence points; onMapLoaded builds the bounds from it later.
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();

            googleMaps.clear();

            googleMaps.setInfoWindowAdapter(new CustomMakerAdapter(getLayoutInflater()));
            googleMaps.getUiSettings().setMapToolbarEnabled(false);

            googleMaps.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker){
                    // Returning false keeps the default marker behaviour: the map centres on the
                    // marker and opens its info window.
                    return false;
                }
            });

            googleMaps.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
            {
                @Override
                public void onInfoWindowClick(Marker marker){
                    marker.getTitle().split("=");
                    // Opens ListResults in unit-details mode for this unit, with request code
                    // 1002.
                    Intent intent = new Intent(UnitsLockMap.this, ListResults.class);
                    intent.putExtra("type", ListResults.enumResultType.UnitsDetails.Value);
                    intent.putExtra("unitInfo", unitStatus);

                    startActivityForResult(intent, 1002);
                }
            });

                unitStatus = (UnitLockStatus) bundle.get("unitLockInfo");

                builder.include(new LatLng(unitStatus.Latitude, unitStatus.Longitude));

                // The title joins seven fields with "=", in the order name, address, speed,
                // direction, event name, event date, id; the info window is drawn by
                // CustomMakerAdapter.
                googleMaps.addMarker(new MarkerOptions()
                        .position(new LatLng(unitStatus.Latitude, unitStatus.Longitude))
                        .title(   unitStatus.ShortName + "=" + unitStatus.Address + "="
                                + unitStatus.Speed     + "=" + unitStatus.Direction + "="
                                + unitStatus.EventName + "=" + unitStatus.EventDate + "="
                                + unitStatus.ID)
                        .snippet(unitStatus.Address)
                        .icon(UnitsLocator.getIconEventMaker(unitStatus.EventCode, unitStatus.Direction)));

            // The circle is centred on the geofence coordinates, with its radius in metres, a red
            // outline and a translucent red fill.
            CircleOptions markOpcionsGeofence = new CircleOptions()
                    .center(new LatLng(unitStatus.GeofenceLatitude, unitStatus.GeofenceLongitude))
                    .radius(112.6)
                    .strokeWidth(2f)
                    .strokeColor(Color.RED)
                    .fillColor(Color.parseColor("#4DFF0000"));
            googleMaps.addCircle(markOpcionsGeofence);
            builder.include(new LatLng(unitStatus.GeofenceLatitude, unitStatus.GeofenceLongitude));

            // A geodesic red line from the geofence centre to the unit's position.
            googleMaps.addPolyline(new PolylineOptions()
                    .add(new LatLng(unitStatus.GeofenceLatitude, unitStatus.GeofenceLongitude),
                            new LatLng(unitStatus.Latitude, unitStatus.Longitude))
                   .width(3)
                    .color(Color.RED)
                    .geodesic(true));

            // The camera fit waits for the map to load, because newLatLngBounds with padding needs
            // the map's laid-out size. The padding is 200 pixels on each side.
            googleMaps.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    try {
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 200);
                        googleMaps.animateCamera(cu);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.clear();
        MenuItem itemUnlock = menu.add(0, 0, 0, getString(R.string.unlock));
        itemUnlock.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home sets RESULT_CANCELED and finishes; the code below still runs the title check and
        // the base handler.
        if (item.getItemId() == android.R.id.home)
        {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }

        // Matched by title. Each tap starts a new unlock task.
        if( getString(R.string.unlock).equals(item.getTitle()))
            new AsyncTask_UnlockUnit().execute();


        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        menu.clear();
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        return super.onContextItemSelected(item);
    }
    //endregion

    //region AsyncTask
    private class AsyncTask_UnlockUnit extends AsyncTask<Context,String,Integer>
    {
        private String serverMessage = "";
        boolean resultBolean;

        protected void onPreExecute ()
        {
            // Stored in the field that onPostExecute dismisses.
            progressDialog =  ProgressDialog.show(UnitsLockMap.this, "", getString(R.string.sending_message), true);
        }

        @Override
        protected Integer doInBackground(final Context...params)
        {
            int errorCode = -1;
            try
            {

                Registry registry = Registry.GetInstance();

                OperationLogic operationsLogica = new OperationLogic();

                // resultBolean stays false if the call throws before assigning it.
                resultBolean =  operationsLogica.setUnitUnlock( registry.GetAttributeAsString("Token") ,  unitStatus.ID);

                if(operationsLogica.result != null) {
                    errorCode = operationsLogica.result.ErrorCode.getValue();
                    if(operationsLogica.result.ErrorCode!= beRestCallResult.enumErrorCode.OK)
                        this.serverMessage = operationsLogica.result.Result;
                }
            }
            catch (Exception e)
            {
                ExceptionManager.Publish(e,getClass().getSimpleName(), "doInBackground");
                errorCode = 10;
                publishProgress("MSG", "" + errorCode);
            }
            return errorCode;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            try{
                super.onProgressUpdate(values);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        @Override
        protected void onPostExecute(Integer result)
        {

            try
            {
                super.onPostExecute(result);
                // An OK code alone is not success: resultBolean decides. True shows a success
                // toast, sets RESULT_OK and finishes; false shows a warning and keeps the screen
                // open.
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode) {

                    case OK:
                        if(this.resultBolean){
                            ShowToast(getString(R.string.unit_unlock), ToastType.Succeed);
                            setResult(RESULT_OK);
                            finish();
                        }
                        else
                            ShowToast(getString(R.string.unit_not_unlock), ToastType.Warning);
                        break;
                    case SERVERMESSAGE: ShowToast(this.serverMessage, ToastType.Warning); break;
                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID: ShowToast(getString(R.string.error_connection), ToastType.Warning); break;
                    default: break;
                }
            }
            catch (Exception e)
            {
                ExceptionManager.Publish(e, getClass().getSimpleName(), "onPostExecute");
            }
            finally
            {
                // Runs in finally so the dialog closes even when the switch throws.
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }
    //endregion
}
