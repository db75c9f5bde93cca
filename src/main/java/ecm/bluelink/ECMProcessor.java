/*
 * Connects the app to a Bluetooth Low Energy vehicle reader and turns its characteristic data into
 * fields of ECMService.currentVehicleInfo. Once services are discovered, notifications are enabled
 * one list entry at a time, and ignition-state notifications are parsed as they arrive. Each
 * characteristic read starts the next one in a fixed chain: ALL, then VIN, then FLUID, then
 * FIRMWARE. ProcessBuffer dispatches on currentCommandCharact, which must be set to the matching
 * kind before it is called. It raises onVehicleInfoChanged only when a parser flagged a change. A
 * one-shot alarm armed on connect is cancelled by the first ignition data parsed.
 */
package ecm.bluelink;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ecm.CoreECMProcessor;
import ecm.ECMService;
import ecm.PreferedUUIDs;
import ecm.VehicleInfo;
import ecm.enumECMLogType;

import exceptions.ExceptionManager;

import general.MainReceiver;
import general.Registry;

import gps.LocationService;

import java.util.UUID;

import utilities.Utilities;
import utilities.enumRequestCode;

public class ECMProcessor extends CoreECMProcessor
{
    // Blue Link
    public static final String BROADCAST_ACTION_BLUELINK_DATA = "tso.ecm.bluelink";
    /**
     * Service holding the bus-data characteristics. The constructor also installs it as the
     * preferred RX service.
     */
    public static final UUID RX_SERVICE_BLUE_BUS_UUID = UUID.fromString("00000000-cb73-437d-8fad-842c16c7aa6f");
    public static final UUID RX_SERVICE_BLUE_CONFIG_UUID = UUID.fromString("00000000-86d6-11e5-af63-feff819cdc9f");
    public static final UUID RX_CHAR_BLUE_CONFIG_UUID = UUID.fromString("00000103-86d6-11e5-af63-feff819cdc9f");
    public static final UUID RX_CHAR_BLUE_FIRMWARE_UUID = UUID.fromString("00000102-86d6-11e5-af63-feff819cdc9f");
    public static final UUID RX_CHAR_BLUE_DEV_UUID = UUID.fromString("00000201-86d6-11e5-af63-feff819cdc9f");
    /**
     * Combined characteristic parsed by parseResultGeneral; its read is the first link of the read
     * chain in onCharacteristicRead.
     */
    public static final UUID RX_CHAR_BLUE_ALL_UUID = UUID.fromString("00001b02-cb73-437d-8fad-842c16c7aa6f");
    /**
     * The only characteristic registered for notifications; its changes carry the five-byte
     * ignition packet.
     */
    public static final UUID RX_CHAR_BLUE_STATE_UUID = UUID.fromString("00001a01-cb73-437d-8fad-842c16c7aa6f");
    public static final UUID RX_CHAR_BLUE_VIN_UUID = UUID.fromString("00001b01-cb73-437d-8fad-842c16c7aa6f");
    public static final UUID RX_CHAR_BLUE_FLUID_UUID = UUID.fromString("00001a07-cb73-437d-8fad-842c16c7aa6f");
    // --

    private PreferedUUIDs preferedUUIDs;
    /**
     * Set by the parsers when they store a value, and read and reset in ProcessBuffer's finally
     * block, so each buffer yields at most one onVehicleInfoChanged call.
     */
    private boolean vehicleHasChange = false;
    /**
     * Keys of the notification map, copied into an array in onServicesDiscovered so they can be
     * walked by index.
     */
    private String[] notificationList = null;
    /**
     * Index into notificationList of the entry being enabled. It is reset to -1 so that the first
     * increment points at entry 0.
     */
    private int currentCharact = -1;
    /**
     * Chooses which parser ProcessBuffer runs. It stays at NONE until the first read arrives, and
     * in that state ProcessBuffer parses nothing.
     */
    private enumCharacteristic currentCommandCharact = enumCharacteristic.NONE;
    /**
     * Alarm intent kept so a later call can cancel it. Holding only one means re-arming first
     * cancels the previous alarm.
     */
    private PendingIntent pending;
    /**
     * When true, parseResultGeneral also decodes the ignition bytes embedded in the general
     * buffer. It is cleared as soon as any ignition data is parsed.
     */
    private boolean checkIgnition = false;

    /**
     * Kind of the buffer being processed, read by the switch in ProcessBuffer.
     */
    public enum enumCharacteristic
    {
        NONE,
        GENERAL,
        FLUID,
        VIN,
        FIRMWARE
    }

    // Constructor
    public ECMProcessor()
    {
        try
        {
            this.preferedUUIDs = new PreferedUUIDs();

            // These preferred UUIDs are handed to ECMService in onServicesDiscovered.
            this.preferedUUIDs.RX_Service = ECMProcessor.RX_SERVICE_BLUE_BUS_UUID;
            this.preferedUUIDs.RX_Characteristic = ECMProcessor.RX_CHAR_BLUE_ALL_UUID;

            // The first map links each notifying characteristic to its service, and
            // startNotificationForCharacteristic uses it to look the characteristic up. Its key
            // set becomes notificationList.
            this.preferedUUIDs.Notifications_Indications_UUID_Service.put(ECMProcessor.RX_CHAR_BLUE_STATE_UUID.toString(),ECMProcessor.RX_SERVICE_BLUE_BUS_UUID.toString());
            this.preferedUUIDs.Notifications_Indications_UUID.put(ECMProcessor.RX_CHAR_BLUE_STATE_UUID.toString(),0);
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Each branch sets currentCommandCharact before ProcessBuffer so the buffer goes to the right
     * parser. Each branch then issues the read for the next characteristic in the chain. FIRMWARE
     * issues no read, so the chain stops there until a caller reads ALL again. A CONFIG read is
     * not part of the chain: it is only broadcast. A null service or characteristic lookup throws,
     * and the exception is published, which also ends the chain.
     */
    @Override
    public void onCharacteristicRead(String characteristicUUID, byte[] value)
    {
        try
        {
            // On a chaque fois que l'on recoit une réponse d'une caratéristique, on lit la prochaine.
            BluetoothGatt bluetoothGatt = ECMService.GetInstance().bluetoothGatt;

            if(characteristicUUID.equals(ECMProcessor.RX_CHAR_BLUE_ALL_UUID.toString()))
            {
                this.currentCommandCharact = enumCharacteristic.GENERAL;

                ECMService.GetInstance().WriteLog("onCharacteristicRead - ALL", utilities.Utilities.byteArrayToHexString(value), enumECMLogType.RAW_DATA);

                this.ProcessBuffer(value);

                // The next read is issued only after this buffer has been parsed, so the chain
                // advances strictly one characteristic at a time.
                bluetoothGatt.readCharacteristic(ECMService.GetInstance().bluetoothGatt.getService(ECMProcessor.RX_SERVICE_BLUE_BUS_UUID).getCharacteristic(ECMProcessor.RX_CHAR_BLUE_VIN_UUID));
            }
            else if(characteristicUUID.equals(ECMProcessor.RX_CHAR_BLUE_VIN_UUID.toString()))
            {
                this.currentCommandCharact = enumCharacteristic.VIN;

                ECMService.GetInstance().WriteLog("onCharacteristicRead - VIN", utilities.Utilities.byteArrayToHexString(value), enumECMLogType.RAW_DATA);

                this.ProcessBuffer(value);

                bluetoothGatt.readCharacteristic(ECMService.GetInstance().bluetoothGatt.getService(ECMProcessor.RX_SERVICE_BLUE_BUS_UUID).getCharacteristic(ECMProcessor.RX_CHAR_BLUE_FLUID_UUID));

                this.parseResultVIN(value);
            }
            else if(characteristicUUID.equals(ECMProcessor.RX_CHAR_BLUE_FLUID_UUID.toString()))
            {
                this.currentCommandCharact = enumCharacteristic.FLUID;

                ECMService.GetInstance().WriteLog("onCharacteristicRead - FLUIDS", utilities.Utilities.byteArrayToHexString(value), enumECMLogType.RAW_DATA);

                this.ProcessBuffer(value);

                // Firmware lives on the configuration service rather than the bus service, so the
                // lookup switches service here.
                BluetoothGattCharacteristic bluetoothGattCharacteristic = ECMService.GetInstance().bluetoothGatt.getService(ECMProcessor.RX_SERVICE_BLUE_CONFIG_UUID).getCharacteristic(ECMProcessor.RX_CHAR_BLUE_FIRMWARE_UUID);
                ECMService.GetInstance().bluetoothGatt.readCharacteristic(bluetoothGattCharacteristic);
            }
            else if(characteristicUUID.equals(ECMProcessor.RX_CHAR_BLUE_CONFIG_UUID.toString()))
            {
                // Raw configuration bytes are not parsed here; they are broadcast as a hex string
                // under the extra "data" for any receiver registered on this action.
                final Intent intent = new Intent(ECMProcessor.BROADCAST_ACTION_BLUELINK_DATA);
                Bundle bundle = new Bundle();
                bundle.putString("data", utilities.Utilities.byteArrayToHexString(value));
                intent.putExtras(bundle);
                ECMService.GetInstance().sendBroadcast(intent);
            }
            else if(characteristicUUID.equals(ECMProcessor.RX_CHAR_BLUE_FIRMWARE_UUID.toString()))
            {
                // parseResultFirmware never sets vehicleHasChange, so a firmware read does not
                // trigger onVehicleInfoChanged.
                this.currentCommandCharact = enumCharacteristic.FIRMWARE;

                this.ProcessBuffer(value);
            }
        }
        catch(Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCharacteristicRead",false);
        }
    }

    @Override
    public void onCharacteristicChanged(String characteristicUUID, byte[] value)
    {
        try
        {
            // Notifications from any other characteristic are ignored. Ignition data parsed here
            // does not pass through ProcessBuffer, so onVehicleInfoChanged is not raised from this
            // path.
            if(characteristicUUID.equals(ECMProcessor.RX_CHAR_BLUE_STATE_UUID.toString()))
            {
                this.parseResultIgnition(value);

                ECMService.GetInstance().WriteLog("onCharacteristicChanged - IGNITION", utilities.Utilities.byteArrayToHexString(value), enumECMLogType.RAW_DATA);
            }
        }
        catch(Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCharacteristicChanged",false);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status)
    {
        try
        {
            // The preferred UUIDs are shared with the service so it uses the same RX service and
            // characteristic.
            ECMService ecmService = ECMService.GetInstance();
            ecmService.preferedUUIDs = this.preferedUUIDs;

            // The array is sized from the map so that startNotificationForCharacteristic can stop
            // exactly at its end. With the constructor's single entry it has length one.
            this.notificationList = new String[this.preferedUUIDs.Notifications_Indications_UUID_Service.size()];
            int iCpt = 0;
            for (String characteristic : this.preferedUUIDs.Notifications_Indications_UUID_Service.keySet())
            {
                this.notificationList[iCpt] = characteristic;
                iCpt++;
            }

            // Restarting at -1 means a second discovery re-enables notifications from the first
            // entry instead of continuing past the end.
            this.currentCharact = -1;
            this.startNotificationForCharacteristic(bluetoothGatt);

            // When the reader type has a positive write-command timer, WriteCommand runs here. It
            // also runs from startNotificationForCharacteristic once the list is exhausted, so one
            // discovery can call it twice.
            if(ecmService.readerInfo.ReaderType.GetWriteCommandTimerMs() > 0)
            {
                ecmService.WriteCommand();
            }
        }
        catch(Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onServicesDiscovered",false);
        }
    }

    /**
     * Each call advances currentCharact by one and enables notifications for that single entry, so
     * repeated calls step through the list. Once the index passes the end, the call instead starts
     * WriteCommand when the reader's timer is positive. Called with an empty list, it goes
     * straight to that branch.
     */
    public void startNotificationForCharacteristic(BluetoothGatt bluetoothGatt)
    {
        try
        {
            this.currentCharact++;

            if(this.currentCharact < this.notificationList.length)
            {
                // The service UUID comes from the map keyed by the characteristic UUID. A missing
                // service makes getService return null, and the exception is published.
                BluetoothGattService bluetoothGattService = bluetoothGatt.getService(UUID.fromString(this.preferedUUIDs.Notifications_Indications_UUID_Service.get(this.notificationList[this.currentCharact])));
                BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString(this.notificationList[this.currentCharact]));
                this.setNotificationForCharacteristic(bluetoothGatt,bluetoothGattCharacteristic,true);
            }
            else
            {
                ECMService ecmService = ECMService.GetInstance();

                if(ecmService.readerInfo.ReaderType.GetWriteCommandTimerMs() > 0)
                {
                    ecmService.WriteCommand();
                }
            }
        }
        catch(Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "startNotificationForCharacteristic",false);
        }
    }

    /**
     * Enabling takes two steps. setCharacteristicNotification only changes local delivery, while
     * the descriptor write asks the peripheral to start or stop sending. A null gatt does nothing
     * at all.
     */
    public void setNotificationForCharacteristic(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, boolean enabled)
    {
        try
        {
            if (bluetoothGatt == null)
            {
            }
            else
            {
                if (bluetoothGatt != null)
                {
                    boolean success = bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
                    // A local failure is only logged; the descriptor is still written.
                    if (!success)
                    {
                        Log.e("ECMService", "Setting proper notification status for characteristic failed!");
                    }

                    // Write the client characteristic configuration descriptor to enable/disable notifications
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    // Characteristics without a configuration descriptor get only the local
                    // setting.
                    if (descriptor != null)
                    {
                        // The same method disables notifications when enabled is false.
                        byte[] val = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                        descriptor.setValue(val);
                        bluetoothGatt.writeDescriptor(descriptor);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "setNotificationForCharacteristic",false);
        }
    }

    @Override
    public void onCharacteristicWrite(String characteristicUUID, byte[] value)
    {

    }

    @Override
    public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newStatus)
    {
        // Connecting arms the ignition check alarm.
        if (newStatus == BluetoothProfile.STATE_CONNECTED)
        {
            // Arms a one-shot check 15 seconds ahead. It is cancelled once ignition data is
            // parsed, so it only fires if none arrives in time.
            this.checkIgnitionAlarm(true);
        }
    }

    @Override
    public PreferedUUIDs GetPreferedUUIDs()
    {
        return this.preferedUUIDs;
    }

    @Override
    public byte[] GetCommandToSend()
    {
        return "".getBytes();
    }

    /**
     * Returns true once the matching parser has run. The parsers catch their own exceptions, so a
     * malformed buffer still yields true. The finally block runs on every exit, including the
     * return, and raises onVehicleInfoChanged only if a parser stored a value, then clears the
     * flag for the next buffer.
     */
    @Override
    public boolean ProcessBuffer(byte[] bBuffer)
    {
        try
        {
            // NONE and any unlisted value fall through without parsing, so the finally block then
            // reports no change.
            switch(this.currentCommandCharact)
            {
                case GENERAL:
                {
                    this.parseResultGeneral(bBuffer);
                }
                break;

                case VIN:
                {
                    this.parseResultVIN(bBuffer);
                }
                break;

                case FLUID:
                {
                    this.parseResultFluid(bBuffer);
                }
                break;

                case FIRMWARE:
                {
                    this.parseResultFirmware(bBuffer);
                }
                break;
            }

            return true;
        }
        catch(Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ProcessBuffer",false);
        }
        finally
        {
            if(this.vehicleHasChange)
            {
                ECMService.GetInstance().onVehicleInfoChanged();
            }

            this.vehicleHasChange = false;
        }

        return false;
    }

    /**
     * The packet is one status byte followed by a 4-byte little-endian lifetime. Lifetime bytes ff
     * ff ff ff, or a decoded value of zero, call the one-argument setter. Otherwise the lifetime
     * is scaled from seconds to milliseconds. For example, bytes 10 0E 00 00 decode as 0x0E10 =
     * 3600, which is passed as 3600000.
     */
    private void parseResultIgnition(byte[] bBuffer)
    {
        try
        {
            // Ignition
            VehicleInfo vi = ECMService.currentVehicleInfo;
            long ignition_lifetime = 0;

            // Any ignition data, from a notification or from the general buffer, ends the pending
            // check. This clears the flag and cancels the alarm before parsing, so they are
            // cleared even if the bytes later prove invalid.
            this.checkIgnition = false;
            this.checkIgnitionAlarm(false);

            byte[] bIgnition_Status = new byte[1];
            System.arraycopy(bBuffer, 0, bIgnition_Status, 0, 1);

            int iIgnition_Value = 0;
            if (!utilities.Utilities.byteArrayToHexString(bIgnition_Status).equals("ff"))
            {
                byte bValIgnition = bIgnition_Status[0];
                // A status byte of 0xff leaves the value at 0. Any positive byte becomes 1. Zero,
                // and bytes 0x80 to 0xFE (negative as a signed Java byte), are passed through
                // unchanged; for example 0x80 gives -128.
                iIgnition_Value = (bValIgnition > 0) ? 1 : bValIgnition;
            }

            byte[] bIgnition_LifeTime = new byte[4];
            System.arraycopy(bBuffer, 1, bIgnition_LifeTime, 0, 4);

            if (!utilities.Utilities.byteArrayToHexString(bIgnition_LifeTime).equals("ffffffff"))
            {
                // ignition_lifetime
                for (int iConvIgnition = 0; iConvIgnition < 4; iConvIgnition++)
                {
                    int iValIgnition = bIgnition_LifeTime[iConvIgnition] & 0xFF;
                    // Byte i is shifted left by 8*i, so the first byte is least significant.
                    ignition_lifetime = ignition_lifetime + (iValIgnition << iConvIgnition * 8);
                }
            }

            if(ignition_lifetime == 0)
            {
                vi.setIgnitionStatus(iIgnition_Value);
            }
            else
            {
                vi.setIgnitionStatus(iIgnition_Value, ignition_lifetime * 1000); // In ms
            }
        }
        catch(Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "parseResultIgnition",false);
        }
    }

    /**
     * Fields sit at fixed offsets: speed 2, odometer 4, total fuel 8, fuel level 12, engine load
     * 14, engine hours 16, ignition 20, RPM 25, latitude 27 and longitude 31. The buffer therefore
     * needs 35 bytes. A field whose bytes are all ff is skipped and keeps its previous value. A
     * shorter buffer throws at its first missing field. Fields stored before that point stay set
     * and vehicleHasChange remains true, so ProcessBuffer still reports the change.
     */
    private void parseResultGeneral(byte[] bBuffer)
    {
        try
        {
            VehicleInfo vi = ECMService.currentVehicleInfo;

            // VEHICLE SPEED
            byte[] bVehicleSpeed = new byte[2];
            // Bytes are little-endian, as in every multi-byte field below.
            System.arraycopy(bBuffer, 2, bVehicleSpeed, 0, 2);

            if (!utilities.Utilities.byteArrayToHexString(bVehicleSpeed).equals("ffff"))
            {
                double iVal = 0;

                for (int i = 0; i < 2; i++)
                {
                    int iValBrut = bVehicleSpeed[i] & 0xFF;
                    iVal = iVal + (iValBrut << i * 8);
                }

                // One unit is 1/256 km/h. For example, bytes 00 19 give 0x1900 = 6400, which is 25
                // km/h. This is turned into metres per hour before the miles conversion.
                double dKilometersPerHour = (1 / 256.0) * iVal;
                double dMetersPerHour = dKilometersPerHour * 1000;
                double dMiles = utilities.Utilities.convertMetersToMiles(dMetersPerHour);

                vi.setSpeed(dMiles);
                this.vehicleHasChange = true;
            }

            // ODOMETER
            byte[] bOdometer = new byte[4];
            System.arraycopy(bBuffer, 4, bOdometer, 0, 4);

            if (!utilities.Utilities.byteArrayToHexString(bOdometer).equals("ffffffff"))
            {
                double iVal = 0;

                for (int i = 0; i < 4; i++)
                {
                    int iValBrut = bOdometer[i] & 0xFF;
                    iVal = iVal + (iValBrut << i * 8);
                }

                // One unit is 0.005 km. For example, bytes 10 27 00 00 give 10000, which is 50 km
                // or 50000 m before the miles conversion.
                double dKilometers = (0.005f) * iVal;
                double dMeters = dKilometers * 1000;
                double dMiles = utilities.Utilities.convertMetersToMiles(dMeters);

                vi.setOdometer(dMiles);
                this.vehicleHasChange = true;
            }

            // TOTAL FUEL - 0.001
            byte[] bTotalFuel = new byte[4];
            System.arraycopy(bBuffer, 8, bTotalFuel, 0, 4);

            if (!utilities.Utilities.byteArrayToHexString(bTotalFuel).equals("ffffffff"))
            {
                double iVal = 0;

                for (int i = 0; i < 4; i++)
                {
                    int iValBrut = bTotalFuel[i] & 0xFF;
                    iVal = iVal + (iValBrut << i * 8);
                }

                // One unit is 0.001 litre. For example, 2000000 gives 2000 litres before
                // conversion to gallons.
                double dFuel = (0.001f) * iVal;
                double dFuelToGallons = utilities.Utilities.convertLitersToGallons(dFuel);

                vi.setTotalFuel(dFuelToGallons);
                this.vehicleHasChange = true;
            }

            // FUEL LEVEL % - 0.4
            byte[] bFuelLevelObject = new byte[1];
            System.arraycopy(bBuffer, 12, bFuelLevelObject, 0, 1);

            if (!utilities.Utilities.byteArrayToHexString(bFuelLevelObject).equals("ff"))
            {
                double iVal = 0;

                for (int i = 0; i < 1; i++)
                {
                    int iValBrut = bFuelLevelObject[i] & 0xFF;
                    iVal = iVal + (iValBrut << i * 8);
                }

                // One unit is 0.4 percent, so a byte of 0xFA (250) gives 100.
                double fuel_Level = iVal * (0.4f);

                vi.setFuelLevel(fuel_Level);
                this.vehicleHasChange = true;
            }

            // ENGINE LOAD % - 1
            byte[] bEngineLoadObject = new byte[1];
            System.arraycopy(bBuffer, 14, bEngineLoadObject, 0, 1);

            if (!utilities.Utilities.byteArrayToHexString(bEngineLoadObject).equals("ff"))
            {
                double iVal = 0;

                for (int i = 0; i < 1; i++)
                {
                    int iValBrut = bEngineLoadObject[i] & 0xFF;
                    iVal = iVal + (iValBrut << i * 8);
                }

                // The load byte is stored as-is, one percent per unit. Byte 13 and byte 15 are
                // never read.
                double engine_load = iVal;

                vi.setCalculatedEngineLoad(engine_load);
                this.vehicleHasChange = true;
            }

            // ENGINE HOURS - 1
            byte[] bEngineHoursObject = new byte[4];
            System.arraycopy(bBuffer, 16, bEngineHoursObject, 0, 4);

            if (!utilities.Utilities.byteArrayToHexString(bEngineHoursObject).equals("ffffffff"))
            {
                double iVal = 0;

                for (int i = 0; i < 4; i++)
                {
                    int iValBrut = bEngineHoursObject[i] & 0xFF;
                    iVal = iVal + (iValBrut << i * 8);
                }

                double engine_hours = iVal;

                // The raw count is divided by 3600 to get hours, so 7200 becomes 2.
                vi.setEngineHours((engine_hours / 60) / 60);
                this.vehicleHasChange = true;
            }

            // The embedded ignition packet is decoded only while a check is pending. It has its
            // own catch, so failure here is silent, and parseResultIgnition clears the flag and
            // cancels the alarm.
            if(this.checkIgnition)
            {
                try
                {
                    byte[] ignition_pack = new byte[5];
                    System.arraycopy(bBuffer, 20, ignition_pack, 0, 5);

                    this.parseResultIgnition(ignition_pack);

                }
                catch(Exception ex)
                {

                }
            }

            // ENGINE RPM - 0.25
            byte[] bEngineRPMObject = new byte[2];
            System.arraycopy(bBuffer, 25, bEngineRPMObject, 0, 2);

            if (!utilities.Utilities.byteArrayToHexString(bEngineRPMObject).equals("ffff"))
            {
                double iVal = 0;

                for (int i = 0; i < 2; i++)
                {
                    int iValBrut = bEngineRPMObject[i] & 0xFF;
                    iVal = iVal + (iValBrut << i * 8);
                }

                // One unit is 0.25 rpm, so bytes 40 1F (8000) give 2000 rpm.
                double engine_rpm = iVal * 0.25;

                vi.setRpm(engine_rpm);
                this.vehicleHasChange = true;
            }

            // GPS Position
            // Latitude
            byte[] bLatitudeObject = new byte[4];
            System.arraycopy(bBuffer, 27, bLatitudeObject, 0, 4);

            // The byte pattern 00 00 00 80 is treated as no value. Any other value is divided by
            // 10000 and then by 60, so 27000000 becomes 45.
            if (!utilities.Utilities.byteArrayToHexString(bLatitudeObject).equals("00000080"))
            {
                double iVal = 0;

                for (int i = 0; i < 4; i++)
                {
                    int iValBrut = bLatitudeObject[i] & 0xFF;
                    iVal = iVal + (iValBrut << i * 8);
                }

                double latitude = iVal;
                double latitudePosition = (latitude / 10000) / 60;

                vi.setLatitudePosition(latitudePosition);
                this.vehicleHasChange = true;
            }

            // Longitude
            byte[] bLongitudeObject = new byte[4];
            System.arraycopy(bBuffer, 31, bLongitudeObject, 0, 4);

            // Uses the same skip pattern and the same /10000/60 scaling as latitude.
            if (!utilities.Utilities.byteArrayToHexString(bLongitudeObject).equals("00000080"))
            {
                double iVal = 0;

                for (int i = 0; i < 4; i++)
                {
                    int iValBrut = bLongitudeObject[i] & 0xFF;
                    iVal = iVal + (iValBrut << i * 8);
                }

                double longitude = iVal;
                double longitudePosition = (longitude / 10000) / 60;

                vi.setLongitudePosition(longitudePosition);
                this.vehicleHasChange = true;
            }

            // The call's result is discarded; only the static odometerGPS is read afterwards.
            LocationService.GetInstance();
            // A non-negative odometerGPS marks the vehicle as changed even when no ECM field above
            // was stored.
            if(LocationService.odometerGPS >= 0)
            {
                this.vehicleHasChange = true;
            }
        }
        catch(Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "parseResultGeneral",false);
        }
    }

    /**
     * The buffer must reach byte 3: battery voltage is at bytes 0 and 1 and coolant temperature at
     * byte 3, while byte 2 is not read. Either field is skipped when its bytes are all ff.
     */
    private void parseResultFluid(byte[] bBuffer)
    {
        try
        {
            VehicleInfo vi = ECMService.currentVehicleInfo;

            // BATTERY VOLTAGE - 0.05
            byte[] bBatteryVoltage = new byte[2];
            System.arraycopy(bBuffer, 0, bBatteryVoltage, 0, 2);

            if (!utilities.Utilities.byteArrayToHexString(bBatteryVoltage).equals("ffff"))
            {
                double iVal = 0;

                for (int i = 0; i < 2; i++)
                {
                    int iValBrut = bBatteryVoltage[i] & 0xFF;
                    iVal = iVal + (iValBrut << i * 8);
                }

                // One unit is 0.05 V, so bytes F0 00 (240) give 12.0 V.
                double battery_volts = iVal * 0.05;

                vi.setBatteryVolts(battery_volts);
                this.vehicleHasChange = true;
            }

            // ENGINE COOLANT TEMP
            byte[] bEngineCoolantObject = new byte[1];
            System.arraycopy(bBuffer, 3, bEngineCoolantObject, 0, 1);

            if (!utilities.Utilities.byteArrayToHexString(bEngineCoolantObject).equals("ff"))
            {
                double iVal = 0;

                for (int i = 0; i < 1; i++)
                {
                    int iValBrut = bEngineCoolantObject[i] & 0xFF;
                    iVal = iVal + (iValBrut << i * 8);
                }

                double engine_coolant_temp = iVal;
                // The byte is offset by 40 before the Fahrenheit conversion, so 130 becomes 90
                // degrees Celsius.
                double engine_coolant_temp_value = utilities.Utilities.convertCelsiusToFahrenheit(engine_coolant_temp - 40);

                vi.setEngineCoolantTemp(engine_coolant_temp_value);
                this.vehicleHasChange = true;
            }
        }
        catch(Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "parseResultFluid",false);
        }
    }

    /**
     * The whole buffer becomes the VIN, with no trimming or length check, and the vehicle is
     * always marked changed.
     */
    private void parseResultVIN(byte[] bBuffer)
    {
        try
        {
            VehicleInfo vi = ECMService.currentVehicleInfo;

            // Decodes with the platform default charset.
            String value = new String(bBuffer);

            vi.setECMVINNumber(value);

            this.vehicleHasChange = true;
        }
        catch(Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "parseResultVIN",false);
        }
    }

    /**
     * Only the firmware string is stored. vehicleHasChange is not set, so ProcessBuffer raises no
     * change event for it.
     */
    private void parseResultFirmware(byte[] bBuffer)
    {
        try
        {
            String value = new String(bBuffer);

            ECMService.currentVehicleInfo.setFirmwareVersion(value);
        }
        catch(Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "parseResultFirmware",false);
        }
    }

    /**
     * With true, replaces any pending alarm with a new one-shot wakeup alarm 15 seconds ahead. The
     * alarm delivers a broadcast to MainReceiver with Type ECM_CHECK_IGNITION. With false, cancels
     * the pending alarm if there is one. Failures are published but not rethrown.
     */
    private void checkIgnitionAlarm(boolean startAlarm)
    {
        try
        {
            Context context = Registry.GetInstance();

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (startAlarm)
            {
                Intent intent = new Intent(context, MainReceiver.class);
                intent.putExtra("Type", "ECM_CHECK_IGNITION");

                // Cancelling first keeps a single outstanding check per processor.
                if (this.pending != null)
                {
                    alarmManager.cancel(this.pending);
                    this.pending =null;
                }

                // The fixed request code and intent give the same PendingIntent identity each time
                // this runs.
                this.pending = PendingIntent.getBroadcast(context, enumRequestCode.ECM_CHECK_IGNITION.getValue(), intent, 0);
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15000, this.pending);
            }
            else
            {
                if (this.pending != null)
                {
                    alarmManager.cancel(this.pending);
                    this.pending = null;
                }
            }
        }
        catch(Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "parseResultIgnition",false);
        }
    }

    /**
     * While the flag is set, the next general buffer also decodes its embedded ignition packet.
     * Any parsed ignition data clears the flag again.
     */
    @Override
    public void setIgnitionCheck()
    {
        this.checkIgnition = true;
    }
}
