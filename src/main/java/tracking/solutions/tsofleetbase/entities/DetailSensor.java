/*
 * Plain holder for one sensor's settings, its value range with boxed bounds, bit flag, formatter
 * text and reading history list.
 */
package tracking.solutions.tsofleetbase.entities;

import java.util.ArrayList;

public class DetailSensor {
    public String SensorID;
    public String FieldName;
    public Double MinValue;
    public Double MaxValue;
    public Boolean IsBit;
    public String Formater;
    public ArrayList<SensorHistory> History;
}
