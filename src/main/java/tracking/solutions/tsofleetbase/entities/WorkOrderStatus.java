/*
 * Serializable work order status with id and name, where toString gives the name.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

public class WorkOrderStatus implements Serializable {
    public String Id;
    public String StatusName;
    /**
     * Leaves both fields null.
     */
    public WorkOrderStatus(){

    }
    public WorkOrderStatus(String Id, String name){
        this.Id=Id;
        this.StatusName=name;
    }
    public String toString() { return StatusName; }
}
