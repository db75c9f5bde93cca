// Stand-in for Google Maps (Play services): not the real library; it keeps state only, draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers, polylines, circles, camera, map type and listeners. Camera moves are instant.
 * The perform* methods and the getters without a setter are stand-in hooks for tests.
 */
public class GoogleMap
{
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter
    {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener
    {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener
    {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener
    {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback
    {
        void onMapLoaded();
    }

    private final SupportMapFragment fragment;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private Marker infoWindowMarker;
    private View infoWindowView;

    GoogleMap(SupportMapFragment fragment, CameraPosition start)
    {
        this.fragment = fragment;
        this.camera = start != null ? start : new CameraPosition(new LatLng(0, 0), 2);
    }

    public void setMapType(int type)
    {
        mapType = type;
    }

    public int getMapType()
    {
        return mapType;
    }

    /** Keeps the flag only (no location, no permission check). */
    public void setMyLocationEnabled(boolean enabled)
    {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled()
    {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings()
    {
        return uiSettings;
    }

    public CameraPosition getCameraPosition()
    {
        return camera;
    }

    public void moveCamera(CameraUpdate update)
    {
        camera = update.apply(camera);
    }

    public void animateCamera(CameraUpdate update)
    {
        moveCamera(update);
    }

    /** Removes markers, polylines and circles (and the info window); listeners and adapter stay. */
    public void clear()
    {
        hideInfoWindow(infoWindowMarker);
        markers.clear();
        polylines.clear();
        circles.clear();
    }

    /** An icon from BitmapDescriptorFactory.fromResource is decoded here; a non-bitmap throws IllegalArgumentException. */
    public Marker addMarker(MarkerOptions options)
    {
        Context context = fragment.getContext();
        if (options.getIcon() != null && context != null)
        {
            options.getIcon().load(context.getResources());
        }
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options)
    {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options)
    {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter)
    {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener)
    {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
    {
        infoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener)
    {
        mapClickListener = listener;
    }

    /** Called once, after the onMapReady that follows (see SupportMapFragment.getMapAsync). */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback)
    {
        mapLoadedCallback = callback;
    }

    void mapLoaded()
    {
        OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        if (callback != null)
        {
            callback.onMapLoaded();
        }
    }

    /** Live lists: Marker.remove and Polyline.remove take themselves out of them. */
    public List<Marker> getMarkers()
    {
        return markers;
    }

    public List<Polyline> getPolylines()
    {
        return polylines;
    }

    public List<Circle> getCircles()
    {
        return circles;
    }

    /** A tap on the marker: the listener, then (unless it returned true) centre on it and show its info window. */
    public void performMarkerClick(Marker marker)
    {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
        {
            camera = new CameraPosition(marker.getPosition(), camera.zoom);
            marker.showInfoWindow();
        }
    }

    public void performInfoWindowClick(Marker marker)
    {
        if (infoWindowClickListener != null)
        {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** A tap on the map: closes the info window, then the listener. */
    public void performMapClick(LatLng point)
    {
        hideInfoWindow(infoWindowMarker);
        if (mapClickListener != null)
        {
            mapClickListener.onMapClick(point);
        }
    }

    /** Used by Marker.showInfoWindow: the adapter's getInfoWindow, else getInfoContents, added to the fragment's view. */
    public void showInfoWindow(Marker marker)
    {
        hideInfoWindow(infoWindowMarker);
        View view = null;
        if (infoWindowAdapter != null)
        {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null)
            {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        infoWindowMarker = marker;
        infoWindowView = view;
        if (view != null && fragment.frame != null)
        {
            fragment.frame.addView(view);
        }
    }

    /** Used by Marker.hideInfoWindow/remove: does nothing unless that marker's window is shown. */
    public void hideInfoWindow(Marker marker)
    {
        if (marker == null || marker != infoWindowMarker)
        {
            return;
        }
        if (infoWindowView != null && fragment.frame != null)
        {
            fragment.frame.removeView(infoWindowView);
        }
        infoWindowMarker = null;
        infoWindowView = null;
    }

    public Marker getInfoWindowMarker()
    {
        return infoWindowMarker;
    }

    public View getInfoWindowView()
    {
        return infoWindowView;
    }
}
