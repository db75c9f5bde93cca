/*
 * Maintenance task entity that can turn its five string fields into an org.json JSONObject keyed
 * by the field names.
 */
package tracking.solutions.tsofleetbase.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceSchudleTask {
    public String ID;
    public String TaskName;
    public String Comments;
    public String Cost;
    public String Units;

    /**
     * Builds a new object on each call and puts the fields in a fixed order. Any field that is
     * null ends up absent from the object. If a put throws, the object is returned with only the
     * keys added so far.
     */
    public JSONObject getJSONObject()
    {

        JSONObject item = new JSONObject();
        try
        {
            item.put("ID", this.ID);
            item.put("TaskName", this.TaskName);
            item.put("Comments", this.Comments);
            item.put("Cost", this.Cost);
            item.put("Units", this.Units);

        }
        catch(JSONException e)
        {

        }
        return  item;
    }
}
