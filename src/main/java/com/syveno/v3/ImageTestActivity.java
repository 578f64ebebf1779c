/*
 * Runs a two-photo test. The user fills a left and a right slot from the camera or the gallery,
 * and each picture goes through the face detector. A calculate button then plays a chain of
 * shrink, beam-sweep and counting animations before it shows a score and a status text. The score
 * comes from the two picture paths' hash codes when both are known, otherwise from a Gaussian
 * draw; either value is cached in default SharedPreferences, and a prank setting can override it.
 * The slot state lives in shared fields (active slot, paths, hashes, selected and face flags) that
 * the pick, camera, gallery, restore and restart paths all update. A finished result is saved on
 * back press, restored on the next start and returned to the caller; ads and a Facebook screenshot
 * share hang off the calculate, back and share buttons.
 */
package com.syveno.v3;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.syveno.v3.interfaces.IPhotoTakenListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Implements IPhotoTakenListener because the activity passes itself to
 * CameraController.takePicture, and the captured file comes back through onPhotoTaken.
 */
public class ImageTestActivity extends Activity implements IPhotoTakenListener {
	/**
	 * Item ids for the photo-source context menu; onContextItemSelected compares the chosen item
	 * against them.
	 */
	private static final int FROM_CAMERA = 0;
	private static final int FROM_GALLERY = 1;

	/**
	 * Request code for the gallery chooser, matched in onActivityResult.
	 */
	private static final int SELECT_PICTURE = 564;

	private AdView bottomAd;
	
	private AdView bigAd;

	/**
	 * Sits on the ads panel that doCalc opens when a face is missing. Tapping it hides the panel
	 * and runs the calculation with the face check skipped.
	 */
	private TPGButton continueAfterAdButton;
	
	private InterstitialAd interstitialAd;

	/**
	 * Built at the end of onCreate. doCalc and detectFace ask it isOperational, and detectFace
	 * runs it on every loaded picture.
	 */
	private FaceDetector detector;

	private Animation leftBeamAnim = null;
	private ImageView leftBeam = null;

	private ImageView leftImage = null;

	private TextView leftSelectLabel = null;

	/**
	 * Set by detectFace for the left slot. While the detector is operational, doCalc needs both
	 * face flags true, otherwise it stops at the ads panel.
	 */
	private boolean leftFaceDetected = false;
	
	private Animation rightBeamAnim = null;
	private ImageView rightBeam = null;

	private ImageView rightImage = null;

	private TextView rightSelectLabel = null;

	private boolean rightFaceDetected = false;

	private Button leftPickPhoto = null;
	private Button rightPickPhoto = null;

	private ImageButton calcButton = null;

	private SharedPreferences prefs = null;

	/**
	 * True once the left slot holds a picture. enableCalcButton needs both slot flags, and
	 * disableCamera leaves the prompt label hidden for a filled slot.
	 */
	private boolean isLeftSelected = false;

	private boolean isRightSelected = false;

	/**
	 * Each code ties a runtime permission prompt back to its action in onRequestPermissionsResult:
	 * camera for the left slot, camera for the right slot, or the gallery chooser.
	 */
	private static final int REQUEST_PERMISSION_CAMERA_SNAPSHOT_LEFT = 35173;
	private static final int REQUEST_PERMISSION_CAMERA_SNAPSHOT_RIGHT = 35174;
	private static final int REQUEST_PERMISSION_IMAGE_SELECTION = 35175;
	private View blinkText = null;

	private TextView resultStatus = null;

	private ImageButton imageFaceBookShare = null;

	private View imageFaceBookShareFrame = null;

	private ImageButton imageRestart = null;

	private View imageRestartFrame = null;

	private View fbShareDialog = null;

	private Button postButton = null;

	private Button cancelButton = null;

	private ImageView previewImage = null;

	private TextView previewText = null;

	private ProgressBar progressBar = null;

	/**
	 * Taken from the starting intent's extra. When true, a cached no-hash score is jittered
	 * slightly on each calculation instead of being repeated exactly.
	 */
	private boolean fromReminder = false;

	/**
	 * Screenshot captured when the share button is tapped; the post button shares this same
	 * bitmap.
	 */
	private Bitmap shotBmp = null;

	/**
	 * Score of the latest calculation, or -1 while none exists. Restart sets it back to -1, and
	 * storeResult persists only a value other than -1.
	 */
	private int finalValue = -1;

	/**
	 * Tick count for the counting animation. It is reset to 1 before each run and stepped once per
	 * 100 ms timer tick.
	 */
	private int animCounter = 0;

	/**
	 * The slot being filled, set by the pick buttons or by restored state. Other code compares it
	 * by identity with leftImage and rightImage to decide which side's fields to update.
	 */
	private ImageView activeImage = null;

	private TextView activeLabel = null;

	/**
	 * Key of the cached no-hash score, and also the prefix of the saved-result keys built from it.
	 */
	protected static final String IMAGE_PREF_KEY = "lastImageTest";

	public static String IMAGE_TEST_PHOTO_LEFT_PREF = IMAGE_PREF_KEY + "_left";
	public static String IMAGE_TEST_PHOTO_RIGHT_PREF = IMAGE_PREF_KEY + "_right";

	/**
	 * Passed to PrankActivity, and used as the prefix of the prank preference keys read when
	 * scoring.
	 */
	private static final String PRANK_TYPE = "imagePrank";

	/**
	 * At most one preview controller is held at a time. disableCamera releases it and sets this
	 * field back to null.
	 */
	private CameraController cameraController = null;
	private CallbackManager callbackManager;
	private ShareDialog shareDialog;

	/**
	 * Hash codes of the chosen picture paths. While either one is 0, scoring falls back to the
	 * cached random value.
	 */
	private int leftImageHash = 0;
	private int rightImageHash = 0;
	private String leftImagePath = null;
	private String rightImagePath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is set, so this call comes ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_test_layout);

		// Two banners: the bottom one runs for the whole screen, while the big one sits on the ads
		// panel that doCalc can open.
		bottomAd = Helpers.InitAds(this, R.id.ad_image_view);
		bigAd = Helpers.InitAds(this, R.id.big_ad_test_view);

		// Loaded up front so the calculate and back handlers can show it; onResume requests a new
		// one once this field is nulled.
		interstitialAd = Helpers.requestInterstitialAd(this);

		Typeface andersoniaBold = Typeface.createFromAsset(getAssets(), getString(R.string.title_font));

		continueAfterAdButton = (TPGButton) findViewById(R.id.continueAfterAdButton);
		continueAfterAdButton.setCustomTypeface(andersoniaBold);
		continueAfterAdButton.setText("OK");
		continueAfterAdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.adsPanel).setVisibility(View.GONE);
				doCalc(false);
			}
		});

		Helpers.setFont(this, new int[]
				{ R.id.titleText, R.id.imageStatus, R.id.left_pick_photo, R.id.left_select_photo, R.id.firstImageLabel,
						R.id.right_pick_photo, R.id.right_select_photo, R.id.secondImageLabel, R.id.resultCalcTextBlinking,
						R.id.resultCalcText }, getString(R.string.title_font));

		Helpers.fixFontSize(this, new int[]
				{ R.id.titleText });

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if ((getIntent() != null) && getIntent().hasExtra("fromReminder")) {
			fromReminder = getIntent().getBooleanExtra("fromReminder", false);
		}

		// The SDK is initialised before the callback manager and share dialog are created from it.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);

		// Only errors are acted on, with a toast; success and cancel are ignored.
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "You need to install Facebook App to post!",
								Toast.LENGTH_LONG).show();
					}
				});
			}
		});

		leftBeam = (ImageView) findViewById(R.id.left_image_beam);
		leftPickPhoto = (Button) findViewById(R.id.left_pick_photo);
		leftImage = (ImageView) findViewById(R.id.left_image);
		leftSelectLabel = (TextView) findViewById(R.id.left_select_photo);

		rightBeam = (ImageView) findViewById(R.id.right_image_beam);
		rightPickPhoto = (Button) findViewById(R.id.right_pick_photo);
		rightImage = (ImageView) findViewById(R.id.right_image);
		rightSelectLabel = (TextView) findViewById(R.id.right_select_photo);

		blinkText = findViewById(R.id.resultCalcTextBlinking);
		resultStatus = (TextView) findViewById(R.id.imageStatus);

		imageFaceBookShare = (ImageButton) findViewById(R.id.resultFaceBookShare);
		imageFaceBookShareFrame = findViewById(R.id.resultFaceBookShareFrame);
		imageFaceBookShareFrame.setVisibility(View.INVISIBLE);

		imageRestart = (ImageButton) findViewById(R.id.resultRestart);
		imageRestartFrame = findViewById(R.id.resultRestartFrame);
		imageRestartFrame.setVisibility(View.INVISIBLE);

		fbShareDialog = findViewById(R.id.facebook_share_dialog);
		fbShareDialog.setVisibility(View.GONE);

		calcButton = (ImageButton) findViewById(R.id.resultCalcResultButton);
		calcButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Defaults to showing the ad. A failure while reading the AppBrain setting keeps
				// true, and any value other than "true" (case ignored) turns the ad off.
				boolean showCalcAd = true;
				try {
					showCalcAd = Boolean.parseBoolean(AppBrain.getSettings().get("doCalcAd", "true"));
				} catch (Exception e) {

				}
				if (showCalcAd) {
					// A false return means no ad was shown, so the calculation runs at once. On
					// true, the Runnable passed in is left to start it, and the used ad is dropped
					// so onResume loads a fresh one.
					if (!Helpers.maybeShowInterstitial(ImageTestActivity.this, interstitialAd, new Runnable() {
						@Override
						public void run() {
							doCalc(detector.isOperational());
						}
					})) {
						doCalc(detector.isOperational());
					} else {
						interstitialAd = null;
					}
				} else {
					doCalc(detector.isOperational());
				}
			}
		});

		// Stays disabled until both slots have a picture; enableCalcButton is the only place that
		// turns it on.
		calcButton.setEnabled(false);

		leftPickPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Remembering the slot here lets the shared context-menu, camera and gallery
				// handlers know which side to fill.
				activeImage = leftImage;
				activeLabel = leftSelectLabel;
				openContextMenu(v);
			}
		});

		registerForContextMenu(leftPickPhoto);

		rightPickPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activeImage = rightImage;
				activeLabel = rightSelectLabel;
				openContextMenu(v);
			}
		});

		registerForContextMenu(rightPickPhoto);

		imageFaceBookShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds the caption from the publish text, the score with a percent sign, and the
				// result text that Helpers.getResultText picks for that score.
				previewText.setText(getString(R.string.photo_publish_text) + " "
						+ finalValue + "%\n" + getString(R.string.this_means) + ": " + getString(Helpers.getResultText(finalValue)));

				// Captures the whole content view at tap time, so the shared picture shows the
				// result screen as it currently looks.
				shotBmp = Helpers.screenShot(getWindow().getDecorView().findViewById(android.R.id.content));
				previewImage.setImageBitmap(shotBmp);

				fbShareDialog.setVisibility(View.VISIBLE);
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.calcProgressBar);
		progressBar.setVisibility(View.INVISIBLE);

		previewImage = (ImageView) findViewById(R.id.facebook_prevew_image);
		previewText = (TextView) findViewById(R.id.facebook_prevew_text);
		postButton = (Button) findViewById(R.id.facebook_share_post);

		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Caption is the preview text, a blank line, then the promo text.
				SharePhoto photo = new SharePhoto.Builder().setBitmap(shotBmp)
						.setCaption(previewText.getText().toString() + "\n\n" + getString(R.string.facebook_feed_promo_text))
						.build();
				SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();

				// When photo content can't be shown in a share dialog, a toast is shown instead;
				// in both cases the preview panel closes afterwards.
				if (ShareDialog.canShow(SharePhotoContent.class)) {
					ShareDialog.show(ImageTestActivity.this, content);
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "You need to install Facebook App to post!",
									Toast.LENGTH_LONG).show();
						}
					});
				}

				fbShareDialog.setVisibility(View.GONE);
			}
		});

		cancelButton = (Button) findViewById(R.id.facebook_share_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fbShareDialog.setVisibility(View.GONE);
			}
		});

		imageRestart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Undoes every result animation and visibility, empties both slots and re-enables
				// the pick buttons, bringing the screen back to its just-opened state.
				blinkText.clearAnimation();
				blinkText.setVisibility(View.INVISIBLE);

				imageFaceBookShareFrame.clearAnimation();
				imageFaceBookShareFrame.setVisibility(View.INVISIBLE);

				imageRestartFrame.clearAnimation();
				imageRestartFrame.setVisibility(View.INVISIBLE);

				resultStatus.clearAnimation();
				resultStatus.setVisibility(View.INVISIBLE);

				TextView resultCalcText = (TextView) findViewById(R.id.resultCalcText);
				resultCalcText.clearAnimation();
				resultCalcText.setVisibility(View.INVISIBLE);

				calcButton.clearAnimation();
				// Disabled until two new pictures are chosen, and made clickable again because
				// doCalc and restoreResult leave it unclickable.
				calcButton.setEnabled(false);
				calcButton.setClickable(true);

				View calcIcon = findViewById(R.id.result_calc_icon);
				calcIcon.clearAnimation();
				calcIcon.setVisibility(View.VISIBLE);

				resultStatus.clearAnimation();
				resultStatus.setVisibility(View.VISIBLE);
				resultStatus.setText(R.string.how_do_you_fit);

				leftPickPhoto.setEnabled(true);
				leftImage.setImageBitmap(null);
				leftSelectLabel.setVisibility(View.VISIBLE);

				rightPickPhoto.setEnabled(true);
				rightImage.setImageBitmap(null);
				rightSelectLabel.setVisibility(View.VISIBLE);
				
				leftImagePath = rightImagePath = null;
				isLeftSelected = isRightSelected = false;

				// Together with clearResult, this stops storeResult and restoreResult from
				// bringing the old result back.
				finalValue = -1;
				clearResult(prefs);
			}
		});

		ImageButton prankSettingsButton = (ImageButton) findViewById(R.id.button_prank_settings);
		prankSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens the prank settings screen, passing the prank type and this screen's
				// background.
				Intent intent = new Intent(ImageTestActivity.this, PrankActivity.class);
				intent.putExtra("prankType", PRANK_TYPE);
				intent.putExtra("background", R.drawable.background_image_test);
				startActivity(intent);
			}
		});

		// Built with tracking off and with all landmarks and classifications enabled; detectFace
		// reads only the count of faces and the first face's position and size.
		detector = new FaceDetector.Builder(getApplicationContext()).setTrackingEnabled(false)
				.setLandmarkType(FaceDetector.ALL_LANDMARKS).setClassificationType(FaceDetector.ALL_CLASSIFICATIONS).build();

		// Runs last because it relies on the views, prefs and detector set up above.
		restoreResult();
	}

	/**
	 * With faceDetectorOperational true, both face flags must be set, or the ads panel opens and
	 * nothing else happens; with false (detector unusable, or the panel's OK) the check is
	 * skipped. It then locks the pick buttons and starts three 3-second animations: the button and
	 * icon shrink and the status fades. The button's onAnimationEnd carries the chain into the
	 * beam sweeps and the scoring.
	 */
	protected void doCalc(boolean faceDetectorOperational) {
		if (faceDetectorOperational) {
			// The big ad is shown only when its view tag is Boolean true; the tag is only read
			// here.
			if (bigAd.getTag() instanceof Boolean && (Boolean) bigAd.getTag()) {
				bigAd.setVisibility(View.VISIBLE);
			} else {
				bigAd.setVisibility(View.GONE);
			}
			if (!leftFaceDetected || !rightFaceDetected) {
				findViewById(R.id.adsPanel).setVisibility(View.VISIBLE);
				return;
			}
		}
		
		// Picks stay disabled for the whole run so the slot fields cannot change mid-chain;
		// restart re-enables them.
		leftPickPhoto.setEnabled(false);
		rightPickPhoto.setEnabled(false);

		final TextView resultCalcText = (TextView) findViewById(R.id.resultCalcText);
		resultCalcText.clearAnimation();
		resultCalcText.setVisibility(View.INVISIBLE);

		resultStatus.clearAnimation();
		resultStatus.setVisibility(View.INVISIBLE);

		// Made unclickable so a tap during or after the run cannot start a second chain.
		calcButton.setClickable(false);

		ScaleAnimation calcAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		calcAnim.setFillAfter(true);
		calcAnim.setFillEnabled(true);
		calcAnim.setDuration(3000L);
		calcAnim.setRepeatCount(0);
		// Order of the chain: blinking text, left beam sweep, right beam sweep, then scoring and
		// the reveal.
		calcAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				Animation blinkAnimation = AnimationUtils.loadAnimation(ImageTestActivity.this, R.anim.anim_blink);
				blinkText.setAnimation(blinkAnimation);
				blinkText.startAnimation(blinkAnimation);

				leftBeam.setVisibility(View.VISIBLE);
				leftBeam.setImageResource(R.drawable.scan_beam);
				System.out.println("leftBeam - VISIBLE");
				// Each beam travels twice photo_beam_height (dp converted to pixels) in 2650 ms at
				// linear speed, once, and doesn't stay at the end position because fillAfter is
				// false.
				float height = Helpers.dipToPixels(ImageTestActivity.this,
						getResources().getInteger(R.integer.photo_beam_height));
				
				leftBeamAnim = new TranslateAnimation(0, 0f, 0, height * 2.0f);
				leftBeamAnim.setDuration(1325 * 2);
				leftBeamAnim.setInterpolator(new LinearInterpolator());
				leftBeamAnim.setFillAfter(false);
				leftBeamAnim.setRepeatCount(0);
				leftBeamAnim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation arg0) {
					}
					
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
					
					// The left sweep's end hides the left beam and starts an identical sweep on
					// the right.
					@Override
					public void onAnimationEnd(Animation arg0) {
						leftBeam.setVisibility(View.GONE);
						rightBeam.setVisibility(View.VISIBLE);
						float height = Helpers.dipToPixels(ImageTestActivity.this, getResources().getInteger(R.integer.photo_beam_height));

						rightBeamAnim = new TranslateAnimation(0, 0f, 0, height * 2.0f);
						rightBeamAnim.setDuration(1325 * 2);
						rightBeamAnim.setInterpolator(new LinearInterpolator());
						rightBeamAnim.setFillAfter(false);
						rightBeamAnim.setRepeatCount(0);
						rightBeamAnim.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation arg0) {
							}
							
							@Override
							public void onAnimationRepeat(Animation arg0) {
							}
							
							@Override
							public void onAnimationEnd(Animation arg0) {
								rightBeam.setVisibility(View.GONE);
								blinkText.clearAnimation();
								// Stays -1 until one of the two branches below fills it in.
								int result = -1;
								if ((rightImageHash != 0) && (leftImageHash != 0)) {
									// Score derived from the two image path hashes, cached per image pair
									String valKey = String.format(Locale.US, "%d-%d", Math.abs(rightImageHash), Math.abs(leftImageHash));
									result = prefs.getInt(valKey, -1);
									if (result == -1) {
										// The sum mod 1000 is 0..999, so xVal falls in 0..0.4995.
										// The pow base is below 1, so the term shrinks and the
										// score grows as xVal rises; at xVal 0 the term is 1 and
										// the score is 0, and any result is clamped to 0..100. The
										// key puts the right hash first, so swapping the sides
										// makes a new key, but the symmetric sum computes the same
										// score.
										double xVal = (Math.abs(rightImageHash + leftImageHash) % 1000) / 2000.0;
										result = (int)Math.max(0.0D, Math.min(100.0D, 118.0D * (1.0D - Math.pow(0.003397852285573806D, xVal))));
										SharedPreferences.Editor editor = prefs.edit();
										editor.putInt(valKey, result);
										editor.commit();
									}
								} else {
									// Without both hashes, a single cached score is reused until
									// clearPref (a new gallery pick) or the prank reset removes
									// it.
									result = prefs.getInt(IMAGE_PREF_KEY, -1);
									if (result == -1) {
										Random random = new Random();
										// Example: a Gaussian draw of 1.0 gives 85; nextInt(6)-2
										// then adds -2..3, so 0 gives 83, and the result is
										// clamped to 0..100.
										result = (int)(70.0D + random.nextGaussian() * 15.0D);
										result = Math.max(0, Math.min(100, result + (random.nextInt(6) - 2)));
										SharedPreferences.Editor editor = prefs.edit();
										editor.putInt(IMAGE_PREF_KEY, result);
										editor.commit();
									} else if (fromReminder) {
										// Moves the cached score by a Gaussian times 2.5,
										// truncated and clamped. This value isn't saved, so every
										// reminder start jitters around the same stored score.
										result = Math.max(0, Math.min(100, (int)(result + new Random().nextGaussian() * 2.5)));
									}
								}
								// The prank override replaces either score once. Resetting the
								// no-hash cache to -1 makes such a run after the prank draw a
								// fresh random score.
								if (prefs.getBoolean(PRANK_TYPE + ".res_1_enabled", false)) {
									result = prefs.getInt(PRANK_TYPE + ".res_1_value", result);
									PrankActivity.nextResult(ImageTestActivity.this, PRANK_TYPE);

									SharedPreferences.Editor editor = prefs.edit();
									editor.putInt(IMAGE_PREF_KEY, -1);
									editor.commit();
								}
								// Set before the timer starts, because each tick reads it.
								finalValue = result;
								

								// Grows the button and the number back to full size over 3 s,
								// undoing the earlier shrink.
								ScaleAnimation calcAnim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF,
										0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
								calcAnim.setFillAfter(true);
								calcAnim.setFillEnabled(true);
								calcAnim.setDuration(3000L);
								calcAnim.setRepeatCount(0);
								calcButton.setAnimation(calcAnim);
								calcButton.startAnimation(calcAnim);

								ScaleAnimation rtextAnim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF,
										0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
								rtextAnim.setFillAfter(true);
								rtextAnim.setFillEnabled(true);
								rtextAnim.setDuration(3000L);
								rtextAnim.setRepeatCount(0);
								resultCalcText.setAnimation(rtextAnim);
								resultCalcText.startAnimation(rtextAnim);

								// Example with finalValue 80: tick 1 shows 2, tick 15 shows 40 and
								// tick 30 shows 80, so about 3 seconds in all, starting 100 ms
								// after scheduling.
								animCounter = 1;

								final Timer resultTimer = new Timer();
								resultTimer.schedule(new TimerTask() {
									public void run() {
										// TimerTask runs on a timer thread, so the view updates
										// are posted to the UI thread.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// The post-increment uses the count before stepping
												// it. After the 30th tick animCounter is 31, the
												// timer is cancelled, and the last number shown
												// equals finalValue.
												int textPercent = Math.min(finalValue * animCounter++ / 30,
														finalValue);
												resultCalcText.setText(String.valueOf(textPercent));
												if (animCounter > 30) {
													resultTimer.cancel();

													// Fades the status text in over 2.5 s; the share and
													// restart fades start after a 2.5 s offset, so they
													// follow it.
													AlphaAnimation statusAnim = new AlphaAnimation(0.0f, 1.0f);
													statusAnim.setDuration(2500L);
													statusAnim.setInterpolator(new DecelerateInterpolator());
													statusAnim.setRepeatCount(0);
													statusAnim.setFillAfter(true);

													int msg = Helpers.getResultText(finalValue);

													resultStatus.setText(msg);
													resultStatus.setAnimation(statusAnim);
													resultStatus.startAnimation(statusAnim);

													AlphaAnimation rbtnAnim = new AlphaAnimation(0.0f, 1.0f);
													rbtnAnim.setDuration(2500L);
													rbtnAnim.setStartOffset(2500L);
													rbtnAnim.setInterpolator(new DecelerateInterpolator());
													rbtnAnim.setRepeatCount(0);
													rbtnAnim.setFillAfter(true);
													imageFaceBookShareFrame.setAnimation(rbtnAnim);
													imageFaceBookShare.startAnimation(rbtnAnim);

													imageRestartFrame.setAnimation(rbtnAnim);
													imageRestartFrame.startAnimation(rbtnAnim);
												}
											}
										});
									}
								}, 100L, 100L);
							}
						});
						
						rightBeam.startAnimation(rightBeamAnim);

					}
				});

				leftBeam.startAnimation(leftBeamAnim);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		calcButton.startAnimation(calcAnim);

		// The icon shrinks along with the button while the status text fades out, all over the
		// same 3 s.
		View calcIcon = findViewById(R.id.result_calc_icon);
		ScaleAnimation calcIconAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		calcIconAnim.setFillAfter(true);
		calcIconAnim.setFillEnabled(true);
		calcIconAnim.setDuration(3000L);
		calcIconAnim.setRepeatCount(0);

		calcIcon.setAnimation(calcIconAnim);
		calcIcon.startAnimation(calcIconAnim);

		AlphaAnimation statusAnim = new AlphaAnimation(1.0f, 0.0f);
		statusAnim.setDuration(3000L);
		statusAnim.setRepeatCount(0);
		statusAnim.setFillAfter(true);

		resultStatus.setAnimation(statusAnim);
		resultStatus.startAnimation(statusAnim);
	}

	/**
	 * Removes only the cached no-hash score, and only when it is present, so the next no-hash
	 * calculation draws a new random value.
	 */
	private void clearPref() {
		if (this.prefs.getInt(IMAGE_PREF_KEY, -1) != -1) {
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.remove(IMAGE_PREF_KEY);
			editor.commit();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the same two-item source menu for either pick button; the chosen item is handled
		// in onContextItemSelected.
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.select_photo_source);
		menu.add(0, FROM_CAMERA, 0, R.string.from_camera);
		menu.add(0, FROM_GALLERY, 0, R.string.from_gallery);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// On Android M and later, a granted read-storage permission opens the chooser at once. If
		// no rationale is suggested, an OK/Cancel dialog explains the need and its OK sends the
		// request; otherwise the request goes out directly. Older versions grant at install and
		// open the chooser.
		if (item.getItemId() == FROM_GALLERY) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int permissionCheck = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
				if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
					initImageSelection();
				} else if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					showMessageOKCancel(getString(R.string.image_access_request), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
								requestPermissions(new String[]
										{ Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_PERMISSION_IMAGE_SELECTION);
						}
					}, null);
				} else {
					requestPermissions(new String[]
							{ Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_PERMISSION_IMAGE_SELECTION);
				}
			} else {
				initImageSelection();
			}
		} else if (item.getItemId() == FROM_CAMERA) {
			// Any open preview is released first, so a new controller never opens while another
			// still holds the camera.
			disableCamera();

			// The camera path runs only when a slot is active; if activeImage matches neither
			// slot, nothing happens.
			if (activeImage == leftImage) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int permissionCheck = checkSelfPermission(Manifest.permission.CAMERA);
					if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
						initCamSnapshotLeft();
					} else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
						showMessageOKCancel(getString(R.string.camera_access_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
									requestPermissions(new String[]
											{ Manifest.permission.CAMERA }, REQUEST_PERMISSION_CAMERA_SNAPSHOT_LEFT);
							}
						}, null);
					} else {
						requestPermissions(new String[]
								{ Manifest.permission.CAMERA }, REQUEST_PERMISSION_CAMERA_SNAPSHOT_LEFT);
					}
				} else {
					initCamSnapshotLeft();
				}
			} else if (activeImage == rightImage) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int permissionCheck = checkSelfPermission(Manifest.permission.CAMERA);
					if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
						initCamSnapshotRight();
					} else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
						showMessageOKCancel(getString(R.string.camera_access_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
									requestPermissions(new String[]
											{ Manifest.permission.CAMERA }, REQUEST_PERMISSION_CAMERA_SNAPSHOT_RIGHT);
							}
						}, null);
					} else {
						requestPermissions(new String[]
								{ Manifest.permission.CAMERA }, REQUEST_PERMISSION_CAMERA_SNAPSHOT_RIGHT);
					}
				} else {
					initCamSnapshotRight();
				}
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Opens a chooser for any image type; the picked URI returns to onActivityResult under
	 * SELECT_PICTURE.
	 */
	private void initImageSelection() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
	}

	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		// OK runs okListener, and Cancel only dismisses the dialog.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, null).create().show();
	}

	private void initCamSnapshotLeft() {
		// Shows the left preview surface, hides its prompt and opens a controller on it. Tapping
		// the preview takes a picture, which comes back through onPhotoTaken.
		SurfaceView preview = (SurfaceView) findViewById(R.id.left_preview);
		preview.setVisibility(View.VISIBLE);
		findViewById(R.id.left_select_photo).setVisibility(View.INVISIBLE);

		this.cameraController = new CameraController(this, preview, 0);
		this.cameraController.getCameraInstance();

		preview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener outlives the controller: after disableCamera nulls the field, a tap
				// does nothing.
				if (cameraController != null) {
					cameraController.takePicture(ImageTestActivity.this);
				}
			}
		});
	}

	private void initCamSnapshotRight() {
		SurfaceView preview = (SurfaceView) findViewById(R.id.right_preview);
		preview.setVisibility(View.VISIBLE);
		findViewById(R.id.right_select_photo).setVisibility(View.INVISIBLE);

		this.cameraController = new CameraController(this, preview, 1);
		this.cameraController.getCameraInstance();

		preview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (cameraController != null) {
					cameraController.takePicture(ImageTestActivity.this);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		// Releases the camera and pauses the banner before the system pause.
		disableCamera();
		if (this.bottomAd != null) {
			this.bottomAd.pause();
		}
		super.onPause();
	}

	/**
	 * Does nothing when no controller is open. Otherwise it swallows release errors, clears the
	 * field in all cases, hides both previews, shows both images again, and restores the prompt
	 * for each slot still empty.
	 */
	private void disableCamera() {
		if (this.cameraController != null) {
			try {
				this.cameraController.releaseCamera();
			} catch (Exception e) {
			}
			this.cameraController = null;

			findViewById(R.id.left_preview).setVisibility(View.INVISIBLE);
			findViewById(R.id.right_preview).setVisibility(View.INVISIBLE);
			leftImage.setVisibility(View.VISIBLE);
			rightImage.setVisibility(View.VISIBLE);

			if (!isLeftSelected) {
				leftSelectLabel.setVisibility(View.VISIBLE);
			}
			if (!isRightSelected) {
				rightSelectLabel.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns a copy of the picture with the first detected face outlined and sets that side's
	 * face flag. If the detector is unusable, the bitmap is null or no face is found, the flag is
	 * cleared and the input is returned unchanged, possibly null.
	 */
	private Bitmap detectFace(Bitmap bmp, boolean isLeft) {
		if ((this.detector.isOperational()) && (bmp != null)) {
			// Drawing onto a same-size, same-config copy keeps the outline off the loaded bitmap,
			// which is returned untouched when no face is found.
			Bitmap tmpBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());

			float scale = getResources().getDisplayMetrics().density;

			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			// Red 3-pixel stroke with a white shadow, used for the face rectangle.
			p.setColor(Color.rgb(255, 61, 61));
			p.setTextSize((int) (14.0f * scale));
			p.setShadowLayer(1.0f, 0.0f, 1.0f, Color.WHITE);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(3.0f);

			Canvas c = new Canvas(tmpBmp);
			c.drawBitmap(bmp, 0.0F, 0.0F, p);

			Frame frame = new Frame.Builder().setBitmap(tmpBmp).build();
			SparseArray<Face> faces = this.detector.detect(frame);
			if (faces.size() > 0) {
				if (isLeft) {
					leftFaceDetected = true;
				} else {
					rightFaceDetected = true;
				}
				// Only the first face is outlined, even when several are found.
				Face face = faces.valueAt(0);
				c.drawRect(face.getPosition().x, face.getPosition().y, face.getPosition().x + face.getWidth(),
						face.getPosition().y + face.getHeight(), p);
				
				return tmpBmp;
			}
		}

		if (isLeft) {
			leftFaceDetected = false;
		} else {
			rightFaceDetected = false;
		}
		return bmp;
	}

	/**
	 * Handles only a successful gallery pick. The picture is resolved to a readable file, run
	 * through face detection into the active slot, and recorded as that slot's path and hash; then
	 * the cached no-hash score is cleared and the calculate button is checked.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ((resultCode == RESULT_OK) && (requestCode == SELECT_PICTURE)) {
			Uri uri = data.getData();
			String filePath = getPath(uri);

			// When no file exists at the resolved path, the content stream is copied into the
			// app's private files directory instead.
			if (!Helpers.fileExists(filePath)) {
				InputStream in = null;
				try {
					in = getContentResolver().openInputStream(uri);

					File tempDirectory = new File(this.getFilesDir().getAbsolutePath() + "/img");
					tempDirectory.mkdirs();
					// The copy gets a random UUID name, so picking the same picture twice this way
					// gives different paths, hashes and score keys.
					filePath = tempDirectory.getAbsolutePath() + "/" + UUID.randomUUID().toString() + ".tmp";
					OutputStream out = new FileOutputStream(filePath);

					byte buf[] = new byte[2048];
					int len;
					// Copies in 2 KB chunks until read returns no more bytes.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					out.close();
					in.close();
				} catch (IOException e) {
					// On a copy failure the path becomes null, and the slot is left unchanged.
					filePath = null;
					e.printStackTrace();
				}
			}

			if (filePath != null) {
				// Any active slot other than leftImage, including none, is treated as the right
				// side for face detection.
				Bitmap bmp = detectFace(Helpers.loadImage(filePath), activeImage == leftImage);
				if (activeImage != null) {
					activeImage.setImageBitmap(bmp);
				}

				if (activeImage == leftImage) {
					leftImageHash = filePath.hashCode();
					leftImagePath = filePath;
					isLeftSelected = true;
				} else if (activeImage == rightImage) {
					rightImageHash = filePath.hashCode();
					rightImagePath = filePath;
					isRightSelected = true;
				}

				if (activeLabel != null) {
					activeLabel.setVisibility(View.INVISIBLE);
				}

				// A new gallery pick drops the cached no-hash score, then enables calculation if
				// both slots are now filled.
				clearPref();
				enableCalcButton();
			}
		}
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_PERMISSION_CAMERA_SNAPSHOT_LEFT: {
			// Only one permission is requested per code, so only the first result is read. An
			// interrupted request gives no result and counts as refused.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				initCamSnapshotLeft();
			} else {
				Toast.makeText(this, R.string.camera_permission_fail, Toast.LENGTH_LONG).show();
			}
			return;
		}
		case REQUEST_PERMISSION_CAMERA_SNAPSHOT_RIGHT: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				initCamSnapshotRight();
			} else {
				Toast.makeText(this, R.string.camera_permission_fail, Toast.LENGTH_LONG).show();
			}
			return;
		}
		// A refused gallery request does nothing, unlike the camera cases, which show a toast.
		case REQUEST_PERMISSION_IMAGE_SELECTION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				initImageSelection();
			}
			return;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Reads the MediaStore DATA column for the URI. A null URI gives null, and a null cursor falls
	 * back to the URI's own path.
	 */
	public String getPath(Uri uri) {
		if (uri == null) {
			return null;
		}
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String path = cursor.getString(column_index);
			cursor.close();
			return path;
		}
		return uri.getPath();
	}

	public void onPhotoTaken(File photoFile) {
		// Plays the shutter sound and hides both previews before the captured file fills the slot.
		MediaPlayer.create(getApplicationContext(), R.raw.shutter_click).start();
		findViewById(R.id.left_preview).setVisibility(View.INVISIBLE);
		findViewById(R.id.right_preview).setVisibility(View.INVISIBLE);

		String path = photoFile.getAbsolutePath();

		// Same slot update as a gallery pick, but activeImage must be non-null here, and the
		// cached no-hash score is kept.
		Bitmap bmp = detectFace(Helpers.loadImage(path), activeImage == leftImage);
		this.activeImage.setImageBitmap(bmp);

		if (activeImage == leftImage) {
			leftImageHash = path.hashCode();
			leftImagePath = path;
			isLeftSelected = true;
		} else if (activeImage == rightImage) {
			rightImageHash = path.hashCode();
			rightImagePath = path;
			isRightSelected = true;
		}
		if (activeLabel != null) {
			activeLabel.setVisibility(View.INVISIBLE);
		}

		enableCalcButton();
	}

	/**
	 * Only ever enables the button; onCreate and restart are what disable it.
	 */
	private void enableCalcButton() {
		if (isLeftSelected && isRightSelected) {
			calcButton.setEnabled(true);
		}
	}

	public void onBackPressed() {
		// Back first closes an open share preview. Otherwise it returns finalValue (-1 if no
		// score) as the TEST_RESULT extra, saves the result, and leaves either through the
		// interstitial's Runnable, which calls finish, or through the default back handling.
		if (this.fbShareDialog.getVisibility() == View.VISIBLE) {
			fbShareDialog.setVisibility(View.GONE);
		} else {
			Intent intent = new Intent();
			intent.putExtra(MainActivity.TEST_RESULT, finalValue);
			setResult(RESULT_OK, intent);

			storeResult();

			boolean showFinishAd = true;
			try {
				showFinishAd = Boolean.parseBoolean(AppBrain.getSettings().get("finishAd", "true"));
			} catch (Exception e) {

			}
			if (showFinishAd) {
				if (!Helpers.maybeShowInterstitial(this, interstitialAd, new Runnable() {
					@Override
					public void run() {
						finish();
					}
				})) {
					super.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Persists both paths and the score only when all three exist; otherwise it removes the saved
	 * set, so a partial result is never stored.
	 */
	private void storeResult() {
		SharedPreferences.Editor editor = this.prefs.edit();

		if ((leftImagePath != null) && (rightImagePath != null) && (finalValue != -1)) {
			editor.putString(IMAGE_TEST_PHOTO_LEFT_PREF, leftImagePath);
			editor.putString(IMAGE_TEST_PHOTO_RIGHT_PREF, rightImagePath);
			editor.putInt(IMAGE_PREF_KEY + "_result", finalValue);
		} else {
			editor.remove(IMAGE_TEST_PHOTO_LEFT_PREF);
			editor.remove(IMAGE_TEST_PHOTO_RIGHT_PREF);
			editor.remove(IMAGE_PREF_KEY + "_result");
		}
		editor.commit();
	}
	
	/**
	 * Needs all three saved keys and returns early on a -1 score or a missing path. It rebuilds
	 * the finished screen without animations, putting line breaks in place of the spaces in the
	 * status text. The calculate button is enabled but unclickable, and both pick buttons are
	 * locked until restart.
	 */
	private void restoreResult() {
		if (this.prefs.contains(IMAGE_TEST_PHOTO_LEFT_PREF) && this.prefs.contains(IMAGE_TEST_PHOTO_RIGHT_PREF)
				&& this.prefs.contains(IMAGE_PREF_KEY + "_result")) {
			finalValue = this.prefs.getInt(IMAGE_PREF_KEY + "_result", -1);
			if (finalValue == -1) {
				return;
			}
			
			leftImagePath = this.prefs.getString(IMAGE_TEST_PHOTO_LEFT_PREF, null);
			if (leftImagePath == null) {
				return;
			}

			rightImagePath = this.prefs.getString(IMAGE_TEST_PHOTO_RIGHT_PREF, null);
			if (rightImagePath == null) {
				return;
			}
			
			String msg = getString(Helpers.getResultText(finalValue)).replace(" ", "\n");
			resultStatus.setText(msg);
			resultStatus.setVisibility(View.VISIBLE);
			
			imageFaceBookShareFrame.setVisibility(View.VISIBLE);
			imageRestartFrame.setVisibility(View.VISIBLE);
			final TextView resultCalcText = (TextView) findViewById(R.id.resultCalcText);
			resultCalcText.setVisibility(View.VISIBLE);
			resultCalcText.setText(String.valueOf(finalValue));
			
			calcButton.setEnabled(true);
			calcButton.setClickable(false);
			
			View calcIcon = findViewById(R.id.result_calc_icon);
			calcIcon.setVisibility(View.INVISIBLE);

			// Re-running face detection here restores both face flags and the outlines along with
			// the pictures.
			leftImage.setImageBitmap(detectFace(Helpers.loadImage(leftImagePath), true));
			rightImage.setImageBitmap(detectFace(Helpers.loadImage(rightImagePath), false));	
			
			leftPickPhoto.setEnabled(false);
			rightPickPhoto.setEnabled(false);
			leftSelectLabel.setVisibility(View.INVISIBLE);
			rightSelectLabel.setVisibility(View.INVISIBLE);
		}			
	}
	
	/**
	 * Removes the saved paths and score from the given prefs, plus the "image" key.
	 */
	public static void clearResult(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(IMAGE_TEST_PHOTO_LEFT_PREF);
		editor.remove(IMAGE_TEST_PHOTO_RIGHT_PREF);
		editor.remove(IMAGE_PREF_KEY + "_result");
		editor.remove("image");
		editor.commit();		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
        // The active slot is saved as a boolean: false for left, true for right. The key is left
        // out when no slot is active.
        if (activeImage != null) {
        	if (activeImage == leftImage) {
        		outState.putBoolean("activeImage", false);
        	} else if (activeImage == rightImage) {
        		outState.putBoolean("activeImage", true);
        	}
        }
        
        // Paths are saved even when null; restoring checks for null before loading.
        outState.putString("leftImagePath", leftImagePath);
        outState.putString("rightImagePath", rightImagePath);

        super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Brings back the active slot, paths, pictures and selected flags. The pictures are loaded
        // without face detection, so no outline is drawn and the face flags and hashes keep their
        // current values.
        if (savedInstanceState.containsKey("activeImage")) {
        	if (savedInstanceState.getBoolean("activeImage")) {
                activeImage = rightImage;
                activeLabel = rightSelectLabel;        		
        	} else {
                activeImage = leftImage;
                activeLabel = leftSelectLabel;        		
        	}
        }
        if (savedInstanceState.containsKey("leftImagePath")) {
            leftImagePath = savedInstanceState.getString("leftImagePath");
            if (leftImagePath != null) {
                leftImage.setImageBitmap(Helpers.loadImage(leftImagePath));
                leftSelectLabel.setVisibility(View.INVISIBLE);
                isLeftSelected = true;
            }
        }
        if (savedInstanceState.containsKey("rightImagePath")) {
            rightImagePath = savedInstanceState.getString("rightImagePath");
            if (rightImagePath != null) {
                rightImage.setImageBitmap(Helpers.loadImage(rightImagePath));
                rightSelectLabel.setVisibility(View.INVISIBLE);
                isRightSelected = true;
            }
        }
        
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	protected void onResume() {
		if (this.bottomAd != null) {
			this.bottomAd.resume();
		}
		// The calculate handler nulls the field after showing an ad, so a new one is requested on
		// return.
		if (this.interstitialAd == null) {
			this.interstitialAd = Helpers.requestInterstitialAd(this);
		}
		super.onResume();
	}

	protected void onDestroy() {
		// The banner is destroyed before the system teardown, and the content view's drawables are
		// unbound after it.
		if (this.bottomAd != null) {
			this.bottomAd.destroy();
		}
		
		super.onDestroy();
		Helpers.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content));
	}
}
