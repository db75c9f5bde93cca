// Stand-in for Google Maps (Play services): not the real library; it keeps state only, draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class StreetViewPanorama
{
    private LatLng position;

    StreetViewPanorama()
    {
    }

    public void setPosition(LatLng position)
    {
        this.position = position;
    }

    /** Stand-in only: the last position set (null until set). */
    public LatLng getPosition()
    {
        return position;
    }
}
