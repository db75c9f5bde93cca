/*
 * One stored sensor reading with a Joda DateTime, raw and formatted value, and an int status.
 */
package tracking.solutions.tsofleetbase.entities;

import org.joda.time.DateTime;

public class SensorHistory {
    public int HID;
    public DateTime Date;
    public String Value;
    public int Status;
    public String ValueFormatted;
}
