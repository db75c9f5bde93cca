// Stand-in for Google Maps (Play services): not the real library; it keeps state only, draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions
{
    private CameraPosition camera;

    public GoogleMapOptions camera(CameraPosition camera)
    {
        this.camera = camera;
        return this;
    }

    public CameraPosition getCamera()
    {
        return camera;
    }
}
