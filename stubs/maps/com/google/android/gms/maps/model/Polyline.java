// Stand-in for Google Maps (Play services): not the real library; it keeps state only, draws nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline
{
    private final GoogleMap map;
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final boolean geodesic;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(GoogleMap map, PolylineOptions options)
    {
        this.map = map;
        this.points = new ArrayList<>(options.getPoints());
        this.width = options.getWidth();
        this.color = options.getColor();
        this.geodesic = options.isGeodesic();
    }

    /** Also fine after GoogleMap.clear(). */
    public void remove()
    {
        map.getPolylines().remove(this);
    }

    public List<LatLng> getPoints()
    {
        return points;
    }

    public float getWidth()
    {
        return width;
    }

    public int getColor()
    {
        return color;
    }

    public boolean isGeodesic()
    {
        return geodesic;
    }
}
