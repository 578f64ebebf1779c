/*
 * Runs a camera-based pulse measurement while a slide show of test photos plays, then shows a 0 to
 * 100 score for the photo the user picked. The user picks a photo from the camera or the gallery,
 * and selectTestPhotos mixes it among random drawables. The camera preview callback turns each
 * frame's red average into beats over 10 s windows and wakes the worker thread in run() when a
 * window completes. The worker steps through testPhotos, pauses with an ads panel when the finger
 * seems missing, and at the end calls endTest, which shows a score taken from preferences or drawn
 * at random. Much of the state is static and is shared by the preview callback, the worker thread
 * and the UI thread, so the order of resets between them matters.
 */
package com.syveno.v3;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.appbrain.AppBrain;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.syveno.v3.interfaces.IPhotoTakenListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The activity is itself the Runnable for the measurement worker thread, and the listener that
 * receives the file from a camera snapshot.
 */
public class HeartTestActivity extends Activity implements Runnable, IPhotoTakenListener{
	
	/**
	 * Stock photos per test, one from each group; with a user photo testPhotos holds one more, so
	 * 4 entries.
	 */
	public static final int TEST_PHOTOS_COUNT = 3;
	/**
	 * Item ids added in onCreateContextMenu and compared in onContextItemSelected.
	 */
	private static final int FROM_CAMERA = 0;
	private static final int FROM_GALLERY = 1;	
	
	/**
	 * Prefix for the override keys read in endTest, such as heartPrank.res_1_enabled, and the
	 * extra passed to PrankActivity.
	 */
	private static final String PRANK_TYPE = "heartPrank";
	
	/**
	 * Base key for stored scores; endTest appends Math.abs of the selected photo path's hashCode,
	 * so the same path reads back the same stored score, jittered slightly.
	 */
	protected static final String HEART_PREF_KEY = "lastHeartTest";
	
	/**
	 * Pool for the first slot. photo_cat1 is listed twice, so it is drawn with probability 2/13
	 * while each other entry is drawn with 1/13.
	 */
	private static final int[] photosGroup1 = new int[]{
		R.drawable.photo_cat1,   
		R.drawable.photo_cat2,   
		R.drawable.photo_cat1,   
		R.drawable.photo_cats,   
		R.drawable.photo_dog1,   
		R.drawable.photo_dog3, 
		R.drawable.photo_drink1, 
		R.drawable.photo_monkey1,
		R.drawable.photo_panda1, 
		R.drawable.photo_pool,   
		R.drawable.photo_sunset1,
		R.drawable.photo_thailand1,  
		R.drawable.photo_tree1 
	};
		
	/**
	 * Pool for the second slot, 13 entries, each drawn with equal chance by selectTestPhotos.
	 */
	private static final int[] photosGroup2 = new int[]{
		R.drawable.photo_bali2, 
		R.drawable.photo_building, 
		R.drawable.photo_fire1, 
		R.drawable.photo_fire2, 
		R.drawable.photo_gun1, 
		R.drawable.photo_snake1, 
		R.drawable.photo_snake2, 
		R.drawable.photo_snake3,
		R.drawable.photo_snowboard1, 
		R.drawable.photo_snowboard2, 
		R.drawable.photo_tiger1,   
		R.drawable.photo_tiger2,   
		R.drawable.photo_tiger3
	};
	
	/**
	 * Pool for the third slot, 11 entries.
	 */
	private static final int[] photosGroup3 = new int[]{
		R.drawable.photo_bali1,
		R.drawable.photo_bali3,
		R.drawable.photo_bali4,
		R.drawable.photo_concert, 
		R.drawable.photo_elephants, 
		R.drawable.photo_fisherman, 
		R.drawable.photo_paris, 
		R.drawable.photo_party1,
		R.drawable.photo_party2, 
		R.drawable.photo_sky1, 
		R.drawable.photo_spices
	};
	
	
	/**
	 * Request codes kept distinct so onActivityResult and onRequestPermissionsResult can tell
	 * which flow a reply belongs to.
	 */
	private static final int SELECT_PICTURE = 565;
	private static final int REQUEST_PERMISSION_CAMERA_SNAPSHOT = 35171;
	private static final int REQUEST_PERMISSION_CAMERA_HEART = 35172;
	private static final int REQUEST_PERMISSION_IMAGE_SELECTION = 35177;
	
	/**
	 * Set while one preview frame is being analysed; compareAndSet in the callback drops any frame
	 * that arrives before the previous one finished.
	 */
	private final static AtomicBoolean processing = new AtomicBoolean(false);
	private static boolean createCalled = true;
	/**
	 * The heart-rate camera. It is static because the static preview callback checks and reads it,
	 * and it is null whenever the camera is released.
	 */
	private static  Camera camera=null;
    
	/**
	 * Ring buffer of the last four frame red averages. Zero slots are skipped when averaging, so
	 * the first frames are compared against fewer samples.
	 */
	private static final int averageArraySize = 4;
	private static int averageIndex = 0;
    private static final int[] averageArray = new int[averageArraySize];
    /**
     * Whether the red level is currently below the rolling average; a beat is counted only on the
     * change from NOT_ACTIVE to ACTIVE.
     */
    private static STATE currentState = STATE.NOT_ACTIVE;
    /**
     * Ring buffer of the last three per-window beats-per-minute values, averaged for the displayed
     * rate.
     */
    private static final int beatsArraySize = 3;
    private static int beatsIndex = 0;
    private static final int[] beatsArray = new int[beatsArraySize];
    /**
     * Beats counted in the current window; it is reset to 0 whenever the window restarts.
     */
    private static double beats = 0;
    /**
     * Start of the current measurement window in epoch milliseconds; the callback, initCamera and
     * the start button all reset it.
     */
    private static long startTime = 0;
	/**
	 * Length in seconds of one measurement window, which is also how long each photo is shown when
	 * the measurement succeeds.
	 */
	private static final int PHOTO_TIMESPAN = 10;
	/**
	 * Frame counter; every twentieth frame, the one where the pre-increment value is a multiple of
	 * 20, is checked for a missing finger and posted to statusText.
	 */
	static  int fpsCnt=0;
	/**
	 * Set in onCreate so the static preview callback can post work to the UI thread.
	 */
	static Activity context=null;
	private static TextView statusText;
	
	/**
	 * Number of sampled frames in the current window whose green or blue average exceeded 50. The
	 * worker pauses once it reaches 2.
	 */
	private static int failGreenCnt = 0;
	
	/**
	 * True while run() is looping; it tells the start button whether a worker must be stopped
	 * first and lets the preview callback measure.
	 */
	private static boolean started = false;
	
	private static Object cameraSyncObject = new Object();
	/**
	 * Set whenever the camera is released, so a frame callback that is still running stops before
	 * asking the camera for its parameters.
	 */
	private static boolean released = false;
	
	/**
	 * Analyses each preview frame. Frames become red averages, dips below the rolling average
	 * count as beats, and every PHOTO_TIMESPAN seconds the rate is published and the worker is
	 * woken.
	 */
	private static PreviewCallback previewCallback = new PreviewCallback() {
		
	    public void onPreviewFrame(byte[] data, Camera cam) {
	        // While idle, paused or without a camera, every frame restarts the window and sets
	        // measurementFailed. A run loop that wakes without a completed window then sees a
	        // failure, and measuring resumes with a fresh 10 s window.
	        if (!started || pause ||  camera==null) {
	        	startTime = System.currentTimeMillis();
		        beats = 0;
		        processing.set(false);
		        timeCounter = PHOTO_TIMESPAN;
		        measurementFailed = true;
		        failGreenCnt = 0;
	            return;
	        }

	        // Only one frame is analysed at a time; every path past this point must reset
	        // processing or later frames would all be dropped.
	        if (!processing.compareAndSet(false, true)){
	        	return;
	        }	        
	        
	        int width;
	        int height;
	        // The preview size is read under the camera's lock and after the released check,
	        // because calling getParameters on a released camera throws.
	        synchronized (cam) {
	        	if (released){
	        		return;
	        	}
	        	Size size = cam.getParameters().getPreviewSize();
		        width = size.width;
		        height = size.height;
	        }   
	        // The frame is cloned before decoding, and the helper returns per-channel averages;
	        // only the red average drives beat detection.
	        final ColorStats stats = ImageProcessing.decodeYUV420SPtoRedAvg(data.clone(), width, height);
	        int imgAvg = stats.getAvgRed();	
	        
	        double timeElapsed = ((double)(System.currentTimeMillis() - startTime)) / 1000.0;
	        
	        // A fully dark or fully saturated red average carries no pulse signal, so such frames
	        // are skipped while the window runs. Example: a frame averaging 255 at 4.2 s is
	        // ignored, while one at 10.1 s still closes the window.
	        if ((imgAvg == 0 ||imgAvg == 255) && timeElapsed < 10.0){
	        	processing.set(false);
	            return;
	        }
	        
	        // Averages only the positive slots of the ring buffer. Example: {120, 122, 0, 0} gives
	        // 242 / 2 = 121.
	        int averageArrayAvg = 0;
	        int averageArrayCnt = 0;
	        for (int i = 0; i < averageArray.length; i++) {
	            if (averageArray[i] > 0) {
	                averageArrayAvg += averageArray[i];
	                averageArrayCnt++;
	            }
	        }
	        // fpsCnt++ compares the old value, so frames 0, 20, 40 and so on are sampled. A sample
	        // with green or blue above 50 suggests the lens is not covered by a finger.
	        if(fpsCnt++%20==0){
	        	if(stats.getAvgGreen()>50 || stats.getAvgBlue()>50){
	        		failGreenCnt ++;
	        	}
	            context.runOnUiThread(new Runnable() {
                    public void run() {
                    		statusText.setText(stats.toString());
                    }
               });
	        	
	        }

	        // Integer rolling average of the recent frames. Example: {120, 122, 121, 119} sums to
	        // 482, and 482 / 4 = 120; a frame at 118 switches the state to ACTIVE, and if the
	        // state was NOT_ACTIVE one beat is added. A frame equal to the average keeps the
	        // current state.
	        int rollingAverage = (averageArrayCnt > 0) ? (averageArrayAvg / averageArrayCnt) : 0;
	        STATE newState = currentState;
	        if (imgAvg < rollingAverage) {
	            newState = STATE.ACTIVE;
	            if (newState != currentState) {
	                beats++;
	            }
	        } else if (imgAvg > rollingAverage) {
	            newState = STATE.NOT_ACTIVE;
	        }
	        
	        // The index is wrapped before the write, so it runs from 0 to 3 for writes and may
	        // rest at 4 between frames.
	        if (averageIndex == averageArraySize){
	        	averageIndex = 0;
	        }
	        
            averageArray[averageIndex] = imgAvg;
            averageIndex++;

            if (newState != currentState) {
                currentState = newState;
            }
            // Time since the window start; once it reaches PHOTO_TIMESPAN the window is closed and
            // turned into a rate.
            double totalTimeInSecs = (System.currentTimeMillis() - startTime) / 1000.0;
               
            if (totalTimeInSecs >= PHOTO_TIMESPAN) {
                
                // Converts the beat count into a per-minute rate. Example: 12 beats over 10.4 s
                // gives 12 / 10.4 * 60 = 69.2, truncated to 69.
                int beatsPerMin = (int)((double)beats / (double)totalTimeInSecs * 60.0); 
                if(beatsIndex ==beatsArraySize){
                	beatsIndex = 0;
                }
                
                beatsArray[beatsIndex] = beatsPerMin;
                beatsIndex++;
                
                // Averages only the positive rates, so a window with no beats does not drag the
                // shown value down. Example: {72, 78, 0} gives 150 / 2 = 75.
                int beatsArrayAvg = 0;
                int beatsArrayCnt = 0;
                for (int i = 0; i < beatsArray.length; i++) {
                    if (beatsArray[i] > 0) {
                    	beatsArrayAvg += beatsArray[i];
                    	beatsArrayCnt++;
                    }
                }
                
                int beatsAvg =  (beatsArrayCnt > 0) ? (beatsArrayAvg / beatsArrayCnt) : 0;
                
                beatRateText.setText(String.valueOf(beatsAvg));	                
                // Records the averaged rate on the photo that run() made current for this window.
                currentPhoto.setAvgBeat(beatsAvg);
	                
                // Starts the next window right away, so the rate keeps updating while the worker
                // shows the next photo.
                startTime = System.currentTimeMillis();
	                
                beats = 0;	 
                failGreenCnt = 0;
                // This completes the current photo. Clearing waitForNext and measurementFailed and
                // then notifying ends the run loop's wait with a success. Windows that complete
                // while waitForNext is false only update the displayed rate.
                if (waitForNext){
            	   waitForNext = false;
            	   measurementFailed = false;
		           synchronized (waitForNextObject) {
		        	   waitForNextObject.notify();
		           }
		           timeCounter = PHOTO_TIMESPAN;
                }
	        }
            processing.set(false);
	    }
	};
	
	
	/**
	 * Cancels the start countdown and joins the worker before the ads and views are torn down, so
	 * the worker does not touch destroyed views.
	 */
	@Override
	protected void onDestroy() {		
		if (startTimer != null) {
			startTimer.cancel();
		}
		stopThread();
		if (bottomAd != null) {
		    bottomAd.destroy();
	  	}
		if (bigAd != null) {
		    bigAd.destroy();
	  	}
		Helpers.unbindDrawables(this.getWindow().getDecorView().findViewById(android.R.id.content));
	    super.onDestroy();
	}
	
    /**
     * Resumes the ad views and keeps the screen on during the test; the instruction message is
     * shown only the first time this activity resumes.
     */
    @Override
    protected void onResume() {	    	
		if (bottomAd != null) {
			bottomAd.resume();
		}
		if (bigAd != null) {
			bigAd.resume();
	  	}
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);             
        
        // On platforms below Honeycomb the two buttons get a 0.6 scale applied through Helpers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
        	Helpers.fixScaleXY(this, R.id.startButton, 0.6f, 0.6f);
        	Helpers.fixScaleXY(this, R.id.continueAfterAdButton, 0.6f, 0.6f);
        }
        
        if (Helpers.checkIfFirstTime(prefs, "instructionTest")){
        	Helpers.showAnimatedMessage(this, R.id.instructionTest);
    	}
    }

    /**
     * Prepares the heart-rate preview on the UI thread. The holder is fetched once and reused,
     * while a fresh surface callback is added on each call. With manualInit the camera is opened
     * right away, and preview starts 250 ms later from a timer thread; a failure there shows the
     * missing-camera toast.
     */
    private void initHeartBeatMeter(final boolean manualInit){	       
        runOnUiThread(new Runnable() {
            public void run() {
                SurfaceView preview = (SurfaceView) findViewById(R.id.cameraSurfaceView);
		        preview.setVisibility(View.VISIBLE);
		        
		    	if (surfaceHolder == null) {
	                surfaceHolder = preview.getHolder();                                                   
                    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);		                                  		                 
		        }
				// Each call adds a new callback; the old one removes itself from the holder in
				// surfaceDestroyed.
				surfaceCallback = createSurfaceCallback();
		      
	        	surfaceHolder.addCallback(surfaceCallback);
	        	
	        	if(manualInit){
	        		initCamera(surfaceHolder);
	        		new Timer().schedule(new java.util.TimerTask() {
	    				@Override
	    				public void run() {
	                		try{
	                			if (camera != null){
	                				camera.startPreview();
	                			}
	                		}catch(Exception e){
	                			runOnUiThread(new Runnable() {
	    							@Override
	    							public void run() {
	    								Toast.makeText(HeartTestActivity.this, R.string.missing_camera, Toast.LENGTH_LONG).show();
	    							}
	    						});
	                		}
	    				}
	    			}, 250);
	        	}
            }
        });
    }
	
    /**
     * Pauses the ads and then releases the measurement camera, so another app can use it while
     * this one is in the background.
     */
    @Override
    protected void onPause() {
    	if (bottomAd != null) {
    		bottomAd.pause();
      	}
    	if (bigAd != null) {
    		bigAd.pause();
    	}
    	super.onPause();
    	disableHeartMeasurement();
    }
    
	/**
	 * Releases the heart-rate camera if open. Clearing cameraInited lets a later initCamera open
	 * it again, and setting released makes any frame callback still running return early.
	 */
	private void disableHeartMeasurement() {
		cameraInited = false;
		if (camera != null){		        	
            camera.stopPreview();
            // The preview callback is detached before release so no frame reaches previewCallback
            // with a released camera.
            camera.setPreviewCallback(null);
			camera.release();          		        			
			released = true;
			camera = null;
		}			
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);     	    	
	}
    
    /**
     * Setting pause makes the preview callback reset its window and mark the measurement failed.
     * While the gallery chooser is open only a flag is saved; otherwise the photo index and every
     * test photo are saved as nested bundles under "test0", "test1" and so on.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	pause = true;
    	if (isGallerySelectionPause){
    		outState.putBoolean("gallery", true);
    	} else {
    		outState.putBoolean("restart", true);
    		outState.putInt("index", index);
    		outState.putInt("testCount", testPhotos.length);
    		for (int i = 0; i < testPhotos.length; i++){
    			outState.putBundle("test"+String.valueOf(i), testPhotos[i].asBundle());
    		}    	
    	}
    	super.onSaveInstanceState(outState);
    }
    
    /**
     * Rebuilds index and the test photo array from the keys written by onSaveInstanceState and
     * relabels the start button as resume. A gallery round trip only hides the initial panel,
     * since onActivityResult then continues the flow.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	Log.i("SYVENO", "onRestoreInstanceState called!");
    	if (savedInstanceState != null && savedInstanceState.getBoolean("restart")){
        	startButton.setText(getString(R.string.resume));
        	index = savedInstanceState.getInt("index");
        	selectedUserId = savedInstanceState.getString("selectedUserId");    
        	int testCount = savedInstanceState.getInt("testCount");
        	testPhotos = new PhotoSelection[testCount];
        	for (int i = 0; i < testCount; i++){
        		testPhotos[i] = new PhotoSelection(savedInstanceState.getBundle("test"+String.valueOf(i)));
        	}    	
        	savedInstanceState.clear();
    	} else if (savedInstanceState != null && savedInstanceState.getBoolean("gallery")){
    		findViewById(R.id.initPanel).setVisibility(View.INVISIBLE);
    	}
        super.onRestoreInstanceState(savedInstanceState);
        
    }

	/**
	 * With no path it draws one photo from each group. With a path, the user photo takes a random
	 * slot from 0 to 2 and the stock photo displaced from that slot moves to slot 3. Example:
	 * randPlace 1 gives [group1, user, group3, group2].
	 */
	private void selectTestPhotos(String filePath) {		
		if (filePath == null){
			testPhotos = new PhotoSelection[TEST_PHOTOS_COUNT];
			Random random = new Random();
			testPhotos[0] = new PhotoSelection(photosGroup1[random.nextInt(photosGroup1.length)]);
			testPhotos[1] = new PhotoSelection(photosGroup2[random.nextInt(photosGroup2.length)]);
			testPhotos[2] = new PhotoSelection(photosGroup3[random.nextInt(photosGroup3.length)]);
		} else {
			testPhotos = new PhotoSelection[TEST_PHOTOS_COUNT+1]; // one more is self photo
			Random random = new Random();
			testPhotos[0] = new PhotoSelection(photosGroup1[random.nextInt(photosGroup1.length)]);
			testPhotos[1] = new PhotoSelection(photosGroup2[random.nextInt(photosGroup2.length)]);
			testPhotos[2] = new PhotoSelection(photosGroup3[random.nextInt(photosGroup3.length)]);
			int randPlace = random.nextInt(3);
			testPhotos[3] = testPhotos[randPlace];
			testPhotos[randPlace] = new PhotoSelection(filePath);
		}		
	}	
    
    /**
     * Exposes the beat detector's current state to other classes.
     */
    public static STATE getCurrent() {
        return currentState;
    }

    private static TextView beatRateText;
    
    enum STATE {
        NOT_ACTIVE, ACTIVE
    }
    
    private static boolean currPhotoRestarted = false;

    /**
     * This blocks the calling thread until the worker returns. The worker returns from its waits
     * when the interrupt arrives with abort set, or at the top of its loop once abort is set.
     */
    private void stopThread() {
    	// Nothing needs stopping unless run() has set started; after the join, abort is cleared so
    	// the next worker does not return immediately.
    	if (started){
	    	if (runThread != null) {	
	    		abort = true;
	    		runThread.interrupt();
	    		try {
					runThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    		runThread = null;
	    		abort = false;
	    	}
	    	runThread = null;
    	}
    }    

	/**
	 * Finishes a test on the UI thread: it resets index, releases the camera and detaches the
	 * surface callback, then plays the result sequence. The calc button and icon shrink over 3 s,
	 * a blinking label shows for 1.5 s, the score is chosen and stored, and it counts up over
	 * about 3 s before the label and buttons fade in.
	 */
	private void endTest() {
		index = 0;
		if (camera != null){		        	
            camera.stopPreview();
            camera.setPreviewCallback(null);
            if (surfaceHolder != null){
	              surfaceHolder.removeCallback(surfaceCallback);
	              surfaceHolder = null;
         	}
			camera.release();          		        			
			camera = null;
			cameraInited = false;
			released = true;
			
            try {
                // Briefly blocks the UI thread after release, so the camera is closed before the
                // animations start.
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }		            
		}
        heartImage.clearAnimation();
        findViewById(R.id.cameraSurfaceView).setVisibility(View.INVISIBLE);        
		countDownText.setVisibility(View.INVISIBLE);
		
        final TextView resultText = (TextView) findViewById(R.id.resultCalcText);
		resultText.clearAnimation();
		resultText.setVisibility(View.INVISIBLE);
		slideCounter.clearAnimation();
        slideCounter.setVisibility(View.INVISIBLE);
		// Enabled but not clickable, so the button looks active during the result animation
		// without reacting to taps.
		calcButton.setEnabled(true);
		calcButton.setClickable(false);
		

		ScaleAnimation scaleAnim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		
		scaleAnim.setFillAfter(true); // Needed to keep the result of the animation

		scaleAnim.setFillEnabled(true);
		scaleAnim.setDuration(3000);
		scaleAnim.setRepeatCount(0);
		scaleAnim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Runs once the shrink finishes: the blink starts at once and the score is
				// computed 1.5 s later on the UI thread.
				final Animation blinkAnim = AnimationUtils.loadAnimation(HeartTestActivity.this,  R.anim.anim_blink);
		        new Timer().schedule(new java.util.TimerTask() {
		    			@Override
		    			public void run() {
		    		        runOnUiThread(new Runnable() {
		    		            public void run() {
		    		            	// The key is per photo path, or the bare base key when no
		    		            	// photo was picked; -1 means no score has been stored yet.
		    		            	int resultValue = prefs.getInt(HEART_PREF_KEY+(selectedPhotoPath != null ? Math.abs(selectedPhotoPath.hashCode()) : ""), -1);		    		            	
		    		            	if (resultValue == -1){
		    		            		Random random = new Random();	    		            			    		            		
		    		            		// A new score is drawn from a normal distribution with
		    		            		// mean 70 and spread 15, plus an integer from -2 to 3,
		    		            		// then clamped to 0..100. Example: a Gaussian of 0.4 gives
		    		            		// 76, and nextInt 4 adds 2 to give 78.
		    		            		resultValue = (int)(random.nextGaussian() * 15 + 70) + (random.nextInt(6) - 2); 		    		            			    		            	 
		    		            		resultValue = Math.max(0, Math.min(100, resultValue));
		    		            	} else {
		    		            		// A stored score is jittered with a spread of 2 and
		    		            		// truncated. Example: 80 + (-0.7) = 79.3, which becomes
		    		            		// 79.
		    		            		final double value = resultValue +  new Random().nextGaussian() * 2;		    		            		
		    		            		resultValue = Math.max(0, Math.min(100, (int)value)); 
		    		            	} 
		    		            	// When res_1_enabled is set, the configured res_1_value
		    		            	// replaces the score. PrankActivity.nextResult is then called,
		    		            	// and the value is stored under the same per-photo key as a
		    		            	// normal score.
		    		            	if (prefs.getBoolean(PRANK_TYPE + ".res_1_enabled", false)){
		    		            		final int prankResult = prefs.getInt(PRANK_TYPE + ".res_1_value", resultValue);
		    		            		PrankActivity.nextResult(HeartTestActivity.this, PRANK_TYPE);
		    		            		Editor edit = prefs.edit();
		    		            		edit.putInt(HEART_PREF_KEY+(selectedPhotoPath != null ? Math.abs(selectedPhotoPath.hashCode()) : ""), prankResult);
		    		            		edit.commit();		    		            		
		    		            		resultValue = prankResult;
		    		            	} else {		    		            		
		    		            		Editor edit = prefs.edit();
			    		            	edit.putInt(HEART_PREF_KEY+(selectedPhotoPath != null ? Math.abs(selectedPhotoPath.hashCode()) : ""), resultValue);
			    		            	edit.commit();
		    		            	}
		    		            		    		            	
		    		            	((TextView) findViewById(R.id.resultCalcText)).setText(String.valueOf(finalValue = resultValue));
   		            		        		            	
		            		    	blinkText.clearAnimation();
		            		    	blinkText.setVisibility(View.INVISIBLE);
		    		        		ScaleAnimation scaleAnim = new ScaleAnimation(0, 1f, 0, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		    		        		
		    		        		scaleAnim.setFillAfter(true); // Needed to keep the result of the animation

		    		        		scaleAnim.setFillEnabled(true);
		    		        		scaleAnim.setDuration(3000);
		    		        		scaleAnim.setRepeatCount(0);		    		        		                   
		    		        		calcButton.setAnimation(scaleAnim);
		    		        		calcButton.startAnimation(scaleAnim);
		    		        		
		    		        		ScaleAnimation scaleAnim2 = new ScaleAnimation(0, 1f, 0, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		    		        		scaleAnim2.setFillAfter(true); // Needed to keep the result of the animation
		    		        		scaleAnim2.setFillEnabled(true);
		    		        		scaleAnim2.setDuration(3000);
		    		        		scaleAnim2.setRepeatCount(0);		    		        		                   
		    		        		resultText.setAnimation(scaleAnim2);
		    		        		resultText.startAnimation(scaleAnim2);		    		        		
		    		        		// Counts the shown number up every 100 ms as finalValue * n /
		    		        		// 30 with integer division. Example for 75: tick 1 shows 2,
		    		        		// tick 15 shows 37, tick 30 shows 75, after which the timer is
		    		        		// cancelled and the fade-ins start.
		    		        		animCounter = 1;		    		        						    		        				    		        	
			    		        	final Timer timerResultAnimation = new Timer();
			    		        	timerResultAnimation.schedule(new java.util.TimerTask() {
			    		    			@Override
			    		    			public void run() {
			    		    		        runOnUiThread(new Runnable() {
			    		    		            public void run() {
				    		    		        	int result = Math.min(finalValue*(animCounter++)/30, finalValue);
				    		    		        	resultText.setText(String.valueOf(result));	
				    		    		        	if (animCounter > 30){
				    		    		        		timerResultAnimation.cancel();
	    		    		    		        		// fade in
	    		    		    		        		Animation fadeIn = new AlphaAnimation(0, 1);
	    		    		    		        		fadeIn.setDuration(2500);
	    		    		    		        		fadeIn.setInterpolator(new DecelerateInterpolator());
	    		    		    		        		fadeIn.setRepeatCount(0);
	    		    		    		        		fadeIn.setFillAfter(true);
	    		    		    		        		
	    		    		    		        		// Turns the verbal result for the score into one
	    		    		    		        		// word per line by replacing spaces with newlines.
	    		    		    		        		slideCounter.setText(getString(Helpers.getResultText(finalValue)).replace(" ", "\n"));	    		    		    		        		
	    		    		    		        		slideCounter.setAnimation(fadeIn);
	    		    		    		        		slideCounter.startAnimation(fadeIn);
	    		    		    		        		
	    		    		        		        	// The share and restart frames fade in after a 2.5 s
	    		    		        		        	// offset, so they appear after the verbal result has
	    		    		        		        	// started to show.
	    		    		        		        	Animation animFaceBookShare = new AlphaAnimation(0, 1);
	    		    		        		        	animFaceBookShare.setDuration(2500); // animation duration
	    		    		        		        	animFaceBookShare.setStartOffset(2500);
	    		    		        		        	animFaceBookShare.setInterpolator(new DecelerateInterpolator());
	    		    		        		        	animFaceBookShare.setRepeatCount(0); // repeat animation (do not repeat)
	    		    		        		        	animFaceBookShare.setFillAfter(true);
	    		    		        		        	imageFaceBookShareFrame.setAnimation(animFaceBookShare);
	    		    		        		        	imageFaceBookShare.startAnimation(animFaceBookShare);	 
	    		    		        		        	
	    		    		        		        	imageRestartFrame.setAnimation(animFaceBookShare);
	    		    		        		        	imageRestartFrame.startAnimation(animFaceBookShare);	 
	    		    		        		        	
	    		    		        		        	// When a photo was picked, it is decoded at a
	    		    		        		        	// bounded size, rotated by its stored orientation
	    		    		        		        	// and faded in over the slide show.
	    		    		        		        	if(selectedPhotoPath != null){
	    		    		        		        		// show previews
	    		    		        		        		final ImageView imageView = (ImageView) findViewById(R.id.heartPreviewImage);
	    		    		        		        		final BitmapFactory.Options optimalBitmapOptions = Helpers.getOptimalBitmapOptions(selectedPhotoPath, Helpers.MAX_IMAGE_SIZE);
	    		    		        		        		Bitmap resultBmp = BitmapFactory.decodeFile(selectedPhotoPath, optimalBitmapOptions);
	    		    		        		        		float orientation = Helpers.readOrientation(selectedPhotoPath);
	    		    		        		        		if (orientation != 0) {
	    		    		        		        			Matrix matrix = new Matrix();
															matrix.postRotate(orientation);
	    		    		        		        			resultBmp = Bitmap.createBitmap(resultBmp, 0, 0, resultBmp.getWidth(), resultBmp.getHeight(), matrix, true);
	    		    		        		        		}
	    		    		        		        		imageView.setImageBitmap(resultBmp);
	    		    		        		        		imageView.setVisibility(View.VISIBLE);
	    		    		        		        	
	    		    		    		        		fadeIn = new AlphaAnimation(0, 1);
	    		    		    		        		fadeIn.setDuration(2500);
	    		    		    		        		fadeIn.setInterpolator(new DecelerateInterpolator());
	    		    		    		        		fadeIn.setRepeatCount(0);
	    		    		    		        		fadeIn.setFillAfter(true);
	    		    		    		        		
	    		    		    		        		imageView.setAnimation(fadeIn);
	    		    		    		        		imageView.startAnimation(fadeIn);	 	    		    		        		
	    		    		        		        	}	    		    		        		        	
				    		    		        	}
			    		    		        }
			    		    		    });	    		    		        		
			    		            }	    		            			      
			    		        }, 100, 100);	    		       
		    		        }
		    		    });
		    		}
		        }, 1500);		        		
				
                blinkText.setAnimation(blinkAnim);
                blinkText.startAnimation(blinkAnim);                                  
			}
		});
		calcButton.setAnimation(scaleAnim);
		calcButton.startAnimation(scaleAnim);
		
		final View calcIcon = findViewById(R.id.result_calc_icon);
		
		// The result icon shrinks together with the calc button, using the same scale, pivot and
		// duration.
		ScaleAnimation scaleAnim3 = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		
		scaleAnim3.setFillAfter(true); // Needed to keep the result of the animation

		scaleAnim3.setFillEnabled(true);
		scaleAnim3.setDuration(3000);
		scaleAnim3.setRepeatCount(0);
		calcIcon.setAnimation(scaleAnim3);
		calcIcon.startAnimation(scaleAnim3);                 
		
		//fade out
		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setDuration(2500);
		fadeOut.setInterpolator(new DecelerateInterpolator());
		fadeOut.setRepeatCount(0);
		fadeOut.setFillAfter(true);
		imageSwitcher.setAnimation(fadeOut);
		imageSwitcher.startAnimation(fadeOut);
	}
    
    /**
     * Score of the last finished test; -1 means none, which storeResult treats as nothing to keep.
     */
    private int finalValue = -1;
    
    /**
     * True once the gallery chooser has been launched; it makes onSaveInstanceState keep only the
     * gallery flag.
     */
    private boolean isGallerySelectionPause=false;
	private boolean fromReminder = false;
	
	private View headerPanel = null;
	private View headerTitle = null;
	/**
	 * Set by stopThread to make the worker return from its loop and waits; it is static because
	 * run() reads it across threads.
	 */
	private static boolean abort = false;
	private InterstitialAd interstitialAd;

	private ImageButton imageFaceBookShare;
	private CallbackManager callbackManager;
	private ShareDialog shareDialog;
	private View imageFaceBookShareFrame;
	private View imageRestartFrame;
	private ImageButton imageRestart;
	
	/**
	 * Label that blinks while the score is being "calculated"; hidden when the result appears or
	 * on restart.
	 */
	private View blinkText;	
	
    /**
     * Builds the screen and wires every button. Test photos come either from a saved bundle or
     * from a fresh random pick, and a result stored earlier is shown again at the end. The start
     * button stays disabled until a photo is chosen and enableStartButton runs.
     */
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.heart_test_activity);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        interstitialAd = Helpers.requestInterstitialAd(this);
        
		Helpers.setFont(this, new int[]{R.id.titleText, R.id.countDownText, R.id.slideCounter, R.id.resultCalcTextBlinking,
	    			R.id.resultCalcText, R.id.startCountDownText, R.id.pauseAdsText, R.id.continueCountDownText}, getString(R.string.title_font));	 

		Typeface typeface = Typeface.createFromAsset(getAssets(),getString(R.string.title_font));
		// Resets the number of finger-missing pauses used, so each new screen allows two again.
		resumeCnt = 0;
		// Display.getSize is missing on old platforms; the NoSuchMethodError fallback reads the
		// width and height directly.
		Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        try {
            display.getSize(point);
            width = point.x;
            height = point.y;
        } catch (NoSuchMethodError noSuchMethodError) {
            width = display.getWidth();
            height = display.getHeight();
        }
		
		if (getIntent() != null && getIntent().hasExtra("fromReminder")){
			fromReminder = getIntent().getBooleanExtra("fromReminder", false);
    	}
		
		// The SDK is initialised before the callback manager and share dialog are created. Only
		// errors are reported to the user; success and cancel are ignored.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);

		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
					@Override
					public void onSuccess(Sharer.Result result) {						 
					}

					@Override
					public void onError(FacebookException e) {						 
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "You need to install Facebook App to post!", Toast.LENGTH_LONG).show();
							}
						});
					}

					@Override
					public void onCancel() {						
					}
		});  
		
		 imageSwitcher = (ImageSwitcher) findViewById(R.id.imageSlideShow);          
         
         // Each slide is a black, full-size, centre-cropped ImageView, and an empty drawable is
         // set so the switcher starts blank.
         imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
             @Override
             public View makeView() {
                 ImageView myView = new ImageView(getApplicationContext());
                 myView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                 myView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ));
                 myView.setBackgroundColor(Color.BLACK);
                 return myView;
             }
         });           
 
         imageSwitcher.setImageDrawable( new BitmapDrawable(getResources()));
		
         startButton = (TPGButton) findViewById(R.id.startButton);  
         startButton.setCustomTypeface(typeface);
         startButton.setText(R.string.start);
         // Same restore as onRestoreInstanceState, done here as well so the photo array exists
         // before slideCounter reads its length a few lines below.
         if (savedInstanceState != null && savedInstanceState.getBoolean("restart")){
         	startButton.setText(R.string.resume);
         	index = savedInstanceState.getInt("index");
         	int testCount = savedInstanceState.getInt("testCount");
         	testPhotos = new PhotoSelection[testCount];
         	for (int i = 0; i < testCount; i++){
         		testPhotos[i] = new PhotoSelection(savedInstanceState.getBundle("test"+String.valueOf(i)));
         	}     	
         	savedInstanceState.clear();
         } else {         
        	 startButton.setEnabled(false);
			 // A fresh screen starts with three stock photos; picking a photo rebuilds the array
			 // with four.
			 selectTestPhotos(null);
         }       
         
         countDownText = (TextView) findViewById(R.id.countDownText);  
         continueCountDownText = (TextView) findViewById(R.id.continueCountDownText);
         slideCounter = (TextView) findViewById(R.id.slideCounter);
 		 slideCounter.setVisibility(View.INVISIBLE);
 		 // Shows "N to go", or the last-one text when only the final photo remains. Example: 4
 		 // photos at index 3 gives the last-one text.
 		 slideCounter.setText(String.valueOf(testPhotos.length-index) + " " + getString(R.string.to_go));		 
		 if (index == testPhotos.length-1){
			 slideCounter.setText(R.string.last_one);
		 }
         beatRateText = (TextView) findViewById(R.id.beatRateText); 
         statusText = (TextView) findViewById(R.id.statusText); 
         startCountDownText = (TextView) findViewById(R.id.startCountDownText);  
         
         waitForNext = true;
         
         
         // Starts a 3 s countdown ticking every second. Each tick disables both buttons, and at
         // zero the initial panel is replaced by the slide show and a worker thread is started.
         startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				imageSwitcher.clearAnimation();
				startTimer = new Timer();
				// The counter is decremented before it is shown, so ticks display 2, 1 and 0; the
				// third tick, about 3 s after the click, starts the test.
				startCounter = 3;
				startCountDownText.setText("\n\n\n" + String.valueOf(startCounter) +" s...");
				startTimer.schedule(new java.util.TimerTask() {
	    			@Override
	    			public void run() {
	    		        runOnUiThread(new Runnable() {
	    		            public void run() {	    		            	
		    		        	pickPhotoButton.setEnabled(false);
		    		        	startButton.setEnabled(false);
	    		            	startCountDownText.setText("\n\n\n" + String.valueOf(--startCounter) +" s...");
	    		            	if (startCounter == 0){
	    		            		startTimer.cancel();	 
	    		            		
	    		            		View initPanel = findViewById(R.id.initPanel);
	    		            		initPanel.clearAnimation();
	    		            		initPanel.setVisibility(View.GONE);
	    		            		imageSwitcher.setVisibility(View.VISIBLE);
	    		            		if (advertShown){
	    		            			advertShown = !advertShown;
	    		            			index++;
	    		            		}
	    		            		// A first start clears the pause that leaving for the gallery set,
	    		            		// and spawns the worker. When a worker is already running, it is
	    		            		// stopped, the measurement window is reset and unpaused, and a new
	    		            		// worker is spawned.
	    		            		if (!started){
	    		            			pause = false;
	    		            			waitForNext = true;
	    		            			runThread = new Thread(HeartTestActivity.this);
    		    		            	runThread.start();
	    		            		} else {
	    		            			stopThread();
	    		            			startTime = System.currentTimeMillis();
	                			        measurementFailed = false;
	                			        failGreenCnt = 0;
	                			        pause = false;
	                			        synchronized (pauseWaitObject) {
	                                         pauseWaitObject.notify();
                                        }
	    		            			waitForNext = true;
	    		            			runThread = new Thread(HeartTestActivity.this);
    		    		            	runThread.start();
	    		            		}	    		            		
	    		            	}
	    		            }
	    		        });	    		        	    		        
	    		    }
               }, 1000, 1000);
			}
		 });
         // Keeps start disabled even when restoring, until a photo is picked and enableStartButton
         // enables it.
         startButton.setEnabled(false);

         // Ends a pause: hides the ads panel, clears pause and notifies the worker blocked on
         // pauseWaitObject so it resumes the current photo.
         continueAfterAdButton = (TPGButton) findViewById(R.id.continueAfterAdButton);      
         continueAfterAdButton.setCustomTypeface(typeface);
         continueAfterAdButton.setText(R.string.resume);
         continueAfterAdButton.setOnClickListener(new View.OnClickListener() {			
 			@Override
 			public void onClick(View v) {
 				findViewById(R.id.adsPanel).setVisibility(View.GONE);
 				pause = false;
 				waitForNext = true;
             	synchronized (pauseWaitObject) {
                     pauseWaitObject.notify();
                }
 			}
 		});        
        
        heartImage = (ImageView) findViewById(R.id.heartImage);
        // Gives the static preview callback an activity to post UI updates to.
        context=this;
        createCalled = true;
        bottomAd = Helpers.InitAds(this, R.id.ad_heart_view);      
        bigAd = Helpers.InitAds(this, R.id.big_ad_test_view);
        
        pickPhotoButton = (TPGButton) findViewById(R.id.pickPhotoButton);
        pickPhotoButton.setText(R.string.heart_select_photo);
        pickPhotoButton.setCustomTypeface(typeface);
        // A tap opens the context menu registered below, which offers camera or gallery as the
        // photo source.
        pickPhotoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openContextMenu(v);				
			}
        	
        });
        registerForContextMenu(pickPhotoButton);
        
		blinkText = findViewById(R.id.resultCalcTextBlinking);		 
		
		imageFaceBookShare = (ImageButton) findViewById(R.id.resultFaceBookShare);
		imageFaceBookShareFrame = findViewById(R.id.resultFaceBookShareFrame);
		imageFaceBookShareFrame.setVisibility(View.INVISIBLE);
		
		imageRestart = (ImageButton) findViewById(R.id.resultRestart);	
		imageRestartFrame = findViewById(R.id.resultRestartFrame);
		imageRestartFrame.setVisibility(View.INVISIBLE); 
		
		calcButton = (ImageButton) findViewById(R.id.resultCalcResultButton);
		calcButton.setEnabled(false);
		
		fbShareDialog = findViewById(R.id.facebook_share_dialog);
		fbShareDialog.setVisibility(View.GONE);		
		
		// Prepares the share preview: the caption carries the score and its meaning, and the
		// screenshot of the content view becomes the photo shown and later posted.
		imageFaceBookShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				previewText.setText(getString(R.string.heart_publish_text) + " " + finalValue+"%\n" + 
						getString(R.string.this_means) + ": " + getString(Helpers.getResultText(finalValue)));
				shotBmp = Helpers.screenShot(HeartTestActivity.this.getWindow().getDecorView().findViewById(android.R.id.content));
				previewImage.setImageBitmap(shotBmp);
				fbShareDialog.setVisibility(View.VISIBLE);
			}
		});
        
        progressBar = (ProgressBar) findViewById(R.id.calcProgressBar);
        progressBar.setVisibility(View.INVISIBLE);
		previewImage = (ImageView) findViewById(R.id.facebook_prevew_image);
		previewText = (TextView) findViewById(R.id.facebook_prevew_text);
		postButton = (Button) findViewById(R.id.facebook_share_post);
		// Posts the screenshot with the caption plus a promo line when the share dialog can show
		// photo content, otherwise it shows a toast; the preview panel closes in both cases.
		postButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharePhoto photo = new SharePhoto.Builder()
					    .setBitmap(shotBmp)
					    .setCaption(previewText.getText().toString()+"\n\n"+ getString(R.string.facebook_feed_promo_text))
					    .build();               		               		
				
				SharePhotoContent content = new SharePhotoContent.Builder()
		        .addPhoto(photo)
		        .build();
		
			 	if (ShareDialog.canShow(SharePhotoContent.class)) {
            		shareDialog.show(HeartTestActivity.this, content);            		
            	} else {
            		runOnUiThread(new Runnable() {
						@Override
						public void run() {
								Toast.makeText(getApplicationContext(), "You need to install Facebook App to post!", Toast.LENGTH_LONG).show();
						}
					});
            	}            	
				fbShareDialog.setVisibility(View.GONE);
			}
		});        
        
        cancelButton = (Button) findViewById(R.id.facebook_share_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fbShareDialog.setVisibility(View.GONE);
			}
		});
        
		// Returns the screen to its initial state: it hides all result views, restores the calc
		// icon and the initial panel, and stops the header beat. It also forgets the score in
		// memory and in preferences, so restoreResult shows nothing next time.
		imageRestart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				blinkText.clearAnimation();
		    	blinkText.setVisibility(View.INVISIBLE);
		    	imageFaceBookShareFrame.clearAnimation();
				imageFaceBookShareFrame.setVisibility(View.INVISIBLE);
				imageRestartFrame.clearAnimation();
				imageRestartFrame.setVisibility(View.INVISIBLE);
				slideCounter.clearAnimation();
				slideCounter.setVisibility(View.INVISIBLE);
				TextView resultText = (TextView) findViewById(R.id.resultCalcText);
				resultText.clearAnimation();
				resultText.setVisibility(View.INVISIBLE);
				calcButton.clearAnimation();
				calcButton.setEnabled(false);
				calcButton.setClickable(true);
				View calcIcon = findViewById(R.id.result_calc_icon);
				calcIcon.clearAnimation();
				calcIcon.setVisibility(View.VISIBLE);
				
	    		View initPanel = findViewById(R.id.initPanel);
	    		initPanel.clearAnimation();
	    		initPanel.setVisibility(View.VISIBLE);
	    		imageSwitcher.clearAnimation();
	    		imageSwitcher.setVisibility(View.INVISIBLE);
	    		ImageView imageView = (ImageView) findViewById(R.id.heartPreviewImage);
	    		imageView.clearAnimation();
	    		imageView.setVisibility(View.INVISIBLE);
	    		
		    	startCountDownText.setText(R.string.select_his_hers_photo);
	    		pickPhotoButton.setEnabled(true);
	    		Helpers.stopBeat(HeartTestActivity.this, R.id.testBeatTop, R.id.testBeatTopNext);
	    		
	    		headerPanel.clearAnimation();
	    		headerPanel.setVisibility(View.INVISIBLE);
	    		headerTitle.clearAnimation();
	    		headerTitle.setVisibility(View.VISIBLE);
	    		
	    		finalValue = -1;
	    		clearResult(prefs);
			}
		});
		
		headerPanel = findViewById(R.id.testHeader);
		headerPanel.setVisibility(View.INVISIBLE);
		headerTitle = findViewById(R.id.titleText);
		
		findViewById(R.id.heartImage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Helpers.showAnimatedMessage(HeartTestActivity.this, R.id.instructionTest);
			}
		});
		
		// Opens the settings screen for the result override, passing the prefix and background
		// this screen uses.
		findViewById(R.id.button_prank_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(HeartTestActivity.this, PrankActivity.class);
				intent.putExtra("prankType", PRANK_TYPE);
				intent.putExtra("background", R.drawable.background_heart_test);
				startActivity(intent);				
			}
		});				
		// Runs last because it fills views found above; it restores the last result only when both
		// stored keys are present.
		restoreResult();
    }  
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	menu.setHeaderTitle(R.string.select_photo_source);
    	menu.add(0, FROM_CAMERA, 0, R.string.from_camera);
    	menu.add(0, FROM_GALLERY, 0, R.string.from_gallery);    	
    }
    
	/**
	 * Releases the snapshot camera if one is open, ignoring errors from a camera that is already
	 * gone, so it can be called more than once.
	 */
	private void disableCamera() {
    	if (cameraController != null){
    		try{
    			cameraController.releaseCamera();
    		} catch (Exception e){};
    		cameraController = null;
    	}
	}
	
    /**
     * Frees the snapshot camera and hides the preview and initial panel, then starts the chosen
     * source. From API 23 a missing permission is requested. When no rationale is due, an
     * explanation dialog comes first; its OK requests the permission and its Cancel shows the
     * panel again. Below API 23 the source starts directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	disableCamera();	    	
    	View preview = findViewById(R.id.heartPreviewImage);
    	preview.clearAnimation();
		preview.setVisibility(View.INVISIBLE);
    	findViewById(R.id.initPanel).setVisibility(View.INVISIBLE);
    	if (item.getItemId() == FROM_GALLERY){
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
    		    	initImageSelection();
    			} else {
    				if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)){
    					showMessageOKCancel(getString(R.string.image_access_request), 
    							new DialogInterface.OnClickListener() {
    								@Override
    								public void onClick(DialogInterface dialog, int which) {    									
    									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
    										requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_IMAGE_SELECTION);
    									}
    								}
    							},
    							new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												findViewById(R.id.initPanel).setVisibility(View.VISIBLE);
											}
										}); 
									}
								});
    					return super.onContextItemSelected(item);
    				}
    				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_IMAGE_SELECTION);		    			
    			}
    		} else {
    			initImageSelection();
    		}		    	    		    	    	    		
    	} else if (item.getItemId() == FROM_CAMERA){
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    			if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
    		    	initCamSnapshot();
    			} else {
    				if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)){
    					showMessageOKCancel(getString(R.string.camera_access_request), 
    							new DialogInterface.OnClickListener() {
    								@Override
    								public void onClick(DialogInterface dialog, int which) {    									
    									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
    										requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA_SNAPSHOT);
    									}
    								}
    							},
    							new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												findViewById(R.id.initPanel).setVisibility(View.VISIBLE);
											}
										}); 
									}
								});
    					return super.onContextItemSelected(item);
    				}
    				requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA_SNAPSHOT);		    			
    			}
    		} else {
    			initCamSnapshot();
    		}
    	}
    	return super.onContextItemSelected(item);
    }
    
    /**
     * Marks the gallery pause for onSaveInstanceState and opens a chooser for any image; the reply
     * arrives in onActivityResult under SELECT_PICTURE.
     */
    private void initImageSelection(){
    	isGallerySelectionPause = true;
	    Intent intent = new Intent();
	    intent.setType("image/*");
	    intent.setAction(Intent.ACTION_GET_CONTENT);
	    startActivityForResult(Intent.createChooser(intent,"Select Picture"), SELECT_PICTURE);	    	
    }
    
    /**
     * Continues the flow that asked for the permission. A grant resumes it; a denial shows the
     * initial panel or resets the prompt, with a toast for camera denials.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_PERMISSION_CAMERA_SNAPSHOT:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				initCamSnapshot();
			} else {
				runOnUiThread(new Runnable() {						
					@Override
					public void run() {
						findViewById(R.id.initPanel).setVisibility(View.VISIBLE);
						Toast.makeText(HeartTestActivity.this, R.string.camera_permission_fail, Toast.LENGTH_LONG).show();
					}
				});
			}
			break;
			case REQUEST_PERMISSION_CAMERA_HEART:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					initHeartBeatMeter(true);				
				} else {
					// Without the camera the pulse cannot be measured, so the prompt goes back to
					// photo selection and start stays disabled.
					startCountDownText.setText(R.string.select_his_hers_photo);
		        	startButton.setEnabled(false);
		        	Toast.makeText(HeartTestActivity.this, R.string.camera_permission_fail, Toast.LENGTH_LONG).show();
				}
				break;
			case REQUEST_PERMISSION_IMAGE_SELECTION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					initImageSelection();
				} else {
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							findViewById(R.id.initPanel).setVisibility(View.VISIBLE);
						}
					});
				}
				break; 
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
	
	/**
	 * Shows an OK/Cancel dialog. Dismissing it with Back runs the cancel listener as the negative
	 * button does, and a null cancel listener simply closes it.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener) {
		new AlertDialog.Builder(this)
	            .setMessage(message)
	            .setPositiveButton(android.R.string.ok, okListener)	            
	            .setNegativeButton(android.R.string.cancel, cancelListener)
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Back closes the dialog as its Cancel button does.
						if (cancelListener != null) {
							cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
					}
				})
	            .create()
	            .show();
	}
    
    /**
     * Shows the snapshot surface and opens the controller's camera; a tap takes one picture. The
     * isTakingPhoto flag blocks further taps until onPhotoTaken clears it.
     */
    private void initCamSnapshot(){
    	SurfaceView imageView = (SurfaceView) findViewById(R.id.heartPhotoPreview);    	
    	imageView.setVisibility(View.VISIBLE);
		cameraController = new CameraController(this, imageView, 1);
		cameraController.getCameraInstance();
		
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cameraController != null && isTakingPhoto.compareAndSet(false, true)){
					cameraController.takePicture(HeartTestActivity.this);
				}
			}
		});
    }
    
    /**
     * Ties the heart-rate camera to the surface lifetime. Creation opens the camera, a change
     * restarts the preview, and destruction detaches this callback and releases the camera.
     */
    SurfaceHolder.Callback createSurfaceCallback(){
		return new SurfaceHolder.Callback() {
	 public void surfaceDestroyed(SurfaceHolder holder) {
        	holder.removeCallback(this);
        	if (camera != null){
	            camera.stopPreview();
	            camera.setPreviewCallback(null);
            
				camera.release();
				camera = null;
        	}
			createCalled = false;    		
	     }
	 public void surfaceCreated(SurfaceHolder holder) {
                 initCamera(holder);
     }
	 
     public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
              if (camera != null){
                      camera.startPreview();
              }
     	}
		};
	}
    /**
     * Opens the camera at most once until cameraInited is cleared. It turns on the torch when the
     * device has a flash, since the red signal relies on light through the fingertip, and picks
     * the smallest preview size to keep per-frame work low. It then attaches the holder and
     * previewCallback; on failure the camera is released and left null.
     */
    private void initCamera(SurfaceHolder holder){
    	if (cameraInited)
    		return;
    	
    	released = false;
		cameraInited = true; 
		// Camera.open() returns null on a device without a back-facing camera, which leads to the
		// toast below.
		camera = Camera.open();
		if (camera == null){
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					Toast.makeText(HeartTestActivity.this, getString(R.string.missing_camera), Toast.LENGTH_LONG).show();
				}
			});			
			return;
		}	
		// Rotates the preview 90 degrees for a portrait screen.
		camera.setDisplayOrientation(90);
		Parameters parameters = camera.getParameters();
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
			parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
		}
		int [] fps = new int [2];
		parameters.getPreviewFpsRange(fps);
		Size size = parameters.getPreviewSize();
		Size smallestSize = getSmallestPreviewSize(size.width, size.height, parameters);
		parameters.setPreviewSize(smallestSize.width, smallestSize.height);
		try {
			camera.setParameters(parameters);
			// Restarts the measurement window when the parameters are applied, so time spent
			// opening the camera does not count.
			startTime = System.currentTimeMillis();
		  	camera.setPreviewDisplay(holder);
		  	camera.setPreviewCallback(previewCallback);		  	
		} catch (Exception e){
			camera.setPreviewCallback(null);
			camera.release();
			released = true;
			camera = null;
		}		
    }
    
	/**
	 * Returns the supported preview size with the smallest area that fits within the given width
	 * and height. Example: within 640x480, from 640x480, 320x240 and 176x144, it returns 176x144
	 * (area 25344). It returns null if none fits.
	 */
	private static Size getSmallestPreviewSize(int width, int height,
			Parameters parameters) {
		Size result = null;

		for (Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					if (newArea < resultArea)
						result = size;
				}
			}
		}
		return result;
	}
	
	private Thread runThread = null;
	/**
	 * True while the worker waits for the current photo's window; the preview callback clears it
	 * and notifies waitForNextObject.
	 */
	private static boolean waitForNext = true;
	private static Object waitForNextObject = new Object();
	private int startCounter=3;
	private Timer startTimer = null;
	private TPGButton startButton= null;
	private TPGButton continueAfterAdButton= null;
	/**
	 * Seconds shown on the countdown for the current photo; the worker decrements it once per wait
	 * slice and it is reset to PHOTO_TIMESPAN for each new window.
	 */
	private static int timeCounter = PHOTO_TIMESPAN;
	/**
	 * Set by the preview callback while idle or paused and cleared when a window completes; the
	 * worker reads it to decide between advancing and repeating the photo.
	 */
	private static boolean measurementFailed = false;
	private ImageSwitcher imageSwitcher = null;
	/**
	 * Guards initCamera against opening the camera twice; cleared when the camera is released in
	 * disableHeartMeasurement and endTest.
	 */
	private boolean cameraInited = false;
	
	private static Object waitObject=new Object();
	/**
	 * Set by the worker when a finger seems missing and by onSaveInstanceState; while it is set
	 * the preview callback discards frames and resets the window.
	 */
	private static boolean pause = false;
	/**
	 * Photo being measured; set on the UI thread by run() and given its averaged rate by the
	 * preview callback.
	 */
	private static PhotoSelection currentPhoto=null;
	
	/**
	 * Worker loop, one pass per photo. It posts the slide and countdown to the UI, then waits in 1
	 * s slices until the preview callback completes a window or a pause begins. A success moves to
	 * the next photo, a failure repeats it with a toast, and a pause shows the ads panel and
	 * blocks until resumed. After the last photo it shows an interstitial or calls endTest.
	 */
	@Override
	public void run() {
		started = true;
		// The abort term lets an aborted worker enter the loop body and return at the check below,
		// even when index has already passed the end.
		while (index < testPhotos.length || abort ) {
			if (abort){
				return;
			}
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {	
					try {
				        final Animation beat1 = AnimationUtils.loadAnimation(HeartTestActivity.this, R.anim.pulse);
				        heartImage.startAnimation(beat1);
				        Helpers.startBeat(HeartTestActivity.this, R.id.testBeatTop, R.id.testBeatTopNext, width);
				        
		                countDownText.setVisibility(View.VISIBLE);
		                countDownText.setText("10s");  
		                slideCounter.setVisibility(View.VISIBLE);
		                slideCounter.setText(String.valueOf(testPhotos.length - index) + " " + getString(R.string.to_go));
		                if (index  == testPhotos.length - 1){
		                       slideCounter.setText(R.string.last_one);
		                }
		                timeCounter = PHOTO_TIMESPAN;
		                
		        		// Chosen on the UI thread, so the callback's setAvgBeat applies to the
		        		// photo actually on screen.
		        		currentPhoto = testPhotos[index];          		
		        		 
		        		if(imageSwitcher!=null){
		        			
		        			final Animation slide_in_left = AnimationUtils.loadAnimation(HeartTestActivity.this, android.R.anim.slide_in_left);
		        			final Animation slide_out_right = AnimationUtils.loadAnimation(HeartTestActivity.this, android.R.anim.slide_out_right);  
		        			
		        			imageSwitcher.setInAnimation(slide_in_left);
		        	        imageSwitcher.setOutAnimation(slide_out_right);	
		        	         
		        			System.gc();        			
		        			// A resource id of -1 marks a photo from a file; it is decoded at a
		        			// bounded size and rotated by its stored orientation before display.
		        			if(currentPhoto.getPhotoResId()!=-1){
		        				imageSwitcher.setImageResource(currentPhoto.getPhotoResId());
		        			} else {        	
		        				BitmapFactory.Options optimalBitmapOptions = Helpers.getOptimalBitmapOptions(currentPhoto.getPhotoFilePath(), Helpers.MAX_IMAGE_SIZE);
								Bitmap photoBmp = BitmapFactory.decodeFile(currentPhoto.getPhotoFilePath(), optimalBitmapOptions);						
								float orientation = Helpers.readOrientation(currentPhoto.getPhotoFilePath());
								if (orientation != 0) {
									Matrix matrix = new Matrix();
									matrix.postRotate(orientation);
									photoBmp = Bitmap.createBitmap(photoBmp, 0, 0, photoBmp.getWidth(), photoBmp.getHeight(), matrix, true);
								}
								Log.i("RUN THREAD", "Setting drawable!");
		        				BitmapDrawable drawable = new BitmapDrawable(getResources(), photoBmp); 
		        				imageSwitcher.setImageDrawable(drawable);            		
		        				imageSwitcher.invalidate();
		        				imageSwitcher.invalidateDrawable(drawable);        				
							}      			 
		        		} 
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			});
				// wait for next round
				while (waitForNext && !abort){
					synchronized (waitForNextObject) {						
						try {
							// The one-second timeout keeps the countdown ticking and lets abort be
							// noticed; a notify from the preview callback ends the wait early.
							waitForNextObject.wait(1000);
						} catch (InterruptedException e) {
							if (abort){
								return;
							}
							e.printStackTrace();
						}
					}					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Decremented on every wait slice. Example: the first slice shows 9s,
							// and after a 10 s window the display reaches about 0s.
							countDownText.setText(String.valueOf(--timeCounter) + "s"); 
						}
					});	
					
					
					// At most two finger-missing pauses are allowed per screen, because resumeCnt
					// is only reset in onCreate. A pause needs two sampled frames in the current
					// window with high green or blue.
					if(pause==false){
						// pause when the finger seems to be missing from the camera
						pause = failGreenCnt>=2&&resumeCnt<2;
						if(pause) {
							resumeCnt++;
							runOnUiThread(new Runnable() { 					
								@Override
								public void run() {
									TextView tv = (TextView) findViewById(R.id.pauseAdsText);
									if(tv != null){
										tv.setText(R.string.pause_finger_missing);
									}										
								}
							});	
						}
					}
					if (pause){
						break;
					}
				}
				// Rearms the wait for the next window, whatever ended this one.
				waitForNext = true;		
				
				// Only a completed window without a pause advances to the next photo; otherwise
				// the same index is shown again on the next pass.
				if (!pause && !measurementFailed){
					index++;
					if (index < testPhotos.length) {
						currPhotoRestarted=false;	
					}
				}
				
				if (measurementFailed){
					measurementFailed = false;
					// A failure caused by a pause gets no toast, since the ads panel explains the
					// stop.
					if (!pause){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(HeartTestActivity.this, R.string.measurment_failed, Toast.LENGTH_LONG).show();
							}
						});						
					}
				}				
				
				// Stops the heart animation and shows the ads panel with a 5 s countdown before
				// the resume button is enabled.
				if(pause && abort == false){	
					currPhotoRestarted=false;
					runOnUiThread(new Runnable() { 					
						@Override
						public void run() {
		                  heartImage.clearAnimation();
		                  Helpers.stopBeat(HeartTestActivity.this, R.id.testBeatTop, R.id.testBeatTopNext);
		                  continueCountDownText.setText("5 s...");
		                  continueTimerCounter = 5;
		                  continueAfterAdButton.setEnabled(false);		                  
		                  continueTimer = new Timer();		                  
		                  continueTimer.schedule(new TimerTask() {							
								@Override
								public void run() {
									// Decrements once a second. Example: from 5 the ticks show 4,
									// 3, 2 and 1 s, and the fifth tick reaches 0, cancels the
									// timer and enables the resume button.
									if(--continueTimerCounter==0){
										continueTimer.cancel();
									}
									runOnUiThread(new Runnable() {										
										@Override
										public void run() {
											if (continueTimerCounter == 0){
												continueCountDownText.setText(R.string.click_to_resume);
												continueAfterAdButton.setEnabled(true);
											}else {
												continueCountDownText.setText(
														String.valueOf(continueTimerCounter) + " s...");
											}											
										}
									});	
								}
							}, 1000, 1000);
		                  try {
	                          View adsPanel = findViewById(R.id.adsPanel);
	                          if (adsPanel != null)
	                        	  adsPanel.setVisibility(View.VISIBLE);
	                      } catch (Exception e){
	                                                      
	                      }	                  		                  
						}
					});					
					// Waits without a timeout; only the resume button, the start button's restart,
					// or stopThread's interrupt wakes it.
					while(pause && abort == false){					
						synchronized(pauseWaitObject){							
							try {
								pauseWaitObject.wait();
							} catch (InterruptedException e) {
								if (abort){
									return;
								}
								e.printStackTrace();
							}
						}
					}
					// Clears the pause so the next pass does not break out of its wait at once.
					pause=false;				
				}
			} // end while
			// Tells the start button that no worker is running, so the next start spawns one
			// without stopping anything.
			started = false;
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					boolean doCalcAd = true;
					try{
	        			// Reads a remote setting, defaulting to true on any error. If the
	        			// interstitial is shown, endTest runs from its completion Runnable and the
	        			// ad is dropped; otherwise endTest runs now.
	        			doCalcAd = Boolean.parseBoolean(AppBrain.getSettings().get("doCalcAd", "true"));
	        		} catch (Exception e2){
	        		}
					if (doCalcAd &&  Helpers.maybeShowInterstitial(HeartTestActivity.this, interstitialAd, new Runnable() {
								@Override
								public void run() {
									endTest();
								}
							})){
						interstitialAd = null;
					} else {
						endTest();
					}
				}
			});					
		}
	/**
	 * Counts finger-missing pauses; run() allows a pause only while it is below 2.
	 */
	private static int resumeCnt=0;
	/**
	 * Monitor the worker blocks on during a pause; both resume paths notify it.
	 */
	private Object pauseWaitObject=new Object();
	private TPGButton pickPhotoButton;
	private CameraController cameraController;
	private static boolean advertShown = false;
	
	
	private TextView countDownText=null;
	private TextView slideCounter=null;
	private TextView startCountDownText=null;
	private TextView continueCountDownText=null;	
	/**
	 * Seconds left before the resume button is enabled during a pause.
	 */
	private int continueTimerCounter=5;
	private Timer continueTimer=null;
	
	@Override
	public void onPhotoTaken(File picture) {
		MediaPlayer.create(getApplicationContext(), R.raw.shutter_click).start();		
		String filePath = picture.getAbsolutePath();
		
		Bitmap resultBmp = BitmapFactory.decodeFile(filePath, Helpers.getOptimalBitmapOptions(filePath, Helpers.MAX_IMAGE_SIZE));
		if (cameraController != null && (cameraController.getOrientation() != 0 || cameraController.isFrontFacing())){
			Matrix matrix = new Matrix();
			matrix.postRotate(cameraController.getOrientation());
			if (cameraController.isFrontFacing()){
				// preScale applies the horizontal flip before the rotation, so the mirror happens
				// in the image's own axes.
				matrix.preScale(-1, 1);
			}
    		resultBmp = Bitmap.createBitmap(resultBmp, 0, 0, resultBmp.getWidth(), resultBmp.getHeight(), matrix, true);
		}
		setPreviewImage(filePath, resultBmp);		
		
		disableCamera();
		final SurfaceView imageView = (SurfaceView) findViewById(R.id.cameraSurfaceView);
		imageView.setVisibility(View.VISIBLE);
		// Allows the next tap on the snapshot preview to take a picture.
		isTakingPhoto.set(false);
	}
	
	private Button postButton;
	private Button cancelButton;
	private ImageView previewImage;
	private TextView previewText;	
	private View fbShareDialog;
	private Bitmap shotBmp;
        private ProgressBar progressBar;	
	private int animCounter = 0;
	private ImageView heartImage = null;
	private ImageButton calcButton = null;
	private int width = 0;
	private int height = 0;
	
	private PhotoSelection selectedProfile=null;
	private PhotoSelection ownProfile=null;
	private AtomicBoolean isTakingPhoto = new AtomicBoolean(false);
	private String selectedUserId;
	private PhotoSelection[] testPhotos = null;
	private SurfaceHolder surfaceHolder;
	private SurfaceHolder.Callback surfaceCallback;
	/**
	 * Position in testPhotos of the photo being measured; the worker advances it and saved state
	 * restores it.
	 */
	private int index = 0;
	private AdView bottomAd = null;
	private AdView bigAd = null;
	/**
	 * Path of the photo the user picked. It keys the stored score, is previewed with the result
	 * and is kept by storeResult.
	 */
	private String selectedPhotoPath = null;

	/**
	 * Remembers the path and flashes the picked photo as it fades out over 2 s while the header
	 * switches over. When the fade ends, the photo array is rebuilt around it and the start panel
	 * fades in. After another 500 ms the camera permission is checked and the heart-rate camera is
	 * started.
	 */
	private void setPreviewImage(final String filePath, final Bitmap resultBmp) {
		selectedPhotoPath = filePath; 
		
		final Animation animFadeOut = AnimationUtils.loadAnimation(this,
			    android.R.anim.fade_out);
		animFadeOut.setDuration(2000);
		
		final ImageView imageView = (ImageView) findViewById(R.id.heartPreviewImage);  		
		imageView.setImageBitmap(resultBmp);
		
		animFadeOut.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				imageView.clearAnimation();
				imageView.setVisibility(View.INVISIBLE);
				
              	Timer t = new Timer();
              	t.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread( new Runnable() {
							@Override
							public void run() {
								// The heart-rate camera needs the CAMERA permission from API 23;
								// the rationale dialog has no cancel action, and a denial is
								// handled in onRequestPermissionsResult.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){ // check for permissions
				    				if (checkSelfPermission(Manifest.permission.CAMERA) ==  PackageManager.PERMISSION_GRANTED) {
				    					initHeartBeatMeter(true);
				    				} else {
				    					if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
				    						showMessageOKCancel(getString(R.string.camera_access_request), 
				    								new DialogInterface.OnClickListener() {
				    									@Override
				    									public void onClick(DialogInterface dialog, int which) {
				    										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				    											requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA_HEART);
				    										}	    												    										
				    									}
				    								},
				    								null);
				    						return;
				    					}
				    					requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA_HEART);		    			
				    				}
				    			} else {
				    				initHeartBeatMeter(true);
				    			}
							}
						});
					}
				}, 500);
              	selectTestPhotos(filePath);                 	
              	enableStartButton();
			}
		});
		imageView.setAnimation(animFadeOut);
		imageView.startAnimation(animFadeOut);
		
		findViewById(R.id.heartPhotoPreview).setVisibility(View.INVISIBLE);
		
		Animation fadeOut = AnimationUtils.loadAnimation(this,
			    android.R.anim.fade_out);
		fadeOut.setDuration(2000);
		fadeOut.setFillAfter(true);
		headerTitle.setAnimation(fadeOut);    
        headerTitle.startAnimation(fadeOut);
        
        Animation fadeIn = AnimationUtils.loadAnimation(this,
			    android.R.anim.fade_in);
		fadeIn.setDuration(2000);
		fadeIn.setFillAfter(true);
		headerPanel.setAnimation(fadeIn); 
        headerPanel.startAnimation(fadeIn);
	}    

	/**
	 * Fades the initial panel back in, enables start and asks the user to cover the camera with a
	 * finger.
	 */
	private void enableStartButton() {
		final View initPanel = findViewById(R.id.initPanel);		    
		final Animation animFadeIn = AnimationUtils.loadAnimation(HeartTestActivity.this,
				android.R.anim.fade_in);
		animFadeIn.setDuration(2000);
		initPanel.setVisibility(View.VISIBLE);
		initPanel.setAnimation(animFadeIn);
		initPanel.startAnimation(animFadeIn);
		startButton.setEnabled(true);
        startCountDownText.setText(R.string.cover_camera_with_finger_and_click_to_start);
	}	
	
	/**
	 * Resolves a picked gallery image to a file path. When no file exists at that path, the
	 * content stream is copied into img under the app's files folder with a random name. A copy
	 * failure, or a missing path, shows a toast and brings back the initial panel, as a cancelled
	 * chooser does.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    String selectedImagePath = null;
		if (resultCode == RESULT_OK) {
	        if (requestCode == SELECT_PICTURE) {
	            final Uri selectedImageUri = data.getData();	            
	            selectedImagePath = getPath(selectedImageUri);
				if (!Helpers.fileExists(selectedImagePath)){
					try
		            {
		                InputStream is = getContentResolver().openInputStream(selectedImageUri);
		                File imgFile=new File(getFilesDir().getAbsolutePath()+"/img");
		                imgFile.mkdirs();		                
		                selectedImagePath=imgFile.getAbsolutePath()+"/"+UUID.randomUUID().toString()+".tmp";		                
		                OutputStream os = new FileOutputStream(selectedImagePath);
		                byte[] buffer = new byte[2048];
		                int length;		 
		                // Copies in 2048-byte chunks until read returns -1 at the end of the
		                // stream.
		                while ((length = is.read(buffer)) > 0)
		                {
		                    os.write(buffer, 0, length);
		                }
		                os.close();
		                is.close();
		            }	
		            catch (IOException e)
		            {
		            	selectedImagePath = null;
		            	e.printStackTrace();
		            }	
				} 		
				if (selectedImagePath != null) {
					// The picked image is decoded without orientation correction, unlike camera
					// snapshots.
					setPreviewImage(selectedImagePath, BitmapFactory.decodeFile(selectedImagePath, Helpers.getOptimalBitmapOptions(selectedImagePath, Helpers.MAX_IMAGE_SIZE)));
				} else {					
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							findViewById(R.id.initPanel).setVisibility(View.VISIBLE);
							Toast.makeText(HeartTestActivity.this, "Cannot load selected file,  please select another one", Toast.LENGTH_LONG).show();
						}
					});					
				}
	     }
	    }
		if (resultCode == RESULT_CANCELED && requestCode == SELECT_PICTURE){
			findViewById(R.id.initPanel).setVisibility(View.VISIBLE);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * helper to retrieve the path of an image URI
	 */
	public String getPath(Uri uri) {
	        // just some safety built in 
	        if( uri == null ) {
	            return null;
	        }
	        // try to retrieve the image from the media store first
	        String[] projection = { MediaStore.Images.Media.DATA };
	        // Reads the file path column for the URI; when the resolver returns a cursor, the
	        // first row's value is returned as is.
	        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
	        if( cursor != null ){
	            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	            cursor.moveToFirst();
	            String path = cursor.getString(column_index);
	            cursor.close();
	            return path;
	        }
	        // this is our fallback here
	        return uri.getPath();
	}
    
	@Override
	public void onBackPressed() {
		// Back first closes an open share preview; otherwise it returns finalValue to the caller,
		// saves the result, and finishes through an interstitial when one is enabled and shown.
		if(fbShareDialog.getVisibility()==View.VISIBLE){
			fbShareDialog.setVisibility(View.GONE);
		} else {
		
		Intent data = new Intent();
		data.putExtra(MainActivity.TEST_RESULT, finalValue);		
		setResult(RESULT_OK, data);
		storeResult();
		boolean showFinishAd = true;
		try {
			// A remote setting decides whether an ad may precede finishing; any error keeps the
			// default of showing it.
			showFinishAd = Boolean.parseBoolean(AppBrain.getSettings().get("finishAd", "true"));
		} catch (Exception e) {
		}
		if (showFinishAd) {
		if (!Helpers.maybeShowInterstitial(this, interstitialAd, new Runnable() {
			@Override
			public void run() {
				HeartTestActivity.this.finish();
			}
		})){
			super.onBackPressed();
		};
		} else {
			super.onBackPressed();
		}
		}
	};	
	
	private SharedPreferences prefs = null;
	
	/**
	 * Keeps the last result only when a photo file still exists and a score was set; otherwise it
	 * removes both keys, so restoreResult shows nothing.
	 */
	private void storeResult(){
		SharedPreferences.Editor edit = prefs.edit();
		if (selectedPhotoPath != null && new File(selectedPhotoPath).exists() && finalValue != -1){
			edit.putString("lastHeartTest_photo", selectedPhotoPath); 
			edit.putInt("lastHeartTest_result", finalValue);
		} else {
			edit.remove("lastHeartTest_photo");
			edit.remove("lastHeartTest_result");
		}
		edit.commit();
	}
	
	/**
	 * Brings back the finished-test screen from preferences. It needs both keys, a score other
	 * than -1 and a stored path, then fills the score, the verbal result and the photo preview and
	 * hides the initial panel and slide show.
	 */
	private void restoreResult(){
		if (prefs.contains("lastHeartTest_photo") && prefs.contains("lastHeartTest_result")){
			this.finalValue = prefs.getInt("lastHeartTest_result", -1);
			if (this.finalValue != -1){		
				this.selectedPhotoPath = prefs.getString("lastHeartTest_photo", null);
				if (this.selectedPhotoPath != null){					
					String resultString = getString(Helpers.getResultText(this.finalValue)).replace(" ", "\n");
					this.imageFaceBookShareFrame.setVisibility(View.VISIBLE);
					this.imageRestartFrame.setVisibility(View.VISIBLE);
					this.slideCounter.setVisibility(View.VISIBLE);
			 		this.slideCounter.setText(resultString);
			 		TextView resultText = (TextView) findViewById(R.id.resultCalcText);
			 		resultText.setVisibility(View.VISIBLE);
			 		resultText.setText(String.valueOf(this.finalValue));
			 		this.calcButton.setEnabled(true);
			 		this.calcButton.setClickable(false);
			 		findViewById(R.id.result_calc_icon).setVisibility(View.INVISIBLE);
			 		findViewById(R.id.initPanel).setVisibility(View.INVISIBLE);
			 		this.imageSwitcher.setVisibility(View.INVISIBLE);
			 		ImageView imageView = ((ImageView)findViewById(R.id.heartPreviewImage));
			 		imageView.setVisibility(View.VISIBLE);
			 		imageView.setImageBitmap(Helpers.loadImage(this.selectedPhotoPath));
				}
			}
		}
	}
	
	/**
	 * Static, so callers holding only preferences can forget the last result; it also removes the
	 * "heart" key.
	 */
	public static void clearResult(SharedPreferences prefs){
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("lastHeartTest_photo");
		edit.remove("lastHeartTest_result");
		edit.remove("heart");
		edit.commit();
	}
}
