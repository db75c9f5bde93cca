package ecm;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import ecm.bluelink.ECMProcessor;

import exceptions.ExceptionManager;

/**
 * Owns the Bluetooth LE connection to the paired ECM reader. It hands every GATT callback to the
 * reader's processor, which parses the data into currentVehicleInfo, and re-reads the reader's
 * data every READ_INTERVAL_MS while connected.
 */
public class ECMService extends Service
{
    private static final String TAG = "ECMService";
    private static final long READ_INTERVAL_MS = 10000;

    private static ECMService instance;

    /** The vehicle information of the current run of the service. */
    public static VehicleInfo currentVehicleInfo;

    public BluetoothGatt bluetoothGatt;
    /** Set by the processor when the services are discovered. */
    public PreferedUUIDs preferedUUIDs;
    public ReaderInfo readerInfo;
    public CoreECMProcessor processor;

    private Handler handler;

    public static ECMService GetInstance()
    {
        return instance;
    }

    /**
     * Starts the service for the first paired Bluetooth LE device, the reader; does nothing when
     * there is none.
     */
    public static void StartForPairedReader(Context context)
    {
        try
        {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            for (BluetoothDevice device : bluetoothManager.getAdapter().getBondedDevices())
            {
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE)
                {
                    Intent intent = new Intent(context, ECMService.class);
                    intent.putExtra("Address", device.getAddress());
                    context.startService(intent);
                    return;
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, TAG, "StartForPairedReader", false);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        currentVehicleInfo = new VehicleInfo();
        readerInfo = new ReaderInfo();
        processor = new ECMProcessor();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            // One connection per run of the service: a later login finds it open.
            if (bluetoothGatt == null)
            {
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothDevice device = bluetoothManager.getAdapter().getRemoteDevice(intent.getStringExtra("Address"));
                // autoConnect: the platform connects again whenever the reader is back in range.
                bluetoothGatt = device.connectGatt(this, true, gattCallback);
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, TAG, "onStartCommand", false);
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void WriteLog(String title, String data, enumECMLogType type)
    {
        Log.i(TAG, type + " " + title + ": " + data);
    }

    public void onVehicleInfoChanged()
    {
        Log.d(TAG, "Vehicle information changed");
    }

    /**
     * Writes the processor's command now and then every GetWriteCommandTimerMs() while connected.
     */
    public void WriteCommand()
    {
        handler.removeCallbacks(writeCommand);
        handler.post(writeCommand);
    }

    private final Runnable writeCommand = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                handler.postDelayed(this, readerInfo.ReaderType.GetWriteCommandTimerMs());
                BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(preferedUUIDs.RX_Service).getCharacteristic(preferedUUIDs.RX_Characteristic);
                characteristic.setValue(processor.GetCommandToSend());
                bluetoothGatt.writeCharacteristic(characteristic);
            }
            catch (Exception ex)
            {
                ExceptionManager.Publish(ex, TAG, "writeCommand", false);
            }
        }
    };

    /**
     * Reads the preferred characteristic; the processor chains the reader's other reads from its
     * callback.
     */
    private final Runnable readChain = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                handler.postDelayed(this, READ_INTERVAL_MS);
                bluetoothGatt.readCharacteristic(bluetoothGatt.getService(preferedUUIDs.RX_Service).getCharacteristic(preferedUUIDs.RX_Characteristic));
            }
            catch (Exception ex)
            {
                ExceptionManager.Publish(ex, TAG, "readChain", false);
            }
        }
    };

    // The deprecated callbacks are the ones every API level calls (newer ones forward to them).
    @SuppressWarnings("deprecation")
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            processor.onConnectionStateChange(gatt, status, newState);

            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                gatt.discoverServices();
            }
            else
            {
                // They start again once the services are discovered after the reconnection.
                handler.removeCallbacks(readChain);
                handler.removeCallbacks(writeCommand);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            processor.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            processor.startNotificationForCharacteristic(gatt);

            // The GATT client runs one request at a time, so the reads start once subscribed.
            handler.removeCallbacks(readChain);
            handler.post(readChain);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // A failed read carries no data to parse.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                processor.onCharacteristicRead(characteristic.getUuid().toString(), characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            processor.onCharacteristicChanged(characteristic.getUuid().toString(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            processor.onCharacteristicWrite(characteristic.getUuid().toString(), characteristic.getValue());
        }
    };
}
