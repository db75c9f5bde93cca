package ecm;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The UUIDs a processor wants the service to use.
 */
public class PreferedUUIDs
{
    /** Service and characteristic the periodic read (and the command write) goes to. */
    public UUID RX_Service;
    public UUID RX_Characteristic;

    /** Characteristic UUID text to the UUID text of its service, for each one to subscribe. */
    public Map<String, String> Notifications_Indications_UUID_Service = new HashMap<String, String>();
    public Map<String, Integer> Notifications_Indications_UUID = new HashMap<String, Integer>();
}
