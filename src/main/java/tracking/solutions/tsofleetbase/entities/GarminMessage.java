package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

/**
 *
 * <p>Title: GarminMessage</p>
 * <p>Description: The entity used to record garmin record</p>
 */
public class GarminMessage implements Serializable {
    /**
     * Every field is a String, so serializing this needs no other types.
     */
    public String message;
    public String date;
    public String userName;
    public String userId;
    public String type;
}
