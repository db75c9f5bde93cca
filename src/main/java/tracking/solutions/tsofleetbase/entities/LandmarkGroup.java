/*
 * Serializable landmark group with id, name and company id, where toString gives the name.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

public class LandmarkGroup implements Serializable {
    public String ID;
    public String Name;
    public String CompanyID;

    /**
     * No-argument constructor leaves ID, Name and CompanyID all null.
     */
    public LandmarkGroup()
    {

    }
    public LandmarkGroup(String ID, String Name, String CompanyID)
    {
        this.ID=ID;
        this.Name=Name;
        this.CompanyID=CompanyID;
    }
    public String toString() { return Name; }
}
