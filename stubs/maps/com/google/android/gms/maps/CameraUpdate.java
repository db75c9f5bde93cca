// Stand-in for Google Maps (Play services): not the real library; it keeps state only, draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Opaque camera move; a null part keeps the current value. Bounds give their centre and a zoom that fits the larger span. */
public final class CameraUpdate
{
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds)
    {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    CameraPosition apply(CameraPosition current)
    {
        if (bounds != null)
        {
            double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                    bounds.northeast.longitude - bounds.southwest.longitude);
            float fit = span <= 0 ? 21f : (float) Math.min(21, Math.max(2, Math.log(360 / span) / Math.log(2)));
            return new CameraPosition(bounds.getCenter(), fit);
        }
        return new CameraPosition(target != null ? target : current.target, zoom != null ? zoom : current.zoom);
    }
}
