/*
 * Serializable snapshot of one tracked unit: last position, event, address, speed, temperatures
 * and state flags. Several fields start with defaults, so a fresh object is not all null.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

public class Units implements Serializable {
    public String ID;
    public String ShortName;
    public String EventCode;
    public Double Latitude;
    public Double Longitude;
    public String EventDate;
    public String Address;
    public String Landmark;
    public String LicensePlate;
    public String EventName;
    public String Speed;
    public String Direction;
    public String Temperature;
    public String Temperature2;
    /**
     * The flags are boxed yet start false, so they read null only if set to null later.
     */
    public Boolean Selected = false;
    public String DriverName = "";
    public Boolean Suspended = false;
    public Boolean Sleep = false;
    public Boolean HasVideo = false;
    /**
     * Starts at -99 rather than 0; a primitive double cannot hold null.
     */
    public double DistanceDrivenToday = -99;
    public String TotalItems = "";public String MarkerName = "";
    public String Sequence = "";

    /**
     * Returns ShortName, so list widgets show it; it is null when no name was given.
     */
    public String toString() { return ShortName; }
    public Units(){

    }
    /**
     * Sets only ID and ShortName; the other fields keep their defaults, such as empty strings and
     * false.
     */
    public Units(String ID, String Name){
        this.ID=ID;
        this.ShortName=Name;
    }
}
