/*
 * User profile with numeric ids, language, distance and temperature unit text, token and
 * auto-refresh value.
 */
package tracking.solutions.tsofleetbase.entities;

public class Users {
    public int UserId;
    public String FullName;
    public String Lang;
    public int CompanyId;
    public String Mileskms;
    public String TemperatureUnit;
    public String Token;
    public int AutoRefresh;


}
