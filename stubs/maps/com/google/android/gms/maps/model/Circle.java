// Stand-in for Google Maps (Play services): not the real library; it keeps state only, draws nothing.
package com.google.android.gms.maps.model;

/** Made by GoogleMap.addCircle; keeps the options it was drawn with. */
public final class Circle
{
    private final CircleOptions options;

    public Circle(CircleOptions options)
    {
        this.options = options;
    }

    public LatLng getCenter()
    {
        return options.getCenter();
    }

    public double getRadius()
    {
        return options.getRadius();
    }

    public float getStrokeWidth()
    {
        return options.getStrokeWidth();
    }

    public int getStrokeColor()
    {
        return options.getStrokeColor();
    }

    public int getFillColor()
    {
        return options.getFillColor();
    }
}
