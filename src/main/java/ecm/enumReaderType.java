package ecm;

/**
 * The ECM reader models, with the period of the command the service writes to each (0: none).
 */
public enum enumReaderType
{
    BLUE_LINK(0);

    private final long writeCommandTimerMs;

    enumReaderType(long writeCommandTimerMs)
    {
        this.writeCommandTimerMs = writeCommandTimerMs;
    }

    public long GetWriteCommandTimerMs()
    {
        return writeCommandTimerMs;
    }
}
