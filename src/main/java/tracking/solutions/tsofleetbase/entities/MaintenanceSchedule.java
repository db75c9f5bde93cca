/*
 * Serializable maintenance schedule entry linking a unit to a task, with dates, status and cost as
 * strings.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

public class MaintenanceSchedule implements Serializable {
    public String ScheduleID;
    public String UnitID;
    public String TaskID;
    public String TaskName;
    public String NextMaintenance;
    public String LastMaintenance;
    public String StatusGraph;
    public String HowToCheck;
    public String AverageCost;

    public String toString() { return TaskName; }
    /**
     * Leaves every field null.
     */
    public MaintenanceSchedule(){

    }
    /**
     * Sets only the id and task name; the other seven fields stay null.
     */
    public MaintenanceSchedule(String ScheduleID, String TaskName){
        this.ScheduleID=ScheduleID;
        this.TaskName=TaskName;
    }

}
