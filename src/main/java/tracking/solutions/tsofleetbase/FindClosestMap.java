package tracking.solutions.tsofleetbase;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.util.ArrayList;

import org.json.JSONObject;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.FindClosest;

/**
 * Map fragment: a tap on the map asks the server for the units and landmarks closest to that
 * point and shows them as markers, nearest first, each with the "FindClosestMap" info window.
 */
public class FindClosestMap extends SupportMapFragment
{
    public static final String TAG = "findClosestMap";
    GoogleMap googleMap;
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        try
        {
            getMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(GoogleMap mapg)
                {
                    googleMap = mapg;
                    // Opens where UnitsLocator left the camera.
                    CameraPosition pos = (CameraPosition) Registry.GetInstance().GetAttribute("lastZoom");
                    if (pos != null)
                    {
                        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
                    }
                    googleMap.setInfoWindowAdapter(new CustomMakerAdapter(getActivity().getLayoutInflater(), "FindClosestMap"));
                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
                    {
                        @Override
                        public void onMapClick(LatLng point)
                        {
                            new AsyncTask_FindClosest(point).execute(getActivity());
                        }
                    });
                }
            });
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "onCreateView");
        }
        return rootView;
    }

    /**
     * Loads the markers closest to the tapped point off the UI thread, then redraws them in the
     * server's order (nearest first) and fits them with the point in view.
     */
    private class AsyncTask_FindClosest extends AsyncTask<Context, String, Integer>
    {
        private String serverMessage = "";
        LatLng point;
        ArrayList<FindClosest> resultList;

        AsyncTask_FindClosest(LatLng point)
        {
            this.point = point;
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.getting_information), true);
        }

        @Override
        protected Integer doInBackground(Context... params)
        {
            int resultCode = -1;
            try
            {
                OperationLogic logic = new OperationLogic();
                JSONObject request = new JSONObject();
                request.put("lat", point.latitude);
                request.put("lon", point.longitude);
                resultList = logic.getFindClosest(Registry.GetInstance().GetAttributeAsString("Token"), request.toString());
                if (logic.result != null)
                {
                    resultCode = logic.result.ErrorCode.getValue();
                    if (logic.result.ErrorCode != beRestCallResult.enumErrorCode.OK)
                        serverMessage = logic.result.Result;
                }
            }
            catch (Exception e)
            {
                ExceptionManager.Publish(e, getClass().getSimpleName(), "doInBackground");
                return 10;
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            try
            {
                googleMap.clear();
                switch (beRestCallResult.enumErrorCode.fromInteger(result))
                {
                    case CONNECTION_DISABLED:
                    case CONNECTION_ERROR:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        ShowToast(getString(R.string.error_connection));
                        break;
                    case OK:
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        builder.include(point);
                        for (FindClosest fc : resultList)
                        {
                            // The info window reads the title as "name=address=distance".
                            LatLng position = new LatLng(fc.Latitude, fc.Longitude);
                            googleMap.addMarker(new MarkerOptions()
                                    .position(position)
                                    .title(fc.MarkerName + "=" + fc.Address + "=" + fc.Distance + " " + fc.UnitMedide)
                                    .icon(UnitsLocator.getIconEventMaker(fc.LastEventCode, fc.Direction)));
                            builder.include(position);
                        }
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
                        break;
                    case SERVERMESSAGE:
                        ShowToast(serverMessage);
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
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }

    private void ShowToast(String message)
    {
        ((ActivityBase) getActivity()).ShowToast(message, ActivityBase.ToastType.Warning);
    }
}
