// Stand-in for Google Maps (Play services): not the real library; it keeps state only, draws nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A framework fragment with an empty view; the panorama is one per fragment. */
@SuppressWarnings("deprecation")
public class StreetViewPanoramaFragment extends android.app.Fragment
{
    private final StreetViewPanorama panorama = new StreetViewPanorama();

    public StreetViewPanoramaFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return new FrameLayout(inflater.getContext());
    }

    /** Calls back later on the main thread, once per call. */
    public void getStreetViewPanoramaAsync(final OnStreetViewPanoramaReadyCallback callback)
    {
        new Handler(Looper.getMainLooper()).post(() -> callback.onStreetViewPanoramaReady(panorama));
    }
}
