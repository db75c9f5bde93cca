package tracking.solutions.tsofleetbase.base;

import tracking.solutions.tsofleetbase.entities.NetDevice;

/**
 * 
 * <p>Title: IBaseBiz</p>
 * <p>Description: The interface that is used for biz layer</p>
 */
public interface IBaseBiz {

    /**
     * Interface fields are implicitly static and final, so every implementer shares this one
     * device.
     */
    public NetDevice mNetDevice = NetDevice.getInstance();

}
