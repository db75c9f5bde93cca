/*
 * Single process-wide instance of STNetDevice, created lazily on first request through
 * double-checked locking.
 */
package tracking.solutions.tsofleetbase.entities;

import com.streamax.netdevice.STNetDevice;

/**
 * The entity class of instance    STNetDevice
 */
public class NetDevice extends STNetDevice {
    /**
     * volatile so a thread reading it without the lock sees a fully built object.
     */
    private static volatile NetDevice mNetDevice;

    private NetDevice() {
    }

    public static NetDevice getInstance() {
        if (null == mNetDevice) {
            synchronized (NetDevice.class) {
                // Second check under the lock stops two threads that both passed the first check
                // from making two instances.
                if (null == mNetDevice) {
                    mNetDevice = new NetDevice();
                }
            }
        }
        return mNetDevice;
    }
}
