/*
 * Serializable record of a tracking number for a unit, with its target, short name and expiry as
 * strings.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

public class TrackingNumber implements Serializable {
    public String Id;
    public String UserId;
    public String UnitId;
    public String Number;
    public String SendTo;
    public String ShortName;
    public String ValidUntil;
}
