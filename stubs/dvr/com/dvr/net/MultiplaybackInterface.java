// Stand-in for the in-vehicle video-recorder SDK (a device): not the real library.
package com.dvr.net;

public interface MultiplaybackInterface
{
    void MultiplayCallback(int nChannel, int nTimeIndex, int rCode, byte[] data, int a, int b, int c);
}
