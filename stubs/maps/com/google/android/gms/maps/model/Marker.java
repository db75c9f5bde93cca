// Stand-in for Google Maps (Play services): not the real library; it keeps state only, draws nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker
{
    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, MarkerOptions options)
    {
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public LatLng getPosition()
    {
        return position;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSnippet()
    {
        return snippet;
    }

    /** Stand-in hook for tests. */
    public BitmapDescriptor getIcon()
    {
        return icon;
    }

    /** Asks the map's InfoWindowAdapter for the view and shows it in the map fragment's view. */
    public void showInfoWindow()
    {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow()
    {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown()
    {
        return map.getInfoWindowMarker() == this;
    }

    public void remove()
    {
        map.hideInfoWindow(this);
        map.getMarkers().remove(this);
    }
}
