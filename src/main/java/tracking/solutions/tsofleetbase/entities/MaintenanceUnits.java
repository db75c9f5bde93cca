/*
 * Serializable unit entry for maintenance views, holding its schedule list, odometer, engine hours
 * and status.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;
import java.util.ArrayList;

public class MaintenanceUnits implements Serializable {

    public String ID;
    public String ShortName;
    public ArrayList<MaintenanceSchedule> Maintenance;
    public String LastMaintenance;
    public String Odometer;
    public String EngineHours;
    public String StatusGraph;

    public String toString() { return ShortName; }

    /**
     * Leaves Maintenance null, unlike the two-argument constructor.
     */
    public MaintenanceUnits(){

    }
    /**
     * Starts Maintenance as an empty list so schedules can be added at once; the other fields stay
     * null.
     */
    public MaintenanceUnits(String ID, String Name){
        this.ID=ID;
        this.ShortName=Name;
        this.Maintenance=new ArrayList<MaintenanceSchedule>();
    }
}
