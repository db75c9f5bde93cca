// Stand-in for Google Maps (Play services): not the real library; it keeps state only, draws nothing.
package com.google.android.gms.maps.model;

public final class LatLng
{
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof LatLng && Double.compare(((LatLng) other).latitude, latitude) == 0
                && Double.compare(((LatLng) other).longitude, longitude) == 0;
    }

    @Override
    public int hashCode()
    {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }

    @Override
    public String toString()
    {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
