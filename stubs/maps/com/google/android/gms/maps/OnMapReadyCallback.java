// Stand-in for Google Maps (Play services): not the real library; it keeps state only, draws nothing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
    void onMapReady(GoogleMap map);
}
