// Stand-in for the in-vehicle video-recorder SDK (a device): not the real library.
package com.dvr.avstream;

/**
 * One channel's play session. DvrNet's worker hands it frames and audio through Push; they reach
 * the registered interfaces only between StartPlay and StopPlay.
 */
public class AVStream
{
    private volatile RealPlayInterface videoInterface;
    private volatile AudioTrackInterface audioInterface;
    private volatile boolean playing = false;

    public int GetHandle(int channel)
    {
        return 0;
    }

    public void SetVideoInterface(RealPlayInterface videoInterface)
    {
        this.videoInterface = videoInterface;
    }

    public void SetAudioInterface(AudioTrackInterface audioInterface)
    {
        this.audioInterface = audioInterface;
    }

    public int StartPlay()
    {
        playing = true;
        return 0;
    }

    public int StopPlay()
    {
        playing = false;
        return 0;
    }

    /** Called by the stand-in's DvrNet worker thread, not by the app. */
    public void Push(int channel, byte[] rgb, int width, int height, byte[] pcm)
    {
        RealPlayInterface video = videoInterface;
        if (playing && video != null)
        {
            video.RealPlayRGBFrame(channel, rgb, width, height);
        }

        AudioTrackInterface audio = audioInterface;
        if (playing && audio != null)
        {
            audio.InputAudioData(channel, pcm, pcm.length);
        }
    }
}
