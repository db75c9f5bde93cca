/*
 * Shows a vehicle's live video channels in a paged grid and drives their playback through the
 * DvrNet SDK. AsyncTask_LoadInfo fetches the unit's video settings and opens the device handle off
 * the UI thread. Its onPostExecute then checks the monthly streaming limit before LoadVideo builds
 * one CustomChannel per channel and wires the toolbar buttons. Per-channel state lives in
 * JSONObjects inside channelsData, which the buttons, CustomPagerAdapter and PlayOrStopChannel all
 * read and change. PlayOrStopChannel starts or stops a stream, arms its time-limit and heartbeat
 * alarms, and reports each viewing session to the server through CreateLog, HeartBeatLog and
 * EndLog on one serial executor. Lifecycle callbacks pause, resume and release the streams.
 */
package tracking.solutions.tsofleetbase;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dvr.net.AccInfo;
import com.dvr.net.AccelInfo;
import com.dvr.net.DvrNet;
import com.dvr.net.IOInfo;
import com.dvr.net.IRegisterIOTCListener;
import com.dvr.net.OBDInfo;
import com.dvr.net.PBInfo;
import com.dvr.net.PluseInfo;
import com.dvr.net.PunchCardInfo;
import com.dvr.net.SensorInfo;
import com.dvr.net.SimpleGPSInfo;
import com.dvr.net.StateInfo;
import com.dvr.net.X6Info;
import com.mdvr.BlackBox.BlackBoxAccelFrame;
import com.mdvr.BlackBox.BlackBoxAlarmFrame;
import com.mdvr.BlackBox.BlackBoxGpsFrame;
import com.mdvr.BlackBox.BlackBoxStateFrame;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.Units;

import utilities.Utilities;

public class VideoMultichannels extends ActivityBase implements IRegisterIOTCListener {

    /**
     * Recreated by each LoadMDVR call after any earlier handle is closed. Every CustomChannel
     * receives it at construction, and onDestroy closes it.
     */
    public DvrNet mDvrNet;
    /**
     * Unit passed in the unitInfo extra. Its ID keys the channel request and every session log
     * call.
     */
    Units unit;
    /**
     * Server response for the unit, assigned in doInBackground only when the call returns OK. Keys
     * read from it include Channels, Policies, the Video_ connection fields, MDVRID and
     * LiveStreamingSecCurrentMonth.
     */
    JSONObject videoInfo;
    /**
     * Fullscreen dialog holding one channel view. The expand button and a double tap each replace
     * it, and stopping a channel or a configuration change closes it.
     */
    Dialog dialog;

    CustomPagerAdapter mCustomPagerAdapter;
    ViewPager pager;
    TextView lblChannelsCount;
    /**
     * One JSONObject per channel, in the order the server lists them. Each holds channel index,
     * the customChannel view, status START or STOP, enableAudio, statusAudio, channelName and,
     * while a session is open, its log under logs. Later code adds isSelected, isPause, the tile
     * under layout and the two alarm receivers. ShowMessages and ValidateStreamingLimit swap in an
     * empty array.
     */
    JSONArray channelsData;
    LinearLayout lyPpalButtons,lyAudio,lyButtonsChannel,lyMessages;
    ImageView btnPlayOrStop,btnExpand,btnTakePicture;
    ImageView btnPlayAll,btnStopAll,btnAudio;
    /**
     * Selection bar view at the bottom of the selected tile. Code that moves the selection
     * detaches this instance from its parent before creating the next one.
     */
    View imageSelect;
    TextView txtMessages;

    /**
     * Display size in pixels, refreshed on pause, resume and configuration change. The pager
     * adapter sizes its tiles from these values.
     */
    int widthScreen = 0,heightScreen = 0;
    /**
     * Tiles per pager page, set from the spinner to 1, 2, 4, 6 or 8. Both getCount and
     * instantiateItem divide channelsData by it, so it must stay above zero.
     */
    int pageCant = 1;
    /**
     * Runs the session log calls (create, heart beat, end) one at a time in the order they are
     * made, on one worker that ends when idle.
     */
    final ThreadPoolExecutor sessionLog = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * DateFormat pattern for the start, heartbeat and end times sent with each session call.
     */
    static final String SESSION_DATE = "yyyy-MM-dd HH:mm:ss";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_video_multichannels);

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


            // Assumes the launching intent carries a unitInfo extra. With no extras, getExtras
            // returns null, the catch only publishes the error, and nothing is loaded.
            Bundle bundle = getIntent().getExtras();
            unit = (Units)bundle.get("unitInfo");
            ToolbarColor(R.color.blue_tso);

            // The network fetch and the device connection run in this task. Their results reach
            // the screen only in its onPostExecute.
            AsyncTask_LoadInfo tarea = new AsyncTask_LoadInfo();
            tarea.execute();

            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
        }
    }

    public void ShowMessages(final int messageNumber){
        // Emptying channelsData makes the rebuilt pager show a single page of placeholder tiles,
        // because getCount never drops below 1. Disabling the pager and hiding both button bars
        // leaves only the message text. This must run on the UI thread because it changes views.
        channelsData = new JSONArray();
        mCustomPagerAdapter = new CustomPagerAdapter(VideoMultichannels.this);
        pager.setAdapter(mCustomPagerAdapter);
        pager.setEnabled(false);
        lyButtonsChannel.setVisibility(View.GONE);
        lyPpalButtons.setVisibility(View.GONE);
        lyMessages.setVisibility(View.VISIBLE);
        txtMessages.setText(getString(messageNumber));
    }

    public int LoadMDVR(){
        try{

            // Runs on the load task's worker thread, since doInBackground calls it. Views are
            // looked up here, but every change to a view is posted with runOnUiThread.
            lyPpalButtons  = (LinearLayout)findViewById(R.id.lyPpalButtons);
            lyButtonsChannel  = (LinearLayout)findViewById(R.id.lyButtonsChannel);
            lyMessages  = (LinearLayout)findViewById(R.id.lyMessages);
            txtMessages  = (TextView)findViewById(R.id.txtMessages);
            pager  = (ViewPager)findViewById(R.id.pager);
            lblChannelsCount  = (TextView)findViewById(R.id.lblChannelsCount);

            // The channel count label is posted before the policy and channel checks, so it is
            // updated even when loading stops below.
            VideoMultichannels.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        JSONArray channelsInfo = videoInfo.getJSONArray("Channels");
                        lblChannelsCount.setText(String.format(getString(R.string.channels), String.valueOf(channelsInfo.length())));
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });


            // A missing or empty Policies or Channels array ends the load here. The progress
            // dialog is closed and the matching message is shown on the UI thread, and -100 is
            // returned instead of a connection result.
            if(!videoInfo.has("Policies")  || videoInfo.getJSONArray("Policies").length() == 0){

                VideoMultichannels.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog != null && progressDialog.isShowing())
                            progressDialog.cancel();

                        ShowMessages(R.string.video_no_policy);
                    }
                });
                return -100;
            }

            if(!videoInfo.has("Channels") || videoInfo.getJSONArray("Channels").length() == 0){

                VideoMultichannels.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog != null && progressDialog.isShowing()){
                            progressDialog.cancel();
                        }
                        ShowMessages(R.string.video_channels_error);
                    }
                });
                return -100;
            }


            // Any earlier handle is closed first, so the listener registered below always belongs
            // to a freshly created DvrNet.
            if(mDvrNet != null){
                mDvrNet.CloseDeviceHandle();
                mDvrNet = null;
            }

            if(mDvrNet == null)
                mDvrNet = new DvrNet();

            // Makes this activity the target of the SDK callbacks implemented further down.
            mDvrNet.registerIOTCListener(this);

            // Device type code expected by the DVR SDK
            int type_id;
            // Video_TypeID 1 and 2 each map to their own SDK code. Every other value, including 0
            // or a negative one, falls back to the last code.
            int typeMDVR = videoInfo.getInt("Video_TypeID");
            if(typeMDVR == 1)
                type_id = 121;
            else if(typeMDVR == 2)
                type_id = 124;
            else
                type_id = 123;


            // The external server address is passed for both endpoints, each paired with its own
            // fixed port. Device ID, user and password come from the same response.
            Map<String, Object> strMap = mDvrNet.GetDeviceHandle(videoInfo.getString("Video_ServerIPExternal"),
                    5556,
                    videoInfo.getString("Video_ServerIPExternal"),
                    17891,
                    type_id,
                    videoInfo.getString("Video_DeviceID"),
                    videoInfo.getString("Video_User"),
                    videoInfo.getString("Video_Password")
            );


            if (strMap != null) {
                Log.v("Video","strMap = " + strMap.size() );
            }

            // equals(0) compares against a boxed Integer zero, so only an Integer 0 errorcode
            // counts as connected. A null map throws here, and the catch turns that into
            // CONNECTION_ERROR.
            if(strMap.get("errorcode").equals(0)) {
                return beRestCallResult.enumErrorCode.OK.getValue();
            } else {
                return beRestCallResult.enumErrorCode.CONNECTION_ERROR.getValue();
            }

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadMDVR");
        }

        return beRestCallResult.enumErrorCode.CONNECTION_ERROR.getValue();
    }

    public void LoadVideo(){
        try{

            JSONArray channelsInfo = videoInfo.getJSONArray("Channels");
            // Spinner choices are tiles per page. Selecting one stores it in pageCant and sets a
            // new pager adapter, so every page is rebuilt at the new size.
            final Spinner spnPage = (Spinner)findViewById(R.id.spnPages);
            final String[] cantPages = {"1", "2", "4", "6", "8"};
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(VideoMultichannels.this, android.R.layout.simple_spinner_item, cantPages);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnPage.setAdapter(adapter);
            spnPage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int selectedItemPosition, long id) {
                    pageCant = Integer.parseInt(adapter.getItem(selectedItemPosition));
                    mCustomPagerAdapter = new CustomPagerAdapter(VideoMultichannels.this);
                    pager.setAdapter(mCustomPagerAdapter);
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                    return;
                }
            });

            // Half-screen tile size, used for each CustomChannel and its stored height. For
            // example, a 1080 px wide screen at density 3 has a 30 px separator, so width = (1080
            // - 30) / 2 = 525, height = 262, and the selection bar is round(262 * 0.05) = 13 px.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            widthScreen = size.x;
            heightScreen = size.y;

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int separator = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics));

            int width = (widthScreen - separator) / 2;
            int height = width/2;
            if(height > width) height = (int)Math.round((double)width * 0.6);

            int heightChannelSelect = (int)Math.round((double)height * 0.05);

            // Builds a fresh state object per channel. Every entry starts as STOP with no session
            // log, because putting a null value removes the logs key instead of storing it.
            channelsData = new JSONArray();
            for (int i = 0; i < channelsInfo.length(); i++) {
                // Each CustomChannel is created once here and reused. Pager pages, the expand
                // dialog and PlayOrStopChannel only move this view between parents.
                final CustomChannel customChannel = new CustomChannel(VideoMultichannels.this, i, mDvrNet, width, height, widthScreen, heightScreen );

                JSONObject channel = channelsInfo.getJSONObject(i);

                customChannel.setTag("CChannel_" + String.valueOf(i));

                JSONObject infoChannel = new JSONObject();
                infoChannel.put("channel", i);
                infoChannel.put("customChannel", customChannel);
                infoChannel.put("width", widthScreen);
                infoChannel.put("status", "STOP");
                infoChannel.put("height", height);
                infoChannel.put("logs", null);
                // Audio is offered only for channels whose EnableAudio is exactly 1.
                infoChannel.put("enableAudio", channel.getInt("EnableAudio") == 1);
                infoChannel.put("statusAudio", false);
                infoChannel.put("channelName", channel.getString("ChannelName"));
                channelsData.put(infoChannel);
            }

            // isSelected is cleared before each call so PlayOrStopChannel does not move the
            // selection bar. The channel buttons are hidden to match, since nothing stays
            // selected.
            btnPlayAll = (ImageView)findViewById(R.id.btnPlayAll);
            btnPlayAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        lyButtonsChannel.setVisibility(View.GONE);
                        for (int i = 0; i < channelsData.length(); i++) {
                            JSONObject channel = channelsData.getJSONObject(i);
                            channel.put("isSelected", false);
                            PlayOrStopChannel(true, channel, heightChannelSelect);
                        }
                    }
                    catch (Exception ex){
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "btnPlayAll");
                    }
                }
            });

            // Stops every channel the same way. Channels already stopped are left as they are,
            // because the stop branch runs only on START.
            btnStopAll = (ImageView)findViewById(R.id.btnStopAll);
            btnStopAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        lyButtonsChannel.setVisibility(View.GONE);
                        for (int i = 0; i < channelsData.length(); i++) {
                            JSONObject channel = channelsData.getJSONObject(i);
                            channel.put("isSelected", false);
                            PlayOrStopChannel(false, channel, heightChannelSelect);
                        }
                    }
                    catch (Exception ex){
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "btnStopAll");
                    }
                }
            });

            btnPlayOrStop = (ImageView)findViewById(R.id.btnPlayOrStop);
            btnExpand = (ImageView)findViewById(R.id.btnExpand);
            btnTakePicture = (ImageView)findViewById(R.id.btnTakePicture);

            // Acts on the first selected channel only and toggles it by its status. With nothing
            // selected, the click does nothing.
            btnPlayOrStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        for (int i = 0; i < channelsData.length(); i++) {
                            JSONObject channel = channelsData.getJSONObject(i);

                            if(channel.has("isSelected") && channel.getBoolean("isSelected") == true){
                                if(channel.getString("status").equals("STOP"))
                                    PlayOrStopChannel(true, channel, heightChannelSelect);
                                else
                                    PlayOrStopChannel(false, channel, heightChannelSelect);

                                break;
                            }
                        }
                    }
                    catch (Exception ex){
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "btnPlay");
                    }
                }
            });

            // Only a selected channel that is playing can expand. Its CustomChannel view is lifted
            // out of its tile into a fullscreen dialog. Cancelling the dialog puts the view back
            // in the tile saved under layout and draws a new selection bar there.
            btnExpand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        for (int i = 0; i < channelsData.length(); i++) {
                            final JSONObject channelObj = channelsData.getJSONObject(i);

                            if(channelObj.has("isSelected") && channelObj.getBoolean("isSelected") == true
                                && channelObj.getString("status").equals("START")){


                                dialog = new Dialog(VideoMultichannels.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                final CustomChannel channel = (CustomChannel)channelObj.get("customChannel");
                                final RelativeLayout channelLayout = (RelativeLayout)channelObj.get("layout");

                                // A view can have only one parent, so the stream view is detached
                                // from its tile before the dialog takes it.
                                ViewGroup parent = (ViewGroup)channel.getParent();
                                if(parent != null){
                                    parent.removeView(channel);
                                }

                                ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT);
                                dialog.addContentView(channel, imageParams);

                                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {

                                        ViewGroup parent = (ViewGroup)channel.getParent();
                                        if(parent != null){
                                            parent.removeView(channel);
                                        }
                                        channelLayout.addView(channel);

                                        imageSelect = new View(channelLayout.getContext());
                                        LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, heightChannelSelect);
                                        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                        imageSelect.setLayoutParams(params2);
                                        imageSelect.setBackgroundColor( Color.parseColor("#80009245") );
                                        channelLayout.addView(imageSelect);
                                    }

                                });

                                // The window attributes are copied, widened to fill the screen,
                                // and applied after show().
                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                lp.copyFrom(dialog.getWindow().getAttributes());

                                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                                lp.height = WindowManager.LayoutParams.MATCH_PARENT;

                                dialog.show();
                                dialog.getWindow().setAttributes(lp);

                                return;
                            }
                        }
                    }
                    catch (Exception ex){
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "btnExpand");
                    }
                }
            });

            btnTakePicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        for (int i = 0; i < channelsData.length(); i++) {
                            final JSONObject channelObj = channelsData.getJSONObject(i);
                            // While the channel is playing, its current frame is saved as
                            // <time>.png in a folder named after the vehicle number and channel
                            // name.
                            if (channelObj.has("isSelected") && channelObj.getBoolean("isSelected") == true) {
                                final Calendar cal = Calendar.getInstance();

                                // The folder is made for any selected channel, but a stopped
                                // channel writes no file and shows no toast. The loop ends at the
                                // first selected channel either way.
                                String folderName = Environment.getExternalStorageDirectory().toString() + "/TSOFleetPro/" + videoInfo.getString("Video_VehicleNumber") + "/" + channelObj.getString("channelName");
                                File file = new File(folderName);
                                if (!file.exists()) {
                                    file.mkdirs();
                                }
                                if (channelObj.getString("status").equals("START")) {
                                    CustomChannel channel = (CustomChannel) channelObj.get("customChannel");
                                    // try-with-resources closes the stream even when compress
                                    // throws, and the catch below then shows the error toast. The
                                    // bitmap comes from VideoBlt at the CustomChannel's own
                                    // _channel index.
                                    try (FileOutputStream out = new FileOutputStream(new File(file, cal.getTimeInMillis() + ".png"))) {
                                        channel.VideoBlt[channel._channel].compress(Bitmap.CompressFormat.PNG, 100, out);
                                    }
                                    ShowToast(getString(R.string.video_screenshot_taked), ActivityBase.ToastType.Succeed);
                                }
                                break;
                            }
                        }
                    }
                    catch (Exception ex) {
                        ShowToast("Ocurrio un Error realizando la toma: " + ex.toString(), ActivityBase.ToastType.Error);
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "btnTakePicture");
                    }
                }
            });

            // Starts with no parent, so the first selection has nothing to detach.
            imageSelect = new View(VideoMultichannels.this);

            lyAudio = (LinearLayout)findViewById(R.id.lyAudio);
            btnAudio = (ImageView)findViewById(R.id.btnAudio);

            // Toggles sound for the first selected channel when its enableAudio flag allows it.
            // statusAudio holds START or STOP, and the button icon shows what the next tap will
            // do.
            btnAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        for (int i = 0; i < channelsData.length(); i++) {
                            final JSONObject channelObj = channelsData.getJSONObject(i);
                            if (channelObj.has("isSelected") && channelObj.getBoolean("isSelected") == true) {
                                final CustomChannel channel = (CustomChannel) channelObj.get("customChannel");
                                if (channelObj.getBoolean("enableAudio") == true) {
                                    if (channelObj.getString("statusAudio").equals("STOP")) {
                                        btnAudio.setImageDrawable(Utilities.GetDrawable(VideoMultichannels.this, R.drawable.icon_video_audio_stop));
                                        channel.StartAudio();
                                        channelObj.put("statusAudio", "START");
                                    } else {
                                        btnAudio.setImageDrawable(Utilities.GetDrawable(VideoMultichannels.this, R.drawable.icon_video_audio));
                                        channel.StopAudio();
                                        channelObj.put("statusAudio", "STOP");
                                    }
                                }
                                break;
                            }
                        }
                    }
                    catch (Exception ex){
                        ShowToast("Ocurrio un Error realizando la toma: " + ex.toString(), ActivityBase.ToastType.Error);
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "btnTakePicture");
                    }
                }
            });

            // The initial page size follows the channel count. Two channels pick 2 per page, 3 or
            // 4 pick 4, and 5 or more pick 6. A single channel keeps the spinner's first entry of
            // 1.
            if(channelsInfo.length() > 1 && channelsInfo.length() <= 2)  spnPage.setSelection(1);
            else if(channelsInfo.length() > 2 && channelsInfo.length() <= 4)  spnPage.setSelection(2);
            else if(channelsInfo.length() > 4)  spnPage.setSelection(3);

        }
        catch (Exception ex) { ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadVideo"); }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try{

            // Recomputes the bar height the same way LoadVideo does. Playing channels are stopped
            // and flagged isPause, so their session logs end and their alarms are cancelled while
            // the screen is hidden.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            widthScreen = size.x;
            heightScreen = size.y;

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int separator = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics));

            int width = (widthScreen - separator) / 2;
            int height = width/2;
            if(height > width) height = (int)Math.round((double)width * 0.6);

            int heightChannelSelect = (int)Math.round((double)height * 0.05);

            // Before the load task fills channelsData it is null, so this loop throws and the
            // catch only publishes the error.
            for (int i = 0; i < channelsData.length(); i++){
                JSONObject channel = channelsData.getJSONObject(i);
                if(channel.getString("status").equals("START")) {
                    channel.put("isPause", true);
                    PlayOrStopChannel(false, channel, heightChannelSelect);
                }
            }
        }
        catch (Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onPause");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try{
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            widthScreen = size.x;
            heightScreen = size.y;

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int separator = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics));

            int width = (widthScreen - separator) / 2;
            int height = width/2;
            if(height > width) height = (int)Math.round((double)width * 0.6);

            int heightChannelSelect = (int)Math.round((double)height * 0.05);
            // Only channels flagged by onPause and still stopped are restarted, each with a new
            // session log. Channels the user stopped stay stopped.
            for (int i = 0; i < channelsData.length(); i++){
                JSONObject channel = channelsData.getJSONObject(i);
                if(channel.getString("status").equals("STOP") && channel.has("isPause") && channel.getBoolean("isPause") == true) {
                    channel.put("isPause", false);
                    PlayOrStopChannel(true, channel, heightChannelSelect);
                }
            }
        }
        catch (Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onResume");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        widthScreen = size.x;
        heightScreen = size.y;

        // A new adapter rebuilds the pages at the new screen size. Its instantiateItem takes each
        // CustomChannel from whatever parent currently holds it.
        mCustomPagerAdapter = new CustomPagerAdapter(VideoMultichannels.this);
        pager.setAdapter(mCustomPagerAdapter);

        // dismiss, unlike cancel, does not run the dialog's cancel listener. The channel view
        // therefore goes back into a tile only when the rebuilt pages take it.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button closes the screen with RESULT_CANCELED. Every item, handled or not,
        // still goes to the superclass, and the method always reports it as consumed.
        if (id == android.R.id.home) {

            Intent intent = new Intent();
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }

        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        try {
            // Each CustomChannel is stopped. Playing channels also go through the stop path, so
            // their session logs end and their alarms and receivers are removed before the device
            // handle closes. Any exception, such as a null channelsData, is only printed.
            for (int i = 0; i < channelsData.length(); i++){

                final JSONObject channel = channelsData.getJSONObject(i);
                final CustomChannel customChannel = (CustomChannel)channel.get("customChannel");

                customChannel.StopChannel();
                if(channel.getString("status").equals("START"))
                    PlayOrStopChannel(false, channel, 0);
            }
            mDvrNet.CloseDeviceHandle();
            mDvrNet = null;
        }
        catch (Exception ex){ ex.printStackTrace(); }
    }


    @Override
    public int receiveTransData(byte[] buff, int length) {

        // Decodes the whole buffer as UTF-8 only to log it next to the reported length. Like the
        // other callbacks, it returns 0.
        String str = null;
        try {
            str = new String(buff, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.v("Video", "[receiveTransData] len ="+length + "string:"+ str);
        return 0;
    }

    /**
     * This callback and those below discard what the SDK sends and return 0. Only
     * receiveAccelerateInfo does anything: it prints its data.
     */
    @Override
    public int receiveParameter(String paramString1, String paramString2) {
        return 0;
    }

    @Override
    public int receiveProxyMsgData(byte[] buf, int bufLen) {
        return 0;
    }

    @Override
    public int receiveGPSInfo(SimpleGPSInfo gpsInfo) {
        return 0;
    }

    @Override
    public int receivePBInfo(PBInfo pbInfo) {
        return 0;
    }

    @Override
    public int receiveIOStatusInfo(IOInfo[] ioInfo, AccInfo accInfo, PluseInfo pluseInfo) {
        return 0;
    }

    @Override
    public int receiveFrameData(int channelIdx, int frameIdx, int frameType, int frameRate, int frameLen, long timestamp) {
        return 0;
    }

    @Override
    public int receiveOBDInfo(OBDInfo obdInfo) {
        return 0;
    }

    @Override
    public int receiveStateInfo(StateInfo stateInfo) {
        return 0;
    }

    @Override
    public int receiveEventStatusInfo(int alarmType, int recResult, int fileLen) {
        return 0;
    }

    @Override
    public int receiveChnConfigInfo(int channelIdx, String[] os) {
        return 0;
    }

    @Override
    public int receiveSensorInfo(SensorInfo sensorInfo) {
        return 0;
    }

    @Override
    public int receivePunchCardInfo(PunchCardInfo punchCardInfo) {
        return 0;
    }

    @Override
    public int receiveAccelerateInfo(AccelInfo accelInfo) {

        accelInfo.print();
        return 0;
    }

    @Override
    public int receiveSessionInfo(int connType, int index, String serAddress) {
        return 0;
    }

    @Override
    public int receiveMediaTaskStop(String reason) {
        return 0;
    }

    @Override
    public int receiveUploadInfo(String result) {
        return 0;
    }

    @Override
    public int receiveX6Info(X6Info x6Info) {
        return 0;
    }

    @Override
    public int receiveHearbeatInfo(int channel) {
        return 0;
    }

    @Override
    public int receivePlaybackInfo(String pbfileName, int channelIndex, String serverAddr) {
        return 0;
    }

    @Override
    public int receiveBlackBoxGpsFrame(int channelIndex, BlackBoxGpsFrame[] gpsFrame) {
        return 0;
    }

    @Override
    public int receiveBlackBoxAccelFrame(int channelIndex, BlackBoxAccelFrame[] accelFrame) {
        return 0;
    }

    @Override
    public int receiveBlackBoxAlarmFrame(int channelIndex, BlackBoxAlarmFrame[] alarmFrame) {
        return 0;
    }

    @Override
    public int receiveBlackBoxStateFrame(int channelIndex, BlackBoxStateFrame[] stateFrame) {
        return 0;
    }


    /**
     * Starts or stops one channel and redraws its tile, the "layout" entry that instantiateItem
     * stores when the tile is built. A channel whose page the pager has not built yet gets a
     * detached tile, and instantiateItem later moves its view. A start only acts on a STOP channel and
     * a stop only on a START channel, so a repeated call changes nothing except the selection bar.
     * This touches views, so it must run on the UI thread. Receivers registered here without a
     * handler also get their broadcasts on the main thread.
     */
    private void PlayOrStopChannel(boolean isPlay, final JSONObject channel, final int heightChannelSelect){
        try{


            // A fallback layout is saved under layout at the end. Later calls then keep drawing
            // into that same detached tile until a page replaces it.
            RelativeLayout channelLayout = channel.has("layout") ? (RelativeLayout)channel.get("layout") : new RelativeLayout(this);
            CustomChannel customChannel = (CustomChannel)channel.get("customChannel");
            JSONObject log = null;
            // logs is present only while a session log exists. The stop path removes it by putting
            // null.
            if(channel.has("logs")){
                log = channel.getJSONObject("logs");
            }

            Calendar fechahora = Calendar.getInstance();

            if(isPlay){
                if(channel.getString("status").equals("STOP")) {

                    // Clearing the tile drops the play icon and the name label before the stream
                    // view is added back.
                    channelLayout.removeAllViews();

                    // Audio state resets to STOP on every start, and the shared sound button is
                    // switched to the matching icon.
                    customChannel.StartChannel();
                    channel.put("status", "START");
                    btnAudio.setImageDrawable(Utilities.GetDrawable(VideoMultichannels.this, R.drawable.icon_video_audio));
                    channel.put("statusAudio", "STOP");


                    // A log that is still open (end 0) is closed before a new one is created, so
                    // each start reports a separate server session.
                    if(log != null){
                        if(log.getLong("end") == 0){
                            EndLog(log, fechahora.getTimeInMillis(), customChannel);
                        }

                        channel.put("logs", CreateLog(fechahora.getTimeInMillis(), channel.getInt("channel")));
                    }
                    else{
                        channel.put("logs", CreateLog(fechahora.getTimeInMillis(), channel.getInt("channel")));
                    }


                    channelLayout.addView(customChannel);

                    // The second policy, when present, gives the auto-stop time. With one policy
                    // or none the value stays -99, and no stop alarm is set.
                    JSONArray policies = videoInfo.getJSONArray("Policies");

                    // The action string is per channel, so each channel's PendingIntent and
                    // receiver are separate. Flag 0 returns the same PendingIntent for an equal
                    // intent, which lets the stop path cancel the alarm by rebuilding the intent.
                    Intent alarmIntentStopTime = new Intent("tsoflet.StartChannel_" + String.valueOf(channel.getInt("channel")));

                    int minuteStopTime = -99;
                    if(policies.length() > 1) {
                        minuteStopTime = policies.getJSONObject(1).getInt("Value1");
                    }

                    btnPlayOrStop.setImageDrawable(Utilities.GetDrawable(VideoMultichannels.this, R.drawable.icon_video_stop));

                    // The sound button bar is shown only for channels with audio enabled. Since
                    // statusAudio was just reset, this start shows the play-sound icon.
                    if(channel.getBoolean("enableAudio") == true) {
                        lyAudio.setVisibility(View.VISIBLE);
                        if(channel.getString("statusAudio").equals("START")){
                            btnAudio.setImageDrawable(Utilities.GetDrawable(VideoMultichannels.this, R.drawable.icon_video_audio_stop));
                        }
                        else{
                            btnAudio.setImageDrawable(Utilities.GetDrawable(VideoMultichannels.this, R.drawable.icon_video_audio));
                        }
                    }
                    else {
                        lyAudio.setVisibility(View.GONE);
                    }




                    // Policy limit (seconds) for a single streaming session
                    if(minuteStopTime > 0) {
                        PendingIntent pendingIntentStopTime = PendingIntent.getBroadcast(VideoMultichannels.this, 0, alarmIntentStopTime, 0);

                        // Kept on the channel so that the stop path unregisters it.
                        BroadcastReceiver stopTimeReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                try {
                                    // The receiver cancels its own alarm by rebuilding the
                                    // matching intent. It then runs the stop path, which
                                    // unregisters the receiver.
                                    Intent alarm = new Intent("tsoflet.StartChannel_" + String.valueOf(channel.getInt("channel")));
                                    PendingIntent pendingIntentStopTime = PendingIntent.getBroadcast(VideoMultichannels.this, 0, alarm, 0);
                                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                    alarmManager.cancel(pendingIntentStopTime);

                                    PlayOrStopChannel(false, channel, heightChannelSelect);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        };
                        channel.put("stopTimeReceiver", stopTimeReceiver);
                        this.registerReceiver(stopTimeReceiver, new IntentFilter("tsoflet.StartChannel_" + String.valueOf(channel.getInt("channel"))));

                        // For example, a Value1 of 300 arms the alarm 300 * 1000 = 300000 ms from
                        // now. The product uses int arithmetic, so values above about 2.1 million
                        // overflow.
                        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + ((minuteStopTime) * 1000), pendingIntentStopTime);
                    }

                    // Heartbeat: stops the channel when no bytes were received in the last 15 seconds
                    Intent alarmIntentRestartValidation = new Intent("tsoflet.StartChannel_heartbeat_" + String.valueOf(channel.getInt("channel")));
                    // The heartbeat is armed on every start, whatever the policies say. The
                    // PendingIntent is final so the receiver can re-arm with it.
                    final PendingIntent pendingIntentRestartValidation = PendingIntent.getBroadcast(VideoMultichannels.this, 0, alarmIntentRestartValidation, 0);
                    BroadcastReceiver heartbeatReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            try {
                                Intent alarmd = new Intent("tsoflet.StartChannel_heartbeat_" + String.valueOf(channel.getInt("channel")));
                                PendingIntent pendingIntentHeartbeat = PendingIntent.getBroadcast(VideoMultichannels.this, 0, alarmd, 0);
                                AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                                alarmManager.cancel(pendingIntentHeartbeat);

                                final Calendar fechahora = Calendar.getInstance();

                                // Example: an alarm firing at t = 30000 ms with the last bytes at
                                // t = 20000 gives 10000 < 15000. A heartbeat is logged and the
                                // check is re-armed 15000 ms later. If the last bytes are 15 s old
                                // or more, the channel is stopped.
                                if(fechahora.getTimeInMillis() - customChannel.recepcionBytesLast < 15000) {
                                    // getJSONObject throws when logs is absent. The catch prints
                                    // the error, and the check is not re-armed.
                                    JSONObject log = channel.getJSONObject("logs");
                                    HeartBeatLog(log, channel, fechahora.getTimeInMillis());

                                    AlarmManager alarmManager2 = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                    alarmManager2.set(AlarmManager.RTC_WAKEUP, fechahora.getTimeInMillis() + 15000, pendingIntentRestartValidation);
                                }
                                else{
                                    PlayOrStopChannel(false, channel, 0);
                                }

                            }
                            catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    };
                    // Stored so the stop path can unregister it.
                    channel.put("heartbeatReceiver", heartbeatReceiver);
                    this.registerReceiver(heartbeatReceiver, new IntentFilter("tsoflet.StartChannel_heartbeat_" + String.valueOf(channel.getInt("channel"))));
                    AlarmManager alarmManager2 = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                    // The first check fires 15 s after the start. From then on each passing check
                    // arms the next one.
                    alarmManager2.set(AlarmManager.RTC_WAKEUP,Calendar.getInstance().getTimeInMillis() + 15000 , pendingIntentRestartValidation);

                    // The name label is pinned to the tile bottom and added after the stream view,
                    // so it draws on top.
                    RelativeLayout.LayoutParams params1= new RelativeLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT
                    );
                    params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    TextView txtChannelName = new TextView(VideoMultichannels.this);
                    txtChannelName.setText(channel.getString("channelName"));
                    txtChannelName.setTextSize(18);
                    txtChannelName.setGravity(Gravity.CENTER);
                    txtChannelName.setLayoutParams(params1);
                    txtChannelName.setTextColor(Utilities.GetColor(VideoMultichannels.this, R.color.white));
                    channelLayout.addView(txtChannelName);
                }
            }
            else if(channel.getString("status").equals("START")){

                // An open fullscreen dialog is closed first so the channel view can return to the
                // tile.
                if(dialog != null && dialog.isShowing()){
                    dialog.cancel();
                }

                channelLayout.removeAllViews();

                // The stream stops before its alarms are cancelled. A heartbeat check that fires
                // in between therefore finds the status already STOP.
                customChannel.StopChannel();
                channel.put("status","STOP");

                // Both alarms are cancelled by rebuilding their intents with the same actions and
                // request code 0 used at start.
                Intent alarmIntentRestartValidation = new Intent("tsoflet.StartChannel_heartbeat_" + String.valueOf(channel.getInt("channel")));
                AlarmManager alarmManager2 = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                alarmManager2.cancel(PendingIntent.getBroadcast(VideoMultichannels.this, 0, alarmIntentRestartValidation, 0));

                Intent alarmIntentStopTime = new Intent("tsoflet.StartChannel_" + String.valueOf(channel.getInt("channel")));
                alarmManager2.cancel(PendingIntent.getBroadcast(VideoMultichannels.this, 0, alarmIntentStopTime, 0));
                // Their receivers go too; the next start registers new ones.
                if(channel.has("stopTimeReceiver"))
                    unregisterReceiver((BroadcastReceiver)channel.remove("stopTimeReceiver"));
                if(channel.has("heartbeatReceiver"))
                    unregisterReceiver((BroadcastReceiver)channel.remove("heartbeatReceiver"));

                lyAudio.setVisibility(View.GONE);

                // The stopped tile gets the stream view back, plus a centered play icon and the
                // name label.
                final RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT
                );
                params.addRule(RelativeLayout.CENTER_IN_PARENT);

                ImageView play = new ImageView(channelLayout.getContext());
                play.setImageDrawable(getResources().getDrawable(R.drawable.icon_play_channel));
                play.setLayoutParams(params);
                // The play icon clears audio and selection on every channel, then selects this one
                // and starts it. The selection block below then puts the bar on this tile.
                play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{

                            for (int i = 0; i < channelsData.length(); i++) {
                                final JSONObject channelObj = channelsData.getJSONObject(i);

                                CustomChannel customChannel = (CustomChannel)channelObj.get("customChannel");
                                customChannel.StopAudio();
                                btnAudio.setImageDrawable(Utilities.GetDrawable(VideoMultichannels.this, R.drawable.icon_video_audio));
                                channelObj.put("statusAudio", "STOP");
                                channelObj.put("isSelected", false);
                            }

                            channel.put("isSelected", true);
                            PlayOrStopChannel(true, channel, heightChannelSelect);

                        }
                        catch (Exception ex){ ex.printStackTrace(); }
                    }
                });


                // Closes the open session and removes logs by putting null, so the next start
                // creates a fresh log.
                if(log.getLong("end") == 0){
                    EndLog(log, fechahora.getTimeInMillis(), customChannel);
                    channel.put("logs", null);
                }


                channelLayout.addView(customChannel);
                channelLayout.addView(play);

                // The toolbar button now offers play for this channel.
                btnPlayOrStop.setImageDrawable(Utilities.GetDrawable(VideoMultichannels.this, R.drawable.icon_video_play));

                RelativeLayout.LayoutParams params1= new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT
                );
                params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                TextView txtChannelName = new TextView(VideoMultichannels.this);
                txtChannelName.setText(channel.getString("channelName"));
                txtChannelName.setTextSize(18);
                txtChannelName.setGravity(Gravity.CENTER);
                txtChannelName.setLayoutParams(params1);
                txtChannelName.setTextColor(Utilities.GetColor(VideoMultichannels.this, R.color.white));
                channelLayout.addView(txtChannelName);
            }

            // Runs after either branch. For a selected channel, all flags are cleared and this one
            // set again, so exactly one channel stays selected, and the bar moves onto its current
            // tile.
            if(channel.has("isSelected") && channel.getBoolean("isSelected") == true){

                for (int i = 0; i < channelsData.length(); i++) {
                    JSONObject channelObj = channelsData.getJSONObject(i);
                    channelObj.put("isSelected", false);
                }

                ViewGroup parent = (ViewGroup)imageSelect.getParent();
                if(parent != null){
                    parent.removeView(imageSelect);
                }

                imageSelect = new View(channelLayout.getContext());
                LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, heightChannelSelect);
                params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                imageSelect.setLayoutParams(params2);
                imageSelect.setBackgroundColor( Color.parseColor("#80009245") );
                channelLayout.addView(imageSelect);
                lyButtonsChannel.setVisibility(View.VISIBLE);
                channel.put("isSelected", true);
            }

            // Saved last so later calls and the expand actions find the tile, including a fallback
            // one.
            channel.put("layout", channelLayout);
        }
        catch (Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "PlayOrStopChannel");
        }
    }

    /**
     * end 0 marks an open session; callers check it before closing a log. The server's logID is
     * filled in by the session call, which runs before this log's heartbeats and end (sessionLog
     * runs them in order).
     */
    private JSONObject CreateLog(final long inicio, final int channel) {
        // The fields are filled synchronously, so the caller gets a usable log at once. Only the
        // server call is queued.
        final JSONObject log = new JSONObject();
        try {
            log.put("start", inicio);
            log.put("end", 0);
            log.put("total", 0);
            log.put("logID", 0);

            // The session call uses the channel index passed in. Heartbeat and end calls take
            // CustomChannel._channel instead.
            sessionLog.execute(new Runnable() {
                public void run() {
                    try {
                        Registry registry = Registry.GetInstance();
                        Calendar inicioCal = Calendar.getInstance();
                        inicioCal.setTimeInMillis(inicio);
                        JSONObject session = new OperationLogic().createVideoSession(registry.GetAttributeAsString("Token"), registry.coreAppInfo.GetApplicationID(),
                                registry.GetDeviceID(), unit.ID, videoInfo.getInt("MDVRID"), channel, DateFormat.format(SESSION_DATE, inicioCal).toString());
                        // Overwrites the logID placeholder of 0. If the call fails, logID stays 0,
                        // and later heartbeat and end calls send 0.
                        log.put("logID", session.getInt("logID"));
                    }
                    catch (Exception ex) { ex.printStackTrace(); }
                }
            });
        }
        catch (Exception ex) { ex.printStackTrace(); }

        return log;
    }

    private void EndLog(final JSONObject log, final long fechaHora, final CustomChannel channel) {
        try {
            // end is set on the calling thread before the call is queued. A check of end == 0 made
            // right after therefore sees the session as closed, even before the server call runs.
            log.put("end", fechaHora);

            Runnable hiloEndLog = new Runnable() {
                public void run() {
                    try {
                        OperationLogic operation = new OperationLogic();
                        Registry registry =  Registry.GetInstance();
                        Calendar fin = Calendar.getInstance();
                        fin.setTimeInMillis(fechaHora);
                        // logID is read when the task runs, after the queued create call for this
                        // log has finished.
                        operation.endVideoSession(registry.GetAttributeAsString("Token"), registry.coreAppInfo.GetApplicationID(), registry.GetDeviceID(), unit.ID,
                                videoInfo.getInt("MDVRID"), channel._channel, DateFormat.format(SESSION_DATE, fin).toString(), log.getInt("logID"));
                    }
                    catch (Exception ex) { ex.printStackTrace(); }
                }
            };
            sessionLog.execute(hiloEndLog);
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    private void HeartBeatLog(final JSONObject log, final JSONObject channel, final long fechaHora) {
        try {
            // Sends only a timestamp for the log's session. Unlike EndLog, it changes nothing in
            // the log object.
            final CustomChannel customChannel = (CustomChannel) channel.get("customChannel");

            Runnable hiloHeartbeatLog = new Runnable() {
                public void run() {
                    try {
                        OperationLogic operation = new OperationLogic();
                        Registry registry = Registry.GetInstance();
                        int mdvrId = videoInfo.getInt("MDVRID");
                        int channelNumber = customChannel._channel;
                        Calendar fin = Calendar.getInstance();
                        fin.setTimeInMillis(fechaHora);
                        operation.heartBeatVideoSession(registry.GetAttributeAsString("Token"), registry.coreAppInfo.GetApplicationID(), registry.GetDeviceID(), unit.ID,
                                mdvrId, channelNumber, DateFormat.format(SESSION_DATE, fin).toString(), log.getInt("logID"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            sessionLog.execute(hiloHeartbeatLog);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private Boolean ValidateStreamingLimit(){
        try{
            if(videoInfo != null){
                // Throws if the seconds-used key is missing. The catch prints the error and the
                // method returns false, so the video is not loaded.
                long SecCurrentMonth = videoInfo.getLong("LiveStreamingSecCurrentMonth");

                JSONArray policies = videoInfo.getJSONArray("Policies");

                // The monthly limit comes from the first policy, and -99 means no policy and so no
                // limit. For example, 7200 seconds used against a limit of 7200 fails the check,
                // because the test is >=.
                long SecLimitMonth = -99;
                if(policies.length() > 0) {
                    SecLimitMonth = policies.getJSONObject(0).getLong("Value1");
                }

                if(SecLimitMonth !=-99 && SecCurrentMonth >= SecLimitMonth){
                    // Any playing channel is stopped so its session log ends and its alarms are
                    // cancelled. Then the empty channel list and the message replace the grid.
                    if(channelsData != null) {
                        for (int i = 0; i < channelsData.length(); i++) {
                            final JSONObject channel = channelsData.getJSONObject(i);
                            final CustomChannel customChannel = (CustomChannel) channel.get("customChannel");

                            customChannel.StopChannel();
                            if (channel.getString("status").equals("START"))
                                PlayOrStopChannel(false, channel, 0);
                        }
                    }

                    channelsData = new JSONArray();
                    ShowMessages(R.string.video_streaming_exceeded);
                    return false;
                }
                else{
                    return true;
                }
            }
            else{
                // Without server data the screen closes, and the method still returns false.
                finish();
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        return false;
    }

    private class AsyncTask_LoadInfo extends AsyncTask<Context, String, Integer> {

        /**
         * The raw response, kept even when the result code is an error. videoInfo takes it only on
         * OK.
         */
        private JSONObject resultJSON;
        /**
         * Server text shown as a warning toast for SERVERMESSAGE results.
         */
        private String serverMessage = "";

        @Override
        protected void onPreExecute()/*INICIA LA EJECUCION*/ {
            // Stored in the inherited progressDialog field so LoadMDVR's message paths can cancel
            // it early.
            progressDialog = ProgressDialog.show(VideoMultichannels.this, "", getString(R.string.getting_information), true);
        }

        @Override
        protected Integer doInBackground(Context... arg) {
            int codigoResultado = 0;
            try {
                OperationLogic operation = new OperationLogic();
                Registry registry =  Registry.GetInstance();
                String token = registry.GetAttributeAsString("Token");

                resultJSON = operation.getVideoChannelsUnit(token, unit.ID);

                // A null result marks a failed call with code -1. An OK result replaces the code
                // with LoadMDVR's outcome, and any other code keeps the server's message for the
                // toast.
                if (operation.result != null) {
                    codigoResultado = operation.result.ErrorCode.getValue();
                    if (operation.result.ErrorCode == beRestCallResult.enumErrorCode.OK) {
                        videoInfo = resultJSON;

                        codigoResultado = LoadMDVR();
                    } else {
                        serverMessage = operation.result.Result;
                    }
                } else {
                    codigoResultado = -1;
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "doInBackground");
                // onProgressUpdate only passes this to the superclass, so nothing is shown for it.
                publishProgress("MSG", String.valueOf(10));
                codigoResultado = beRestCallResult.enumErrorCode.CONNECTION_ERROR.getValue();
            }

            return codigoResultado;
        }

        protected void onProgressUpdate(String... progress) {
            try {
                super.onProgressUpdate(progress);
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onProgressUpdate");
            }
        }

        protected void onPostExecute(Integer codigoResultado) {
            try {
                super.onPostExecute(codigoResultado);

                // Maps the numeric code back to the enum. Codes without a case below leave the
                // screen as it is.
                beRestCallResult.enumErrorCode resultenum = beRestCallResult.enumErrorCode.fromInteger(codigoResultado);
                switch (resultenum) {
                    case OK:
                        // OK loads the video only when the monthly limit allows it. Otherwise
                        // ValidateStreamingLimit has already shown the message or closed the
                        // screen.
                        if(ValidateStreamingLimit() == true)
                            LoadVideo();
                        break;
                    case CONNECTION_ERROR:
                        ShowMessages(R.string.video_connected_error);
                        break;
                    case CONNECTION_DISABLED:
                    case RESPONSE_INVALID:
                    case REQUEST_EXCEPTION:
                        ShowMessages(R.string.error_connection);
                        break;
                    case SERVERMESSAGE:

                        ShowMessages(R.string.error_connection);
                        ShowToast(serverMessage, ToastType.Warning);
                        break;
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onPostExecute");
            }
            finally {
                // Closes the progress dialog in every outcome, even if a message path in LoadMDVR
                // already cancelled it.
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }

    /**
     * Pages channelsData in groups of pageCant tiles. A new instance is set whenever the page
     * size, the screen size or the channel list changes, and each page is built from scratch.
     */
    class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {

            // For example, 5 channels at 4 per page gives ceil(1.25) = 2 pages. An empty list
            // still yields one page.
            int cant = (int) Math.ceil((double) channelsData.length() / pageCant);

            if(cant < 1) cant = 1;
            return cant;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key returned by instantiateItem is the inflated page view itself.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.pager_channel_list, container, false);
            try {


                final GridLayout grid = (GridLayout) itemView.findViewById(R.id.grid);
                grid.removeAllViews();

                // Page p covers channel indices p * pageCant up to, but not including, (p + 1) *
                // pageCant. For example, page 1 at 4 per page covers 4 to 7, so with 5 channels,
                // slots 5 to 7 get placeholder tiles.
                int start = pageCant * position;


                int limit = start + pageCant;

                DisplayMetrics metrics = VideoMultichannels.this.getResources().getDisplayMetrics();
                int separator = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
                int otro = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, metrics);

                // One tile per page takes the full width; otherwise two tiles share it. Height
                // splits the screen, minus a 170 dp allowance, into pageCant / 2 rows. Example:
                // 1080 x 1920 px at density 3 with 4 per page gives width (1080 - 30) / 2 = 525
                // and height (1920 - 510) / 2 = 705, capped to round(525 * 0.6) = 315.
                int width = (widthScreen - separator) / (pageCant == 1?1:2);
                int height = (heightScreen - otro) / (pageCant == 1?1:(pageCant / 2));

                if(height > width) height = (int)Math.round((double)width * 0.6);

                int heightChannelSelect = (int)Math.round((double)height * 0.05);


                for (int i = start; i < limit; i++) {

                    final RelativeLayout channelLayout = new RelativeLayout(grid.getContext());
                    channelLayout.setBackgroundColor(Color.BLACK);
                    channelLayout.setLayoutParams(new RelativeLayout.LayoutParams(width, height));


                    if(i < channelsData.length()) {
                        final JSONObject channel = channelsData.getJSONObject(i);
                        final CustomChannel customChannel = (CustomChannel) channel.get("customChannel");

                        // The shared CustomChannel is detached from its previous tile or dialog,
                        // since a view can have only one parent.
                        ViewGroup parent = (ViewGroup)customChannel.getParent();
                        if(parent != null){
                            parent.removeView(customChannel);
                        }

                        channelLayout.addView(customChannel);

                        // Stopped channels also get a centered play icon, which selects and starts
                        // the channel, plus a name label.
                        if (channel.getString("status").equals("STOP")) {

                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    LayoutParams.WRAP_CONTENT,
                                    LayoutParams.WRAP_CONTENT
                            );
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);

                            ImageView play = new ImageView(channelLayout.getContext());
                            play.setImageDrawable(getResources().getDrawable(R.drawable.icon_play_channel));
                            play.setLayoutParams(params);
                            play.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try{
                                        for (int i = 0; i < channelsData.length(); i++) {
                                            final JSONObject channelObj = channelsData.getJSONObject(i);
                                            CustomChannel customChannel = (CustomChannel)channelObj.get("customChannel");
                                            customChannel.StopAudio();
                                            btnAudio.setImageDrawable(Utilities.GetDrawable(VideoMultichannels.this, R.drawable.icon_video_audio));
                                            channelObj.put("statusAudio", "STOP");
                                            channelObj.put("isSelected", false);
                                        }

                                        channel.put("isSelected", true);
                                        PlayOrStopChannel(true, channel, heightChannelSelect);

                                    }
                                    catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                }
                            });
                            channelLayout.addView(play);

                            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                                    LayoutParams.MATCH_PARENT,
                                    LayoutParams.WRAP_CONTENT
                            );
                            params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                            TextView txtChannelName = new TextView(VideoMultichannels.this);
                            txtChannelName.setText(channel.getString("channelName"));
                            txtChannelName.setTextSize(18);
                            txtChannelName.setGravity(Gravity.CENTER);
                            txtChannelName.setLayoutParams(params1);
                            txtChannelName.setTextColor(Utilities.GetColor(VideoMultichannels.this, R.color.white));
                            channelLayout.addView(txtChannelName);
                        }

                        // Setting a click listener makes the tile clickable. It then consumes the
                        // down event and keeps receiving the rest of the gesture, which the touch
                        // listener below feeds to the detector.
                        channelLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        });

                        RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT
                        );
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                        TextView txtChannelName = new TextView(VideoMultichannels.this);
                        txtChannelName.setText(channel.getString("channelName"));
                        txtChannelName.setTextSize(18);
                        txtChannelName.setGravity(Gravity.CENTER);
                        txtChannelName.setLayoutParams(params);
                        txtChannelName.setTextColor(Utilities.GetColor(VideoMultichannels.this, R.color.white));
                        channelLayout.addView(txtChannelName);

                        // A channel selected before the rebuild gets its bar again, and
                        // imageSelect now points at this new bar.
                        if(channel.has("isSelected") && channel.getBoolean("isSelected") == true){
                            imageSelect = new View(channelLayout.getContext());
                            LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, heightChannelSelect);
                            params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            imageSelect.setLayoutParams(params2);
                            imageSelect.setBackgroundColor( Color.parseColor("#80009245") );
                            channelLayout.addView(imageSelect);
                        }


                        // Saved so PlayOrStopChannel and the expand paths draw into this tile.
                        channel.put("layout", channelLayout);
                        final GestureDetector gestureDetector = new GestureDetector(channelLayout.getContext(), new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public boolean onSingleTapConfirmed(MotionEvent e) {
                                try {
                                    for (int i = 0; i < channelsData.length(); i++) {
                                        JSONObject channelObj = channelsData.getJSONObject(i);
                                        CustomChannel customChannel = (CustomChannel)channelObj.get("customChannel");
                                        customChannel.StopAudio();
                                        channelObj.put("statusAudio", "STOP");
                                        channelObj.put("isSelected", false);
                                    }

                                    ViewGroup parent = (ViewGroup)imageSelect.getParent();
                                    if(parent != null){
                                        parent.removeView(imageSelect);
                                    }

                                    imageSelect = new View(channelLayout.getContext());
                                    LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, heightChannelSelect);
                                    params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    imageSelect.setLayoutParams(params2);
                                    imageSelect.setBackgroundColor( Color.parseColor("#80009245") );
                                    channelLayout.addView(imageSelect);
                                    lyButtonsChannel.setVisibility(View.VISIBLE);
                                    channel.put("isSelected", true);

                                    if(channel.getString("status").equals("START")){
                                        btnPlayOrStop.setImageDrawable(Utilities.GetDrawable(VideoMultichannels.this, R.drawable.icon_video_stop));

                                        if(channel.getBoolean("enableAudio") == true){
                                            lyAudio.setVisibility(View.VISIBLE);
                                            if(channel.getString("statusAudio").equals("START")){
                                                btnAudio.setImageDrawable(Utilities.GetDrawable(VideoMultichannels.this, R.drawable.icon_video_audio_stop));
                                            }
                                            else{
                                                btnAudio.setImageDrawable(Utilities.GetDrawable(VideoMultichannels.this, R.drawable.icon_video_audio));
                                            }
                                        }
                                    }
                                    else{
                                        btnPlayOrStop.setImageDrawable(Utilities.GetDrawable(VideoMultichannels.this, R.drawable.icon_video_play));
                                        lyAudio.setVisibility(View.GONE);
                                    }

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                return true;
                            }

                            @Override
                            public boolean onDoubleTap(MotionEvent e) {
                                try {
                                    GestureDetector gdDialog = new GestureDetector(channelLayout.getContext(), new GestureDetector.SimpleOnGestureListener() {
                                        @Override
                                        public boolean onDoubleTap(MotionEvent e) {

                                                dialog.cancel();
                                            return true;
                                        }
                                    });


                                    dialog = new Dialog(VideoMultichannels.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
                                        @Override
                                        public boolean onTouchEvent(MotionEvent event) {
                                            return gdDialog.onTouchEvent(event);
                                        }

                                    };
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                    final CustomChannel customChannel1 = (CustomChannel)channel.get("customChannel");
                                    final RelativeLayout channelLayout1 = (RelativeLayout)channel.get("layout");

                                    ViewGroup parent = (ViewGroup)customChannel1.getParent();
                                    if(parent != null){
                                        parent.removeView(customChannel1);
                                    }

                                    ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT);
                                    dialog.addContentView(customChannel1, imageParams);
                                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {

                                            try {
                                                ViewGroup parent = (ViewGroup) customChannel1.getParent();
                                                if (parent != null) {
                                                    parent.removeView(customChannel1);
                                                }
                                                channelLayout1.addView(customChannel1);

                                                imageSelect = new View(channelLayout1.getContext());
                                                LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, heightChannelSelect);
                                                params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                                imageSelect.setLayoutParams(params2);
                                                imageSelect.setBackgroundColor(Color.parseColor("#80009245"));
                                                channelLayout1.addView(imageSelect);

                                                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                                                        LayoutParams.MATCH_PARENT,
                                                        LayoutParams.WRAP_CONTENT
                                                );
                                                params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                                                TextView txtChannelName = new TextView(VideoMultichannels.this);
                                                txtChannelName.setText(channel.getString("channelName"));
                                                txtChannelName.setTextSize(18);
                                                txtChannelName.setGravity(Gravity.CENTER);
                                                txtChannelName.setLayoutParams(params1);
                                                txtChannelName.setTextColor(Utilities.GetColor(VideoMultichannels.this, R.color.white));
                                                channelLayout1.addView(txtChannelName);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                    });
                                    dialog.show();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                return true;
                            }
                        });


                        // Every touch on the tile goes through the gesture detector. The
                        // single-tap callback waits until a double tap is ruled out.
                        channelLayout.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                return gestureDetector.onTouchEvent(motionEvent);
                            }
                        });

                    }
                    else{
                        // A slot past the last channel gets a centered placeholder icon with no
                        // listeners.
                        RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT
                        );
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);

                        ImageView play = new ImageView(channelLayout.getContext());
                        play.setImageDrawable(Utilities.GetDrawable(VideoMultichannels.this, R.drawable.icon_no_play_channel));
                        play.setLayoutParams(params);
                        channelLayout.addView(play);
                    }

                    grid.addView(channelLayout);
                }


                // The page was inflated with attachToRoot false, so it is added to the pager here.
                // destroyItem removes the same view.
                container.addView(itemView);

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }
    }
}
