/*
 * Serializable live sensor state for a unit, with last check-in time, range, label, format and
 * notify list.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

import org.joda.time.DateTime;

public class Sensors implements Serializable {
    public boolean IsBit;
    public String Type;
    public String UnitId;
    public int Id;
    public String Name;
    public String Icon;
    public String Value;
    public String Number;
    public DateTime LastCheckin;

    /**
     * Bounds default to zero, not null, so an unset range reads as 0 to 0.
     */
    public double MaxValue = 0;
    public double MinValue = 0;
    public String Label;

    public String ValueFormat;
    public int Status;
    public String[] NotifyTo;
}
