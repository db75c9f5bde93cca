package synchronization;

/**
 * Outcome of a MobileSync call: the error code and the response text.
 */
public class beRestCallResult
{
    public enumErrorCode ErrorCode;
    public String Result = "";

    public enum enumErrorCode
    {
        // NONE stands for any number that is no code (the screens' -1, 10, -901, -100), so that
        // fromInteger never returns null and a switch over it simply matches no case.
        NONE(-1),
        OK(1),
        SERVERMESSAGE(2),
        CONNECTION_ERROR(3),
        CONNECTION_DISABLED(4),
        REQUEST_EXCEPTION(5),
        RESPONSE_INVALID(6),
        LIMITREQUEST(7);

        private final int value;

        enumErrorCode(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        public static enumErrorCode fromInteger(int value)
        {
            for (enumErrorCode code : values())
            {
                if (code.value == value)
                {
                    return code;
                }
            }
            return NONE;
        }
    }
}
