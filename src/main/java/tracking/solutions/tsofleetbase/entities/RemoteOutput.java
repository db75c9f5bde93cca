/*
 * Remote output entry for a unit; Selected starts false and toString returns Name.
 */
package tracking.solutions.tsofleetbase.entities;

public class RemoteOutput {
    public String Id;
    public String UnitId;
    public String OutputId;
    public String Name;
    public String MessageId;
    public boolean Selected = false;
    public String toString() { return Name; }
}
