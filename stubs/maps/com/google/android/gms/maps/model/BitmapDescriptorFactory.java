// Stand-in for Google Maps (Play services): not the real library; it keeps state only, draws nothing.
package com.google.android.gms.maps.model;

/** Needs no initialisation; fromResource is decoded lazily, when the marker is added to a map. */
public final class BitmapDescriptorFactory
{
    public static final float HUE_AZURE = 210.0f;

    private BitmapDescriptorFactory()
    {
    }

    public static BitmapDescriptor defaultMarker(float hue)
    {
        return new BitmapDescriptor(0, hue);
    }

    public static BitmapDescriptor fromResource(int resourceId)
    {
        return new BitmapDescriptor(resourceId, 0);
    }
}
