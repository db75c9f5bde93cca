// Stand-in for Google Maps (Play services): not the real library; it keeps state only, draws nothing.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Opaque icon: a drawable resource (decoded when a marker is added) or a default marker hue. */
public final class BitmapDescriptor
{
    private final int resourceId;
    private final float hue;
    private Bitmap bitmap;

    BitmapDescriptor(int resourceId, float hue)
    {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** Stand-in hook used by GoogleMap.addMarker: decodes a resource icon; a non-bitmap throws IllegalArgumentException. */
    public void load(Resources resources)
    {
        if (resourceId == 0 || bitmap != null)
        {
            return;
        }
        bitmap = BitmapFactory.decodeResource(resources, resourceId);
        if (bitmap == null)
        {
            throw new IllegalArgumentException("Failed to decode image. The provided image must be a Bitmap.");
        }
    }

    /** Stand-in hooks for tests: the resource id (0 for a default marker), its hue, the decoded bitmap (null before load). */
    public int getResourceId()
    {
        return resourceId;
    }

    public float getHue()
    {
        return hue;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }
}
