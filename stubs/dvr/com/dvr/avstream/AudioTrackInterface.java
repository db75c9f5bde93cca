// Stand-in for the in-vehicle video-recorder SDK (a device): not the real library.
package com.dvr.avstream;

public interface AudioTrackInterface
{
    /** PCM 16-bit, 8000 Hz, mono. */
    void InputAudioData(int nChannel, byte[] data, int len);
}
