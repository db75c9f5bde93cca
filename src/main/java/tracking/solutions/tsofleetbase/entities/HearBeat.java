/*
 * Serializable record of one scheduled heartbeat, with its type, recipient, next and last run
 * times as strings, and owner ids.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

public class HearBeat implements Serializable {
    public String Id;
    public String HeartBeatType;
    public String Recipient;
    public String NextRunTime;
    public String LastRunTime;
    public String Description;
    public String UserId;
    public String UnitId;
}
