// Stand-in for the in-vehicle video-recorder SDK (a device): not the real library.
package com.dvr.net;

import com.dvr.avstream.AVStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device connection. Opening always succeeds (errorcode 0). A started channel gets, every
 * 200 ms from a worker thread of its own, one 320x240 RGB_565 frame of a single colour
 * (channel % 7 picks red, green, blue, yellow, cyan, magenta, white) and 200 ms of silent PCM16
 * 8 kHz mono audio, through the AVStream last given to SetAVStream for that channel.
 */
public class DvrNet
{
    private static final int FRAME_WIDTH = 320;
    private static final int FRAME_HEIGHT = 240;
    private static final int INTERVAL_MS = 200;
    private static final int[] COLOURS_565 = { 0xF800, 0x07E0, 0x001F, 0xFFE0, 0x07FF, 0xF81F, 0xFFFF };

    private final Map<Integer, AVStream> streams = new ConcurrentHashMap<>();
    private final Map<Integer, Thread> workers = new ConcurrentHashMap<>();

    public int registerIOTCListener(IRegisterIOTCListener listener)
    {
        return 0;
    }

    public Map<String, Object> GetDeviceHandle(String serverIp, int port, String serverIp2, int port2,
            int deviceType, String deviceId, String user, String password)
    {
        Map<String, Object> result = new HashMap<>();
        result.put("errorcode", Integer.valueOf(0));
        return result;
    }

    /** Stops every channel and waits for its worker, so no callback comes afterwards. */
    public int CloseDeviceHandle()
    {
        List<Thread> stopped = new ArrayList<>(workers.values());
        workers.clear();
        streams.clear();
        for (Thread worker : stopped)
        {
            worker.interrupt();
            if (worker != Thread.currentThread())
            {
                try
                {
                    worker.join(1000);
                }
                catch (InterruptedException ex)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return 0;
    }

    public int SetAVStream(int channel, AVStream stream)
    {
        streams.put(channel, stream);
        return 0;
    }

    public int StartRealAv(int channel, int stream)
    {
        StopRealAv(channel);
        Thread worker = new Thread(() -> PushFrames(channel), "DvrNet-channel-" + channel);
        worker.setDaemon(true);
        workers.put(channel, worker);
        worker.start();
        return 0;
    }

    public int StopRealAv(int channel)
    {
        Thread worker = workers.remove(channel);
        if (worker != null)
        {
            worker.interrupt();
        }
        return 0;
    }

    private void PushFrames(int channel)
    {
        int colour = COLOURS_565[channel % COLOURS_565.length];
        byte[] rgb = new byte[FRAME_WIDTH * FRAME_HEIGHT * 2];
        for (int i = 0; i < rgb.length; i += 2)
        {
            rgb[i] = (byte) colour;
            rgb[i + 1] = (byte) (colour >> 8);
        }
        byte[] pcm = new byte[8000 * 2 * INTERVAL_MS / 1000];

        while (workers.get(channel) == Thread.currentThread())
        {
            AVStream stream = streams.get(channel);
            if (stream != null)
            {
                stream.Push(channel, rgb, FRAME_WIDTH, FRAME_HEIGHT, pcm);
            }
            try
            {
                Thread.sleep(INTERVAL_MS);
            }
            catch (InterruptedException ex)
            {
                return;
            }
        }
    }
}
