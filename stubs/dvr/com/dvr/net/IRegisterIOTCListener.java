// Stand-in for the in-vehicle video-recorder SDK (a device): not the real library.
package com.dvr.net;

import com.mdvr.BlackBox.BlackBoxAccelFrame;
import com.mdvr.BlackBox.BlackBoxAlarmFrame;
import com.mdvr.BlackBox.BlackBoxGpsFrame;
import com.mdvr.BlackBox.BlackBoxStateFrame;

/** Device messages; the stand-in never calls them. */
public interface IRegisterIOTCListener
{
    int receiveTransData(byte[] buff, int length);

    int receiveParameter(String paramString1, String paramString2);

    int receiveProxyMsgData(byte[] buf, int bufLen);

    int receiveGPSInfo(SimpleGPSInfo gpsInfo);

    int receivePBInfo(PBInfo pbInfo);

    int receiveIOStatusInfo(IOInfo[] ioInfo, AccInfo accInfo, PluseInfo pluseInfo);

    int receiveFrameData(int channelIdx, int frameIdx, int frameType, int frameRate, int frameLen, long timestamp);

    int receiveOBDInfo(OBDInfo obdInfo);

    int receiveStateInfo(StateInfo stateInfo);

    int receiveEventStatusInfo(int alarmType, int recResult, int fileLen);

    int receiveChnConfigInfo(int channelIdx, String[] os);

    int receiveSensorInfo(SensorInfo sensorInfo);

    int receivePunchCardInfo(PunchCardInfo punchCardInfo);

    int receiveAccelerateInfo(AccelInfo accelInfo);

    int receiveSessionInfo(int connType, int index, String serAddress);

    int receiveMediaTaskStop(String reason);

    int receiveUploadInfo(String result);

    int receiveX6Info(X6Info x6Info);

    int receiveHearbeatInfo(int channel);

    int receivePlaybackInfo(String pbfileName, int channelIndex, String serverAddr);

    int receiveBlackBoxGpsFrame(int channelIndex, BlackBoxGpsFrame[] gpsFrame);

    int receiveBlackBoxAccelFrame(int channelIndex, BlackBoxAccelFrame[] accelFrame);

    int receiveBlackBoxAlarmFrame(int channelIndex, BlackBoxAlarmFrame[] alarmFrame);

    int receiveBlackBoxStateFrame(int channelIndex, BlackBoxStateFrame[] stateFrame);
}
