// Stand-in for Google Maps (Play services): not the real library; it keeps state only, draws nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * An androidx fragment whose view is an empty FrameLayout; the shown info window is added to it.
 * The map is one per fragment.
 */
public class SupportMapFragment extends Fragment
{
    private GoogleMapOptions options;
    private GoogleMap map;
    FrameLayout frame;

    public SupportMapFragment()
    {
    }

    public static SupportMapFragment newInstance(GoogleMapOptions options)
    {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.options = options;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        frame = new FrameLayout(inflater.getContext());
        return frame;
    }

    /** Posts onMapReady to the main looper (once per call), then the map's OnMapLoadedCallback if one is set. */
    public void getMapAsync(final OnMapReadyCallback callback)
    {
        new Handler(Looper.getMainLooper()).post(() ->
        {
            GoogleMap ready = getMap();
            callback.onMapReady(ready);
            ready.mapLoaded();
        });
    }

    private GoogleMap getMap()
    {
        if (map == null)
        {
            map = new GoogleMap(this, options != null ? options.getCamera() : null);
        }
        return map;
    }
}
