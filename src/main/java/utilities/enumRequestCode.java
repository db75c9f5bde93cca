package utilities;

/**
 * Request codes of the app's own PendingIntents (the screens use 0).
 */
public enum enumRequestCode
{
    ECM_CHECK_IGNITION(1);

    private final int value;

    enumRequestCode(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
