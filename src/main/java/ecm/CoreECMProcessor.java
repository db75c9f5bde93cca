package ecm;

import android.bluetooth.BluetoothGatt;

/**
 * Base of the reader-specific processors: ECMService hands every GATT callback to one of these.
 * Characteristic UUIDs arrive as UUID.toString() text.
 */
public abstract class CoreECMProcessor
{
    public abstract void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newStatus);

    public abstract void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status);

    /**
     * Called after each descriptor write: subscribes the next characteristic of the list.
     */
    public abstract void startNotificationForCharacteristic(BluetoothGatt bluetoothGatt);

    public abstract void onCharacteristicRead(String characteristicUUID, byte[] value);

    public abstract void onCharacteristicChanged(String characteristicUUID, byte[] value);

    public abstract void onCharacteristicWrite(String characteristicUUID, byte[] value);

    public abstract PreferedUUIDs GetPreferedUUIDs();

    public abstract byte[] GetCommandToSend();

    public abstract boolean ProcessBuffer(byte[] bBuffer);

    /**
     * The next general read also parses the ignition bytes.
     */
    public abstract void setIgnitionCheck();
}
