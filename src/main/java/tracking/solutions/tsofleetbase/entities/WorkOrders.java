/*
 * Serializable work order with job number, customer, unit, phone, description, active date and
 * boxed coordinates.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

public class WorkOrders implements Serializable {
    public String Id;
    public String JobNumber;
    public String CustumerName;
    public String UnitName;
    public String Phone;
    public String Description;
    public String ActiveDate;
    public Double Latitude;
    public Double Longitude;
}
