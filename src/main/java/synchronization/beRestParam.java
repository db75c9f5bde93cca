package synchronization;

/**
 * One name/value request parameter for MobileSync.RestCall.
 */
public class beRestParam
{
    final String Name;
    final String Value;

    public beRestParam(String name, String value)
    {
        this.Name = name;
        this.Value = value;
    }
}
