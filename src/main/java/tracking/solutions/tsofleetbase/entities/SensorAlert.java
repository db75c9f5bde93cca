/*
 * Serializable alert rule for one sensor: a value, a comparison operator as text, an active flag
 * and notify targets.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

public class SensorAlert implements Serializable {
    public String ID;
    public String SensorID;
    public String Title;
    public String Text;
    public String Value;
    public Boolean Active;
    public String Operator;
    public String NotifyTo;
}
