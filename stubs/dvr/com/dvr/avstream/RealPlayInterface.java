// Stand-in for the in-vehicle video-recorder SDK (a device): not the real library.
package com.dvr.avstream;

public interface RealPlayInterface
{
    /** rgb holds width * height RGB_565 pixels (2 bytes each, little-endian). */
    void RealPlayRGBFrame(int nChannel, byte[] rgb, int width, int height);
}
