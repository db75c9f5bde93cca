/*
 * Shows one DVR camera channel's live video on a SurfaceView and plays its audio. StartChannel
 * builds an AVStream for the channel, attaches the two callback objects below, starts it and hands
 * it to the DvrNet link. StopChannel stops both and releases the audio track. Each frame reaches
 * RealPlayRGBFrame, is copied into a per-channel byte array that a ByteBuffer wraps, then into an
 * RGB_565 bitmap that SimpleDraw scales to fit and draws. Audio chunks go straight to the
 * AudioTrack, which sounds only after StartAudio. MultiplayCallback fills slot 0 without drawing,
 * and touches feed a gesture detector that sets the tap flags.
 */
package tracking.solutions.tsofleetbase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.dvr.avstream.AVStream;
import com.dvr.avstream.AudioTrackInterface;
import com.dvr.avstream.RealPlayInterface;
import com.dvr.net.DvrNet;
import com.dvr.net.MultiplaybackInterface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Calendar;

public class CustomChannel extends SurfaceView implements MultiplaybackInterface
{
	/**
	 * The arrays below are indexed by the channel number the callbacks report, so that number must
	 * stay under 32 or the array access throws.
	 */
	private final static int MAX_CHANNEL_COUNT = 32;
	/**
	 * Grown per channel but never shrunk; the ByteBuffer in bytebuffer wraps the same array, so
	 * bytes copied into mPixel are read through it with no second copy.
	 */
	public byte[][]       mPixel         = new byte[MAX_CHANNEL_COUNT][]; 
	public ByteBuffer    []bytebuffer    = new ByteBuffer[MAX_CHANNEL_COUNT]; 
	private DvrNet 		  _mDvrNet; 
	/**
	 * One bitmap per channel, rebuilt whenever the frame size changes.
	 */
	public Bitmap[]       VideoBlt  = new Bitmap[MAX_CHANNEL_COUNT];
	private AVStream      mAVStream;
	/**
	 * Size of the last frame from any channel; SimpleDraw sizes its bitmap and its scale from
	 * these fields, not from its own arguments.
	 */
	private int mWidth=0;
	private int mHeight=0;
	private int mMaxWidth = 0;
	private int mMaxHeight = 0;
	
	public  int _channel=0;
	/**
	 * Null until StartChannel, so the audio methods and callback check it first.
	 */
	AudioTrack audioTrack;
	
	/**
	 * Set true by a non-empty frame, with recepcionBytesLast holding that frame's arrival time in
	 * milliseconds since the epoch.
	 */
	public Boolean recepcionBytes = false;
	public long recepcionBytesLast = 0;
	
	/**
	 * The detector sees every event, but the superclass result decides whether the event is
	 * consumed.
	 */
	@Override
	public boolean onTouchEvent( MotionEvent e )
	{
		//Delegate touch event
		gestureDetector.onTouchEvent(e);
		return super.onTouchEvent( e );
	}
    
	/**
	 * Only the channel number and the DvrNet link are stored; nothing streams until StartChannel.
	 */
	public CustomChannel(Context context, int channel ,DvrNet dvrNet,int width,int height,int  disconnWidth,int disconnHeight ) {
		
		super(context);
		try{

			this._mDvrNet=dvrNet;
			this._channel=channel;
		}catch(Exception ex){
			ex.printStackTrace();		
		}

	}
	
	/**
	 * Both callback interfaces are attached before StartPlay, and the stream is registered with
	 * DvrNet before StartRealAv. The track is 8 kHz mono with a 640-byte buffer in stream mode and
	 * stays silent until StartAudio. An exception is printed and skips the remaining steps.
	 */
	public void StartChannel(){
		try{
		
			mAVStream = new AVStream();
	   		mAVStream.GetHandle(_channel);
	   		mAVStream.SetVideoInterface(mRealPlayInterface);
	   		mAVStream.SetAudioInterface(mAudioTrackInterface);
	   		  		
	   		mAVStream.StartPlay();
	   		_mDvrNet.SetAVStream(_channel, mAVStream);
	   		_mDvrNet.StartRealAv(_channel, 0);
	   		
	   		audioTrack = new AudioTrack (AudioManager.STREAM_SYSTEM, 8000,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_DEFAULT, 640,
				AudioTrack.MODE_STREAM);
	   		
	   		// Cleared so the flag reflects only frames received in this run.
	   		recepcionBytes = false;
	   		
	   		
		}catch(Exception ex){
			ex.printStackTrace();		
		}
	}
	
	/**
	 * Does nothing before StartChannel, because audioTrack is still null.
	 */
	public void StartAudio(){
		try{
			if(audioTrack!=null){audioTrack.play();}
		}catch(Exception ex){
			ex.printStackTrace();		
		}
	}
	
	/**
	 * Expects StartChannel to have run; otherwise mAVStream is null and the exception is caught
	 * and printed.
	 */
	public void StopChannel(){
		try{
			
			mAVStream.StopPlay();
	   		_mDvrNet.StopRealAv(_channel);
	   		
	   		// The track is released with the channel; the next StartChannel makes a new one.
	   		if(audioTrack!=null)
		  	{
		  		audioTrack.stop();
		  		audioTrack.release();
		  	}
		}catch(Exception ex){
			ex.printStackTrace();		
		}
	}
	
	/**
	 * Only stops playback and keeps the track, so StartAudio can resume it.
	 */
	public void StopAudio(){
		try{
			if(audioTrack!=null)
		  	{
		  		audioTrack.stop();
		  	}
		}catch(Exception ex){
			ex.printStackTrace();		
		}
	}

    /**
     * Each chunk's first nDataLen bytes go to this view's single track.
     */
    public AudioTrackInterface mAudioTrackInterface = new AudioTrackInterface(){

		@Override
		public void InputAudioData( int nChannel,byte [] szAudioData ,int nDataLen )
		{
			try{
				if(audioTrack!=null){ audioTrack.write(szAudioData,0, nDataLen);}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
    };
    
	public RealPlayInterface mRealPlayInterface =new RealPlayInterface()
  	{
  		@Override
  		public void RealPlayRGBFrame(int nChannel,byte[] szRGBData, int nWidth, int nHeight )
  		{
  			// A null or zero-size frame is dropped before any state changes.
  			if( null == szRGBData || (0 == nWidth) || (0 == nHeight) )
  			{
  				Log.v("Video", "nWidth = " + nWidth + "nHeight =" + nHeight);
  				return;
  			}
  			
  			if(szRGBData.length>0){
  				
  				recepcionBytes = true;
  				
  				Calendar calendar = Calendar.getInstance();
  				recepcionBytesLast = calendar.getTimeInMillis();
  				
  			}else{
  				recepcionBytes = false;
  			}

  		    // Two bytes per pixel, so a 640x480 frame needs 614400 bytes.
  		    final int bufferLen = nHeight * nWidth * 2;

  			// Allocates or grows the slot and wraps the new array again, so bytebuffer never
  			// points at a stale array.
  			if(mPixel[nChannel] == null){
  				mPixel[nChannel] = new byte[bufferLen];
				bytebuffer[nChannel] = ByteBuffer.wrap( mPixel[nChannel] );
  			}else if(mPixel[nChannel].length < bufferLen){
  				mPixel[nChannel] = new byte[bufferLen];
				bytebuffer[nChannel] = ByteBuffer.wrap( mPixel[nChannel] );
  			}
  			
			if( (mWidth != nWidth) || ( mHeight != nHeight ) )
			{
				mWidth  = nWidth;
				mHeight = nHeight;			
			}
			
			// An empty frame updates the size but is not copied or drawn.
			if(szRGBData.length==0){return;}

			
			try{
				// System.arraycopy checks bounds before copying, so a short frame copies nothing
				// and the previous bytes are drawn.
				System.arraycopy( szRGBData, 0, mPixel[nChannel], 0, bufferLen );
			}catch( IndexOutOfBoundsException error )
			{
				Log.v("Video", "nWidth = " + nWidth + "nHeight =" + nHeight);
				Log.v("Video", "data.length = " + szRGBData.length + "mPixel.length = " + mPixel.length);
			}	
		
			try {
				
				SimpleDraw(CustomChannel.this,nChannel,nWidth,nHeight, mPixel[nChannel]);
				
			}
			catch(Exception e){e.printStackTrace();}
			
  		}	 		
  		
  	};
  	
  	/**
  	 * Set by the listener below; nothing in this class resets them.
  	 */
  	boolean singleTapDetected = false;
	boolean doubleTapDetected = false;
    
    /**
     * GestureDetector calls onSingleTapConfirmed only once a double tap has been ruled out, so one
     * tap never sets both flags.
     */
    private SimpleOnGestureListener gestureListener = new SimpleOnGestureListener() {
		private final static String TAG = "GestureListener";
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			
			Log.d(TAG, "+ onSingleTapConfirmed(event:" + e + ")");
			singleTapDetected = true;
			Log.d(TAG, "- onSingleTapConfirmed()");	return true;			
		}
		@Override
		public boolean onDoubleTap(final MotionEvent e) 
		{
			Log.d(TAG, "+ onDoubleTap(event:" + e + ")");
			doubleTapDetected = true;		
			Log.d(TAG, "- onDoubleTap()");
			return true;
		}
			
	};


	// This separate gesture detector and listener will be used
	// to interpret the user's touches on the video window.
	private GestureDetector gestureDetector = new GestureDetector( getContext() , gestureListener );
    
	/**
	 * Only time index 0 is taken, and the frame always goes into slot 0 whatever nChannel is.
	 */
	@Override
	public void MultiplayCallback(int nChannel, int nTimeIndext, int  rCode, byte[] data, int nWidth, int nHeight, int c )
	{
		 if( 0 != nTimeIndext )
		 {
		  	return;
		 }
			
		 if( null == data ||  (0 == nWidth) ||  (0 == nHeight) )
		 {
			Log.v("Video", "nWidth = " + nWidth + "nHeight =" + nHeight);
			return;
		 }
			
	    final int bufferLen = nWidth * nHeight * 2;

		if(mPixel[0] == null){
			mPixel[0] = new byte[bufferLen];
			bytebuffer[0] = ByteBuffer.wrap( mPixel[0] );
		}else if(mPixel[0].length < bufferLen){
			mPixel[0] = new byte[bufferLen];
			bytebuffer[0] = ByteBuffer.wrap( mPixel[0] );
		}
			
		if( (mWidth != nWidth) || ( mHeight != nHeight ) )
		{
			mWidth  = nWidth;
			mHeight = nHeight;			
		}
			
		if(data.length==0){return;}
			
		try{
			System.arraycopy(data, 0, mPixel[0], 0, bufferLen );
		}catch( IndexOutOfBoundsException error )
		{
			Log.v("Video", "nWidth = " + nWidth + "nHeight =" + nHeight);
			Log.v("Video", "data.length = " + data.length + "mPixel.length = " + mPixel.length);
		}
			
	}
	
	/**
	 * copyPixelsFromBuffer reads from the buffer's position and advances it, so the rewind is
	 * needed each frame.
	 */
	private void SimpleDraw( SurfaceView surface,int channel,int nWidth,int nHeight,byte[] decodedStream )
	{
		
		Log.v("Video", "[SimpleDraw]nWidth = " + nWidth + "nHeight =" + nHeight);
		if(VideoBlt[channel] == null){
			VideoBlt[channel] = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
		}else if(VideoBlt[channel].getWidth() != mWidth || VideoBlt[channel].getHeight() != mHeight){
			VideoBlt[channel] = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
		}
		
		if(bytebuffer == null){
			bytebuffer[channel] = ByteBuffer.wrap( decodedStream );
		}
		
		if(VideoBlt != null){
			
			((Buffer) bytebuffer[channel]).rewind();
			VideoBlt[channel].copyPixelsFromBuffer(bytebuffer[channel]);
			
		}
		
		// Scaling comes before translation, so the offsets are in surface pixels.
		Matrix matrix = new Matrix();
		float fDisplayWidthRate  = 1;
		float fDisplayHeightRate = 1;			
		
		float fDisplayWidth  = (float)surface.getWidth();
		float fDisplayHeight = (float)surface.getHeight();					

		float fOffset = 0;
		float fOffsetY = 0;
    	
    	// On a landscape surface the height ratio sets both scales and the image is centred
    	// horizontally. For example, a 1280x720 surface and a 640x480 frame give a rate of 1.5, a
    	// scaled width of 960 and an offset of (1280 - 960) / 2 = 160. On a portrait surface the
    	// width ratio sets them and the image is centred vertically.
    	if((float)surface.getHeight() < (float)surface.getWidth())			
		{
			fDisplayHeightRate = (float)surface.getHeight() / (float)mHeight;
			fDisplayWidthRate  = (float)surface.getHeight() / (float)mHeight;
			fDisplayWidth      = (float)surface.getWidth();			
			fOffset            = (fDisplayWidth - ((float)this.mWidth * fDisplayHeightRate))/2 ;	         
		}else{
		
			fDisplayHeightRate = (float)surface.getWidth() / (float)mWidth;
			fDisplayWidthRate  = (float)surface.getWidth() / (float)mWidth;
			fDisplayHeight     = (float)surface.getHeight();			
			fOffsetY           = (fDisplayHeight - ((float)this.mHeight * fDisplayHeightRate))/2 ;			
		}
		
		matrix.postScale( fDisplayWidthRate, fDisplayHeightRate); 
        matrix.postTranslate( fOffset, fOffsetY );
	    matrix.postScale( 1, 1);
					
				
		// lockCanvas returns null while the surface is not ready, and then the frame is skipped.
		Canvas canvas = surface.getHolder( ).lockCanvas( );

		if( VideoBlt != null && canvas != null )
		{			
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(VideoBlt[channel], matrix, null);
		}

		surface.getHolder( ).unlockCanvasAndPost( canvas );
		
	}
	
}
