/*
 * Serializable record of one tracked marker found near a point. It holds the marker's position,
 * distance, last event, speed text, landmark and direction, plus driver and phone contact details.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

public class FindClosest implements Serializable {
    public String MarkerName;
    public String Address;
    public String Event;
    public String Type;
    public int IsFrom;
    public String Speed;
    public String UnitMedide;
    public String Date;
    /**
     * Plain double with no unit attached here; it defaults to 0 when unset.
     */
    public double Distance;
    public double Latitude;
    public double Longitude;
    public String Landmark;
    public String Direction;
    public String MarkerID;
    public String IconURL;
    public String LastEventCode;

    public String Driver;
    public String Phone;

    public String Flag_Garmin;
}
