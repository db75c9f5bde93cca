// Stand-in for Google Maps (Play services): not the real library; it keeps state only, draws nothing.
package com.google.android.gms.maps;

public final class UiSettings
{
    private boolean mapToolbarEnabled = true;

    UiSettings()
    {
    }

    public void setMapToolbarEnabled(boolean enabled)
    {
        mapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled()
    {
        return mapToolbarEnabled;
    }
}
