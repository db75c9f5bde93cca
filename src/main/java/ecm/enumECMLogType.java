/*
 * Kinds of entry ECMService.WriteLog puts before each logged title.
 */
package ecm;

public enum enumECMLogType
{
    RAW_DATA
}
