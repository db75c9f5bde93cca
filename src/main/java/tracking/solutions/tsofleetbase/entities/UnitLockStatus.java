/*
 * Unit snapshot extended with notification emails, geofence center and creation time, and the last
 * geofence event.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

import org.joda.time.DateTime;

public class UnitLockStatus  extends Units implements Serializable {

    public String[] Emails;

    /**
     * Boxed Doubles stay null until set, unlike the primitive fields.
     */
    public Double GeofenceLatitude;
    public Double GeofenceLongitude;
    public DateTime GeofenceLastEventDate;
    public String GeofenceLastEventType;

    public DateTime GeofenceCreatedOn;


}
