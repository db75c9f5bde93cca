/*
 * Record of one triggered sensor alert, with int ids, a Joda DateTime event date, and raw and
 * formatted values; ProcessedON is a long.
 */
package tracking.solutions.tsofleetbase.entities;

import org.joda.time.DateTime;

public class SensorAlertHistory {
    public int ID;
    public int SensorID;
    public DateTime EventDate;
    public String Value;
    public String Operator;
    public String NotifyTo;
    public long ProcessedON;
    public String Name;
    public String Label;
    public Boolean IsBit;
    public String ValueFormatted;
}
