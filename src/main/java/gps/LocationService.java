package gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import exceptions.ExceptionManager;

import general.Registry;

import utilities.Utilities;

/**
 * GPS tracking of the device, and the distance it has travelled since the first fix.
 */
public class LocationService implements LocationListener
{
    private static LocationService instance;

    /** Miles travelled since the first GPS fix; -1 before it. */
    public static double odometerGPS = -1;

    private Location lastLocation;

    public static synchronized LocationService GetInstance()
    {
        if (instance == null)
        {
            instance = new LocationService();
        }
        return instance;
    }

    public void startGPS()
    {
        try
        {
            LocationManager locationManager = (LocationManager) Registry.GetInstance().getSystemService(Context.LOCATION_SERVICE);
            // Asking again for the same listener replaces its request.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "startGPS", false);
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        if (lastLocation == null)
        {
            odometerGPS = 0;
        }
        else
        {
            odometerGPS += Utilities.convertMetersToMiles(lastLocation.distanceTo(location));
        }
        lastLocation = location;
    }

    // Abstract before API 30.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }
}
