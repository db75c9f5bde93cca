// Stand-in for Google Maps (Play services): not the real library; it keeps state only, draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
    private CameraUpdateFactory()
    {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position)
    {
        return new CameraUpdate(position.target, position.zoom, null);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom)
    {
        return new CameraUpdate(target, zoom, null);
    }

    public static CameraUpdate zoomTo(float zoom)
    {
        return new CameraUpdate(null, zoom, null);
    }

    /** The padding (pixels) is ignored: there is no screen. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding)
    {
        return new CameraUpdate(null, null, bounds);
    }
}
