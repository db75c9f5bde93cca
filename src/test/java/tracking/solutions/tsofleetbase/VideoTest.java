/*
 * Robolectric tests of the unit video screen, run against the DvrNet and AVStream classes under
 * stubs, whose worker threads push one single-colour 320x240 frame per channel every 200 ms.
 * openVideo walks the real path: demo login, a marker click on the Units locator, then the Video
 * button; it builds VideoMultichannels from the intent that click started. The helpers then read
 * each channel's entry in channelsData, whose "customChannel", "layout" and "status" keys tie the
 * JSON to the live view. Frames arrive on other threads, so checks wait on flags rather than
 * asserting at once. The controller field is shared with the teardown, which closes whatever
 * screen the test opened.
 */
package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Video channels of a unit, reached from the Units locator's Video button. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends ServerTestBase
{
    /**
     * Set only once openVideo reaches the build step, so it stays null if a test fails earlier.
     */
    ActivityController<VideoMultichannels> controller;

    @After
    public void closeScreen()
    {
        // Pause, stop, then destroy, in the lifecycle's order, so the screen closes before the
        // next test starts.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** Logs in, selects the unit on the map, taps Video and waits until the screen has loaded. */
    VideoMultichannels openVideo(String unitId)
    {
        MainActivity main = loginAsDemo();
        UnitsLocator locator = UnitsLocatorTest.unitsLocator(main);
        locator.googleMap.performMarkerClick(UnitsLocatorTest.marker(locator.googleMap, unitId));
        // Fails early, at the check, if the selected unit has no Video button shown, rather than
        // later at a click on a hidden button.
        assertEquals(View.VISIBLE, locator.getView().findViewById(R.id.lybtnVideo).getVisibility());
        locator.getView().findViewById(R.id.btnVideo).performClick();
        // The locator starts the screen for a result, so the test takes that intent and runs it
        // through setup (create, start, resume) itself.
        controller = Robolectric.buildActivity(VideoMultichannels.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        VideoMultichannels video = controller.get();
        // An empty channelsData covers the error and used-up cases. Otherwise tile building is
        // done once entry 0 holds its "layout".
        waitUntil(() -> video.channelsData != null && (video.channelsData.length() == 0 || video.channelsData.optJSONObject(0).has("layout")));
        return video;
    }

    static CustomChannel channel(VideoMultichannels video, int i) throws Exception
    {
        // The entry's "customChannel" holds the channel's view object, not a JSON value, hence the
        // cast.
        return (CustomChannel) video.channelsData.getJSONObject(i).get("customChannel");
    }

    static ViewGroup tile(VideoMultichannels video, int i) throws Exception
    {
        return (ViewGroup) video.channelsData.getJSONObject(i).get("layout");
    }

    static void tapPlayIcon(VideoMultichannels video, int i) throws Exception
    {
        ViewGroup tile = tile(video, i);
        // Clicks every direct ImageView child of the tile. Views nested deeper are not searched.
        for (int c = 0; c < tile.getChildCount(); c++)
            if (tile.getChildAt(c) instanceof ImageView)
                tile.getChildAt(c).performClick();
    }

    /** The RGB_565 colour of the channel's latest frame (the stand-in sends one colour per channel). */
    static int frameColour(CustomChannel channel)
    {
        // DvrNet writes each pixel as two bytes, low byte first.
        byte[] frame = channel.mPixel[channel._channel];
        // Bytes are signed, so each is masked before shifting. For channel 0's red, the bytes are
        // 0x00 and 0xF8, giving (0xF8 << 8) | 0x00 = 0xF800. Without the mask, 0xF8 would read as
        // -8 and the result would turn negative.
        return (frame[1] & 0xFF) << 8 | (frame[0] & 0xFF);
    }

    /** Frames reach the channel's own view, which sits in its own tile. */
    static void assertPlaying(VideoMultichannels video, int i, int colour) throws Exception
    {
        CustomChannel channel = channel(video, i);
        // recepcionBytes is set as a frame arrives, before it is copied and drawn; the bitmap follows both.
        waitUntil(() -> channel.recepcionBytes && channel.VideoBlt[channel._channel] != null);
        assertEquals(colour, frameColour(channel));
        // 320 is DvrNet's frame width, so this shows that a whole frame was turned into the
        // bitmap.
        assertEquals(320, channel.VideoBlt[channel._channel].getWidth());
        // Same instance, so the channel's view is not drawing in another channel's tile.
        assertSame(tile(video, i), channel.getParent());
        assertEquals("START", video.channelsData.getJSONObject(i).getString("status"));
    }

    static void assertNoFrames(CustomChannel channel) throws Exception
    {
        // The first pause lets a frame that was already being pushed land.
        Thread.sleep(300);
        long last = channel.recepcionBytesLast;
        // 600 ms spans three 200 ms push intervals, so a channel still running would change
        // recepcionBytesLast.
        Thread.sleep(600);
        assertEquals(last, channel.recepcionBytesLast);
    }

    static long month(ServerTestBase test, String unitId) throws Exception
    {
        // Reads the unit's monthly streamed seconds straight from the server's store, not through
        // the app.
        JSONArray units = test.server.store().getJSONArray("units");
        for (int i = 0; i < units.length(); i++)
            if (units.getJSONObject(i).getString("id").equals(unitId))
                return units.getJSONObject(i).getJSONObject("video").getLong("secCurrentMonth");
        // Throwing here, with the id, keeps a wrong unit id from reading as zero seconds.
        throw new AssertionError(unitId);
    }

    static void sleep(long ms)
    {
        long end = System.currentTimeMillis() + ms;
        // Waits until the wall clock reaches end, checking through waitUntil. For example,
        // sleep(1100) called at t = 0 returns at the first check at or after 1100 ms.
        waitUntil(() -> System.currentTimeMillis() >= end);
    }

    @Test
    public void listsTheUnitsChannels() throws Exception
    {
        VideoMultichannels video = openVideo("101");
        // Unit 101 has two channels, and the count label is the formatted string with "2".
        assertEquals(video.getString(R.string.channels, "2"), ((TextView) video.findViewById(R.id.lblChannelsCount)).getText().toString());
        assertTrue(texts(tile(video, 0)).contains("Front"));
        assertTrue(texts(tile(video, 1)).contains("Cabin"));
    }

    @Test
    public void playShowsFramesInItsTileAndStopEndsThem() throws Exception
    {
        VideoMultichannels video = openVideo("101");
        tapPlayIcon(video, 0);
        // DvrNet gives channel 0 red (0xF800).
        assertPlaying(video, 0, 0xF800);
        // Playing one channel must leave the other untouched.
        assertFalse(channel(video, 1).recepcionBytes);

        video.findViewById(R.id.btnPlayOrStop).performClick();
        // The status changes at once on the click, before any frame stops.
        assertEquals("STOP", video.channelsData.getJSONObject(0).getString("status"));
        assertNoFrames(channel(video, 0));

        // Played again, the channel has one heart-beat receiver, not one for each start.
        tapPlayIcon(video, 0);
        assertPlaying(video, 0, 0xF800);
        // If each start added its own receiver, this count would be 2 after the second play.
        assertEquals(1, shadowOf(video.getApplication()).getReceiversForIntent(new Intent("tsoflet.StartChannel_heartbeat_0")).size());
    }

    @Test
    public void playAllAndStopAll() throws Exception
    {
        VideoMultichannels video = openVideo("101");
        video.findViewById(R.id.btnPlayAll).performClick();
        assertPlaying(video, 0, 0xF800);
        // Channel 1 gets green (0x07E0) from DvrNet's colour table.
        assertPlaying(video, 1, 0x07E0);

        video.findViewById(R.id.btnStopAll).performClick();
        assertNoFrames(channel(video, 0));
        assertNoFrames(channel(video, 1));
    }

    @Test
    public void takePictureSavesTheSelectedChannelsFrame() throws Exception
    {
        VideoMultichannels video = openVideo("101");
        tapPlayIcon(video, 0);
        assertPlaying(video, 0, 0xF800);
        video.findViewById(R.id.btnTakePicture).performClick();
        assertEquals(video.getString(R.string.video_screenshot_taked), toastText());
        // Expects exactly one file, so a second save or a leftover file in this folder fails the
        // test.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "TSOFleetPro/T01/Front").listFiles();
        assertEquals(1, saved.length);
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved picture keeps the frame's full 320x240 size.
        assertEquals(320, picture.getWidth());
        assertEquals(240, picture.getHeight());
    }

    /** The session log: created on play, a heart beat while playing adds the seconds so far, stop adds the rest. */
    @Test
    public void playAndStopAddTheStreamedSecondsToTheUnitsMonth() throws Exception
    {
        long before = month(this, "101");
        VideoMultichannels video = openVideo("101");
        tapPlayIcon(video, 0);
        assertPlaying(video, 0, 0xF800);
        // Lets more than a second pass, so the heart beat has whole seconds to add.
        sleep(1100);

        // The alarm is fired by hand. The loop fires only the alarm whose saved intent is channel
        // 0's heart beat.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) video.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getAction().equals("tsoflet.StartChannel_heartbeat_0"))
                alarms.fireAlarm(alarm);
        // month declares Exception, so the lambda rethrows it as unchecked. Growth shows that the
        // heart beat added its seconds.
        waitUntil(() -> { try { return month(this, "101") > before; } catch (Exception e) { throw new RuntimeException(e); } });
        sleep(1100);

        video.findViewById(R.id.btnPlayOrStop).performClick();
        // A one-element array lets the lambda store the session it finds, since a captured local
        // must be effectively final.
        JSONObject[] session = new JSONObject[1];
        // Waits for the first logged session to exist and to be closed by the stop.
        waitUntil(() -> (session[0] = server.store().optJSONArray("videoSessions").optJSONObject(0)) != null && !session[0].optBoolean("open"));
        assertEquals("101", session[0].getString("unitId"));
        assertEquals("0", session[0].getString("channel"));
        // The two 1100 ms waits give at least 2 seconds. The message shows the whole session if
        // the check fails.
        assertTrue(session[0].toString(), session[0].getLong("seconds") >= 2);
        // The month grows by exactly the session's total. For example, 1 s from the heart beat
        // plus 2 s at stop must give a session of 3, not a month that counts 4.
        assertEquals(before + session[0].getLong("seconds"), month(this, "101"));
    }

    /** Unit 105's month is used up, with the monthly limit as its only policy. */
    @Test
    public void aUsedUpMonthPlaysNothing() throws Exception
    {
        VideoMultichannels video = openVideo("105");
        assertEquals(video.getString(R.string.video_streaming_exceeded), ((TextView) video.findViewById(R.id.txtMessages)).getText().toString());
        // With the main buttons gone, no channel can be started.
        assertEquals(View.GONE, video.findViewById(R.id.lyPpalButtons).getVisibility());
        // No channel entries are built for a unit whose month is used up.
        assertEquals(0, video.channelsData.length());
    }

    @Test
    public void aUnitWithoutChannelsShowsTheChannelsError() throws Exception
    {
        VideoMultichannels video = openVideo("102");
        assertEquals(video.getString(R.string.video_channels_error), ((TextView) video.findViewById(R.id.txtMessages)).getText().toString());
        // Unit 102 yields the channels error and no entries.
        assertEquals(0, video.channelsData.length());
    }
}
