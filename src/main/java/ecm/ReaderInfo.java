package ecm;

/**
 * The reader ECMService is connected to.
 */
public class ReaderInfo
{
    public enumReaderType ReaderType = enumReaderType.BLUE_LINK;
}
