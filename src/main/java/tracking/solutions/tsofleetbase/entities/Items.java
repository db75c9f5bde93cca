/*
 * Simple id and name pair; toString returns the name, so list widgets show it.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

public class Items implements Serializable {
    public String Name;
    public String ID;
    public Items(String id, String name){
        this.Name=name;
        this.ID= id;
    }
    public String toString() { return Name; }
}
