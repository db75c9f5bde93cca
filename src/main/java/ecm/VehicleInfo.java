/*
 * Mutable holder of engine readings: public boxed fields that start null, each with a setter that
 * boxes its primitive or string argument. ECMService.onCreate puts a fresh instance in the static
 * currentVehicleInfo, so every field is null again for each run of the service, and fields keep
 * their last value until overwritten.
 */
package ecm;

/**
 * The vehicle's engine data as last reported by the reader, already converted (miles, gallons,
 * degrees Fahrenheit). A null field has not been reported.
 */
public class VehicleInfo
{
    /**
     * The one-argument setter changes only this field, so IgnitionLifetimeMs may still hold a
     * value from an earlier report.
     */
    public Integer IgnitionStatus;
    public Long IgnitionLifetimeMs;
    public Double Speed;
    public Double Odometer;
    public Double TotalFuel;
    public Double FuelLevel;
    public Double CalculatedEngineLoad;
    public Double EngineHours;
    public Double Rpm;
    public Double LatitudePosition;
    public Double LongitudePosition;
    public Double BatteryVolts;
    public Double EngineCoolantTemp;
    public String ECMVINNumber;
    public String FirmwareVersion;

    public void setIgnitionStatus(int status)
    {
        IgnitionStatus = status;
    }

    /**
     * Sets status and lifetime in one call, so the two always come from the same report.
     */
    public void setIgnitionStatus(int status, long ignitionLifetimeMs)
    {
        IgnitionStatus = status;
        IgnitionLifetimeMs = ignitionLifetimeMs;
    }

    /**
     * None of these setters can put a field back to null; only a direct write to the public field
     * can.
     */
    public void setSpeed(double speed)
    {
        Speed = speed;
    }

    public void setOdometer(double odometer)
    {
        Odometer = odometer;
    }

    public void setTotalFuel(double totalFuel)
    {
        TotalFuel = totalFuel;
    }

    public void setFuelLevel(double fuelLevel)
    {
        FuelLevel = fuelLevel;
    }

    public void setCalculatedEngineLoad(double engineLoad)
    {
        CalculatedEngineLoad = engineLoad;
    }

    public void setEngineHours(double engineHours)
    {
        EngineHours = engineHours;
    }

    public void setRpm(double rpm)
    {
        Rpm = rpm;
    }

    public void setLatitudePosition(double latitude)
    {
        LatitudePosition = latitude;
    }

    public void setLongitudePosition(double longitude)
    {
        LongitudePosition = longitude;
    }

    public void setBatteryVolts(double batteryVolts)
    {
        BatteryVolts = batteryVolts;
    }

    public void setEngineCoolantTemp(double engineCoolantTemp)
    {
        EngineCoolantTemp = engineCoolantTemp;
    }

    public void setECMVINNumber(String vin)
    {
        ECMVINNumber = vin;
    }

    public void setFirmwareVersion(String firmwareVersion)
    {
        FirmwareVersion = firmwareVersion;
    }
}
