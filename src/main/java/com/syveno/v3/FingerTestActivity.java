/*
 * Runs a two-panel fingerprint scan screen that ends in a percentage score. Holding a panel down
 * for the full two-second animation marks that side as scanned with a randomly chosen print image,
 * and once both sides are scanned the calculate button becomes usable. onCreate wires the touch
 * handlers and the calculate, share, restart and prank-settings buttons, then calls restoreResult
 * to redraw a stored result. doCalc plays shrink animations, then reads or generates a score in
 * shared preferences (replaced by the prank value when that is enabled), counts it up and fades in
 * the status text and buttons. onBackPressed hands finalValue back to the caller and storeResult
 * persists it for the next launch.
 */
package com.syveno.v3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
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

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All state lives in instance fields shared by the anonymous listeners below; the left and right
 * panels each have a mirrored set of animation, image, completion, scanned and index fields.
 */
@SuppressWarnings("deprecation")
public class FingerTestActivity extends Activity {


	/**
	 * Preference key for the generated score; a missing key reads as -1, which makes doCalc
	 * generate a new value. clearPref removes it on every new press, and the prank branch writes
	 * -1 to force a new value next time.
	 */
	protected static final String FINGER_PREF_KEY = "lastFingerTest";

	/**
	 * The left and right indices point into this table and storeResult saves them as plain ints,
	 * so reordering or removing entries changes which images a stored result shows.
	 */
	private static int[] fp_resources = new int[]{ R.drawable.fp_01, R.drawable.fp_02, R.drawable.fp_03, R.drawable.fp_04,
		R.drawable.fp_05, R.drawable.fp_06, R.drawable.fp_07, R.drawable.fp_08, R.drawable.fp_09, R.drawable.fp_10,
		R.drawable.fp_11, R.drawable.fp_12, R.drawable.fp_13, R.drawable.fp_14, R.drawable.fp_15, R.drawable.fp_16,
		R.drawable.fp_17, R.drawable.fp_18, R.drawable.fp_19, R.drawable.fp_20, R.drawable.fp_21, R.drawable.fp_22,
		R.drawable.fp_23
	};

	/**
	 * Assigned near the end of onCreate, before restoreResult, which reads it immediately.
	 */
	private SharedPreferences prefs = null;

	private AdView bottomAd;
	private InterstitialAd interstitialAd;

	private Animation leftBckPanelAnim = null;
	private Animation leftBeamAnim = null;

	private ImageView leftBeam = null;
	private ImageView leftImage = null;
	/**
	 * Set true by the beam animation's end callback; it tells a lift before the scan finished
	 * (cancel) apart from a lift after it (mark scanned).
	 */
	private boolean leftAnimCompleted = false;
	/**
	 * True only after the finger is lifted once the beam has finished; both sides must be true to
	 * enable calculation.
	 */
	private boolean leftScanned = false;
	/**
	 * -1 means no image chosen yet; storeResult treats -1 as an incomplete result and clears the
	 * saved keys.
	 */
	private int leftFingerIndex = -1;

	private Animation rightBckPanelAnim = null;
	private Animation rightBeamAnim = null;

	private ImageView rightBeam = null;
	private ImageView rightImage = null;
	private boolean rightAnimCompleted = false;
	private boolean rightScanned = false;
	private int rightFingerIndex = -1;

	private ImageButton fingerCalcResultButton = null;
	private Animation blinkingAnim = null;

	private TextView resultStatus = null;
	private ImageButton calcButton = null;
	/**
	 * While true, both touch handlers swallow every event; doCalc and restoreResult set it, and
	 * only the restart button clears it.
	 */
	private boolean calcProcess = false;

	/**
	 * Read from the intent extra; when true and a stored score exists, doCalc shifts that score
	 * slightly before showing it.
	 */
	private boolean fromReminder = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView adds content, otherwise Android
		// throws at runtime.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.finger_test_layout);

		super.onCreate(savedInstanceState);

		this.bottomAd = Helpers.InitAds(this, R.id.ad_finger_view);
		this.interstitialAd = Helpers.requestInterstitialAd(this);

		Helpers.setFont(this, new int[] { R.id.titleText, R.id.fingerprintStatus, R.id.scanning_text,
			R.id.firstFingerLabel, R.id.secondFingerLabel, R.id.resultCalcTextBlinking, R.id.resultCalcText },
			getString(R.string.title_font));
		Helpers.fixFontSize(this, new int[] { R.id.titleText });

		// The extra is read only when present, so a plain launch keeps the default false.
		if (getIntent() != null && getIntent().hasExtra("fromReminder"))
			fromReminder = getIntent().getBooleanExtra("fromReminder", false);

		FacebookSdk.sdkInitialize(getApplicationContext());
		this.callbackManager = CallbackManager.Factory.create();
		this.shareDialog = new ShareDialog(this);

		// Success and cancel are ignored; an error only shows a toast on the UI thread.
		this.shareDialog.registerCallback(this.callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
			}

			@Override
			public void onCancel() {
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
		});

		final TextView title = (TextView) findViewById(R.id.fingerprintStatus);

		// One blink animation is shared by the "scanning" text of both panels, so the end of
		// either beam cancels it.
		this.blinkingAnim = AnimationUtils.loadAnimation(this, R.anim.anim_blink);

		this.fingerCalcResultButton = (ImageButton) findViewById(R.id.resultCalcResultButton);
		// Stays disabled until both sides report a finished scan.
		this.fingerCalcResultButton.setEnabled(false);

		this.leftBeam = (ImageView) findViewById(R.id.left_finger_beam);
		this.leftImage = (ImageView) findViewById(R.id.left_finger_image);
		this.leftFingerPanel = findViewById(R.id.left_overlay);

		// ACTION_DOWN starts a two-second scan, ACTION_UP before the beam ends cancels it, and
		// ACTION_UP after it ends marks the side scanned. Returning true consumes every event,
		// which keeps the later move and up events coming to this handler.
		this.leftFingerPanel.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, final MotionEvent event) {
				if(calcProcess)
					return true;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Draws until the index differs from the right side's, so both panels never
					// show the same print; while rightFingerIndex is -1 the first draw always
					// passes.
					do {
						leftFingerIndex = new Random().nextInt(fp_resources.length);
					}while(leftFingerIndex == rightFingerIndex);
					leftImage.setImageResource(fp_resources[leftFingerIndex]);
					// A new press disables calculation and drops the stored score, so the next
					// calculation produces a fresh value.
					fingerCalcResultButton.setEnabled(false);

					clearPref();

					// Scales only Y from 1 to 0 with the pivot at the bottom edge, so the panel
					// collapses downward over 2000 ms; fillAfter keeps it collapsed.
					leftBckPanelAnim = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 1.0f,
						ScaleAnimation.RELATIVE_TO_SELF, 1.0f);
					leftBckPanelAnim.setDuration(2000);
					leftBckPanelAnim.setFillAfter(true);
					leftBckPanelAnim.setFillBefore(true);
					leftBckPanelAnim.setRepeatMode(ScaleAnimation.RESTART);
					leftBckPanelAnim.setRepeatCount(0);
					leftBckPanelAnim.setInterpolator(new LinearInterpolator());

					View leftBckPnlLayout = findViewById(R.id.left_bck_panel);
					// Flags are reset before the animations start, so an earlier completed scan
					// can't count for this press.
					leftAnimCompleted = false;
					leftScanned = false;

					leftBckPnlLayout.setAnimation(leftBckPanelAnim);
					leftBckPnlLayout.startAnimation(leftBckPanelAnim);

					leftBeam.setVisibility(View.VISIBLE);
					leftBeam.setImageResource(R.drawable.scan_beam);
					System.out.println("leftBeam - VISIBLE");

					// The beam travels down twice the finger_beam_height resource, converted from
					// dp to pixels, over the same 2000 ms as the panel.
					float dp = Helpers.dipToPixels(FingerTestActivity.this, getResources().getInteger(R.integer.finger_beam_height));

					leftBeamAnim = new TranslateAnimation(0, 0, 0, dp * 2);

					leftBeamAnim.setDuration(2000);
					leftBeamAnim.setInterpolator(new LinearInterpolator());
					leftBeamAnim.setFillAfter(false);
					leftBeamAnim.setRepeatCount(0);

					leftBeam.startAnimation(leftBeamAnim);

					// The listener is attached after startAnimation, which still works because the
					// animation begins on the next drawn frame, when the start callback fires.
					leftBeamAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							View scanningText = findViewById(R.id.scanning_text);
							scanningText.setVisibility(View.VISIBLE);
							scanningText.startAnimation(blinkingAnim);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Only this callback sets leftAnimCompleted; it also hides the beam
							// and stops the shared scanning text.
							leftAnimCompleted = true;
							leftBeam.setVisibility(View.GONE);
							blinkingAnim.cancel();
							View scanningText = findViewById(R.id.scanning_text);
							scanningText.clearAnimation();
							scanningText.setVisibility(View.GONE);

						}
					});
				} else {
					// An early lift cancels both animations and hides the beam; leftScanned stays
					// false, so the calculate button stays disabled.
					if ((event.getAction() == MotionEvent.ACTION_UP) && !leftAnimCompleted) {
						if (leftBckPanelAnim != null)
							leftBckPanelAnim.cancel();

						if (leftBeamAnim != null)
							leftBeamAnim.cancel();

						leftBeam.setVisibility(View.GONE);
						leftBeam.setImageBitmap(null);
						System.out.println("leftBeam - GONE");

					} else {
						// A lift after the beam finished marks this side scanned and enables
						// calculation only if the right side is scanned too.
						if((event.getAction() == MotionEvent.ACTION_UP) && leftAnimCompleted){
							leftScanned = true;
							if(leftScanned && rightScanned){
								fingerCalcResultButton.setEnabled(true);
							}else{
								fingerCalcResultButton.setEnabled(false);
							}
						}else{
							// Any other action, such as a move or a cancel, only hides the beam;
							// the animations keep running and can still complete the scan.
							System.out.println("Other event");
							leftBeam.setVisibility(View.GONE);
							System.out.println("leftBeam - GONE");
						}
					}
				}
				return true;
			}
		});


		this.rightBeam = (ImageView) findViewById(R.id.right_finger_beam);
		this.rightImage = (ImageView) findViewById(R.id.right_finger_image);
		this.rightFingerPanel = findViewById(R.id.right_overlay);

		// Mirror of the left handler, using the right-side fields and checking leftScanned when
		// enabling calculation.
		this.rightFingerPanel.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, final MotionEvent event) {
				if(calcProcess)
					return true;

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Same distinct-image rule as the left side, checked against leftFingerIndex.
					do {
						rightFingerIndex = new Random().nextInt(fp_resources.length);
					}while(rightFingerIndex == leftFingerIndex);

					rightImage.setImageResource(fp_resources[rightFingerIndex]);
					fingerCalcResultButton.setEnabled(false);
					clearPref();
					rightBckPanelAnim = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 1.0f,
						ScaleAnimation.RELATIVE_TO_SELF, 1.0f);
					rightBckPanelAnim.setDuration(2000);
					rightBckPanelAnim.setFillAfter(true);
					rightBckPanelAnim.setFillBefore(true);
					rightBckPanelAnim.setRepeatMode(ScaleAnimation.RESTART);
					rightBckPanelAnim.setRepeatCount(0);
					rightBckPanelAnim.setInterpolator(new LinearInterpolator());

					View rightBckPnlLayout = findViewById(R.id.right_bck_panel);

					// Reset before the animations start, as on the left, so only this press can
					// complete the scan.
					rightAnimCompleted = false;
					rightScanned = false;

					rightBckPnlLayout.setAnimation(rightBckPanelAnim);
					rightBckPnlLayout.startAnimation(rightBckPanelAnim);

					rightBeam.setVisibility(View.VISIBLE);
					rightBeam.setImageResource(R.drawable.scan_beam);
					System.out.println("rightBeam - VISIBLE");

					float dp = Helpers.dipToPixels(FingerTestActivity.this,getResources().getInteger(R.integer.finger_beam_height));

					rightBeamAnim = new TranslateAnimation(0, 0, 0, dp * 2);

					rightBeamAnim.setDuration(2000);
					rightBeamAnim.setInterpolator(new LinearInterpolator());
					rightBeamAnim.setFillAfter(false);
					rightBeamAnim.setRepeatCount(0);

					rightBeam.startAnimation(rightBeamAnim);

					rightBeamAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							View scanningText = findViewById(R.id.scanning_text);
							scanningText.setVisibility(View.VISIBLE);
							scanningText.startAnimation(blinkingAnim);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							rightAnimCompleted = true;
							rightBeam.setVisibility(View.GONE);
							blinkingAnim.cancel();
							View scanningText = findViewById(R.id.scanning_text);
							scanningText.clearAnimation();
							scanningText.setVisibility(View.GONE);

						}
					});
				} else {
					// An early lift cancels the right animations; rightScanned stays false.
					if ((event.getAction() == MotionEvent.ACTION_UP) && !rightAnimCompleted) {
						if (rightBckPanelAnim != null)
							rightBckPanelAnim.cancel();

						if (rightBeamAnim != null)
							rightBeamAnim.cancel();

						rightBeam.setVisibility(View.GONE);
						rightBeam.setImageBitmap(null);
						System.out.println("rightBeam - GONE");

					} else {
						if((event.getAction() == MotionEvent.ACTION_UP) && rightAnimCompleted){
							rightScanned = true;
							if(leftScanned && rightScanned){
								fingerCalcResultButton.setEnabled(true);
							}else{
								fingerCalcResultButton.setEnabled(false);
							}
						}else{
							System.out.println("Other event");
							rightBeam.setVisibility(View.GONE);
							System.out.println("rightBeam - GONE");
						}

					}
				}
				return true;
			}
		});


		this.blinkText = findViewById(R.id.resultCalcTextBlinking);

		// The share and restart frames start hidden; restoreResult shows them at once, and doCalc
		// fades them in at the end of the count-up.
		this.imageFaceBookShare = (ImageButton) findViewById(R.id.resultFaceBookShare);
		this.imageFaceBookShareFrame = findViewById(R.id.resultFaceBookShareFrame);
		this.imageFaceBookShareFrame.setVisibility(View.INVISIBLE);

		this.imageRestart = (ImageButton) findViewById(R.id.resultRestart);
		this.imageRestartFrame = findViewById(R.id.resultRestartFrame);
		this.imageRestartFrame.setVisibility(View.INVISIBLE);

		this.resultStatus = (TextView) findViewById(R.id.fingerprintStatus);
		// Same view as fingerCalcResultButton, so enabling through either field affects the one
		// button.
		this.calcButton = (ImageButton) findViewById(R.id.resultCalcResultButton);

		// The remote setting doCalcAd defaults to true, and any lookup error keeps true;
		// Boolean.parseBoolean gives false for anything but "true" in any case. When
		// maybeShowInterstitial returns true, doCalc runs from the runnable and the ad is dropped
		// so onResume requests a new one; otherwise doCalc runs directly.
		this.calcButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(View v) {

				boolean doCalcAd = true;
				try {doCalcAd = Boolean.parseBoolean(AppBrain.getSettings().get("doCalcAd", "true"));}
				catch (Exception ex) { /* do nothing */ }

				if (doCalcAd) {
					if (Helpers.maybeShowInterstitial(FingerTestActivity.this, interstitialAd, new Runnable() {
						@Override public void run() {
							doCalc();
						}
					})) {
						interstitialAd = null;
					} else {
						doCalc();
					}
				} else {
					doCalc();
				}
			}
		});

		// Disabled until both scans finish or a stored result is restored.
		this.calcButton.setEnabled(false);

		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

		this.fbShareDialog = findViewById(R.id.facebook_share_dialog);
		fbShareDialog.setVisibility(View.GONE);

		// Builds the preview caption from finalValue and its result text, and screenshots the
		// content view into shotBmp, which the post button later shares.
		imageFaceBookShare.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				previewText.setText(getString(R.string.finger_publish_text) + " " + finalValue + "%\n" 
					+ getString(R.string.this_means) + ": " + getString(Helpers.getResultText(finalValue)));
				shotBmp = Helpers.screenShot(getWindow().getDecorView().findViewById(android.R.id.content));
				previewImage.setImageBitmap(shotBmp);
				fbShareDialog.setVisibility(View.VISIBLE);
			}
		});

		this.progressBar = (ProgressBar) findViewById(R.id.calcProgressBar);
		progressBar.setVisibility(View.INVISIBLE);

		this.previewImage = (ImageView) findViewById(R.id.facebook_prevew_image);
		this.previewText = (TextView) findViewById(R.id.facebook_prevew_text);

		this.postButton = (Button) findViewById(R.id.facebook_share_post);
		// Shares shotBmp with the preview text plus a promo line as the caption. A failing show or
		// an unavailable dialog produces a toast, and the overlay is hidden in every case.
		this.postButton.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("ConstantConditions")
			@Override
			public void onClick(View v) {

				SharePhoto photo = new SharePhoto.Builder()
					.setBitmap(shotBmp)
					.setCaption(previewText.getText().toString() + "\n\n" + getString(R.string.facebook_feed_promo_text))
					.build();

				SharePhotoContent content = new SharePhotoContent.Builder()
					.addPhoto(photo)
					.build();

				if (ShareDialog.canShow(SharePhotoContent.class)) {
					try {
						shareDialog.show(FingerTestActivity.this, content);
					}
					catch (Exception ex) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(FingerTestActivity.this, R.string.error_posting_story,
									Toast.LENGTH_LONG).show();
							}
						});
					}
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
		this.cancelButton = (Button) findViewById(R.id.facebook_share_cancel);
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				fbShareDialog.setVisibility(View.GONE);
			}
		});

		// Returns the screen to its start state: result views hidden, panels and icon shown,
		// scanned flags and calcProcess cleared, finalValue set to -1 and the saved result keys
		// removed. The finger indices keep their values, so the next draws still avoid the other
		// side's last image.
		this.imageRestart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				blinkText.clearAnimation();
				blinkText.setVisibility(View.INVISIBLE);

				imageFaceBookShareFrame.clearAnimation();
				imageFaceBookShareFrame.setVisibility(View.INVISIBLE);

				imageRestartFrame.clearAnimation();
				imageRestartFrame.setVisibility(View.INVISIBLE);

				resultStatus.clearAnimation();
				resultStatus.setVisibility(View.INVISIBLE);

				TextView resultCalcText =  (TextView) findViewById(R.id.resultCalcText);
				resultCalcText.clearAnimation();
				resultCalcText.setVisibility(View.INVISIBLE);

				calcButton.clearAnimation();
				// doCalc made the button unclickable; clickable is restored here, but the button
				// stays disabled until both sides are scanned again.
				calcButton.setEnabled(false);
				calcButton.setClickable(true);

				View resultCalcIcon = findViewById(R.id.result_calc_icon);
				resultCalcIcon.clearAnimation();
				resultCalcIcon.setVisibility(View.VISIBLE);

				resultStatus.clearAnimation();
				resultStatus.setVisibility(View.VISIBLE);
				resultStatus.setText(R.string.how_do_you_fit);

				leftScanned = rightScanned = false;

				leftImage.setImageBitmap(null);
				rightImage.setImageBitmap(null);

				leftFingerPanel.setClickable(true);
				rightFingerPanel.setClickable(true);

				calcProcess = false;

				View leftPanel = findViewById(R.id.left_bck_panel);
				leftPanel.clearAnimation();
				leftPanel.setVisibility(View.VISIBLE);

				View rightPanel = findViewById(R.id.right_bck_panel);
				rightPanel.clearAnimation();
				rightPanel.setVisibility(View.VISIBLE);

				finalValue = -1;

				clearResult(prefs);
			}
		});

		// Opens PrankActivity with this screen's prank key prefix and background.
		findViewById(R.id.button_prank_settings).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent intent = new Intent(FingerTestActivity.this, PrankActivity.class);
				intent.putExtra("prankType", PRANK_TYPE);
				intent.putExtra("background", R.drawable.background_finger_test);
				startActivity(intent);
			}
		});

		// Runs last because it needs every view field and prefs to be assigned.
		restoreResult();
	}

	/**
	 * Locks input through calcProcess and non-clickable panels and button, then shrinks the button
	 * and icon and fades the status over 3000 ms. When the button shrink ends, blinking text shows
	 * and after 1500 ms the score is computed, the button and result text grow back, and the
	 * number counts up.
	 */
	protected void doCalc() {

		final TextView resultText =  (TextView) findViewById(R.id.resultCalcText);
		resultText.clearAnimation();
		resultText.setVisibility(View.INVISIBLE);

		resultStatus.clearAnimation();
		resultStatus.setVisibility(View.INVISIBLE);

		leftFingerPanel.setClickable(false);
		rightFingerPanel.setClickable(false);

		calcButton.setClickable(false);

		calcProcess = true;

		final ScaleAnimation calcButtonAnim = new ScaleAnimation(1.0f, 0.0f,1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
		calcButtonAnim.setFillAfter(true);
		calcButtonAnim.setFillEnabled(true);
		calcButtonAnim.setDuration(3000);
		calcButtonAnim.setRepeatCount(0);
		calcButtonAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				final Animation blinkAnim = AnimationUtils.loadAnimation(FingerTestActivity.this, R.anim.anim_blink);

				// Timer callbacks run on a background thread, so the view work is posted with
				// runOnUiThread; cancelling inside the task ends the timer after its single run.
				final Timer resultTimer = new Timer();

				resultTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						resultTimer.cancel();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								int value = prefs.getInt(FINGER_PREF_KEY, -1);

								// New score: a Gaussian with mean 70 and spread 15, truncated,
								// plus nextInt(6)-2 (from -2 to +3), clamped to 0..100. For
								// example, a Gaussian of 1.2 gives 88, and a draw of 5 adds 3 for
								// 91. The value is committed, so calculating again without a new
								// press shows the same number.
								if (value == -1)
								{
									Random rand = new Random();
									value = (int)(rand.nextGaussian() * 15 + 70);
									value = Math.max(0, Math.min(100, value + rand.nextInt(6) - 2));
									SharedPreferences.Editor editor = prefs.edit();
									editor.putInt(FINGER_PREF_KEY, value);
									editor.commit();
								}
								else
								{
									// If the result has been calculated and this is a reminder, reapply some randomness
									if (fromReminder)
										value = Math.max(0, Math.min(100, (int) (value + new Random().nextGaussian() * 2.5)));
								}

								// Override result if this is a prank
								if (prefs.getBoolean(PRANK_TYPE + ".res_1_enabled", false)) {
									// The prank value replaces the score, defaulting to the
									// computed one, and -1 is written to the score key so the next
									// calculation generates a new value.
									value = prefs.getInt(PRANK_TYPE + ".res_1_value", value);
									PrankActivity.nextResult(FingerTestActivity.this, PRANK_TYPE);
									SharedPreferences.Editor editor = prefs.edit();
									editor.putInt(FINGER_PREF_KEY, -1);
									editor.commit();
								}

								((TextView) findViewById(R.id.resultCalcText)).setText(String.valueOf(finalValue = value));

								blinkText.clearAnimation();
								blinkText.setVisibility(View.INVISIBLE);

								final ScaleAnimation calcButtonAnim = new ScaleAnimation(0.0f, 1.0f,0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
								calcButtonAnim.setFillAfter(true);
								calcButtonAnim.setFillEnabled(true);
								calcButtonAnim.setDuration(3000);
								calcButtonAnim.setRepeatCount(0);

								calcButton.setAnimation(calcButtonAnim);
								calcButton.startAnimation(calcButtonAnim);

								final ScaleAnimation calcResultAnim = new ScaleAnimation(0.0f, 1.0f,0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
								calcResultAnim.setFillAfter(true);
								calcResultAnim.setFillEnabled(true);
								calcResultAnim.setDuration(3000);
								calcResultAnim.setRepeatCount(0);

								resultText.setAnimation(calcResultAnim);
								resultText.startAnimation(calcResultAnim);

								// Every 100 ms, step k shows finalValue*k/30 with integer
								// division, capped at finalValue. For 91 that gives 3 at k=1, 45
								// at k=15 and 91 at k=30. The counter then exceeds 30 and the
								// timer stops, about three seconds in.
								animCounter = 1;
								final Timer countUpTimer = new Timer();

								countUpTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {

												int dtResult = Math.min((finalValue * animCounter++) / 30, finalValue);

												resultText.setText(String.valueOf(dtResult));

												if (animCounter > 30) {

													countUpTimer.cancel();
													final AlphaAnimation fadeinAnim = new AlphaAnimation(0, 1);
													fadeinAnim.setDuration(2500);
													fadeinAnim.setInterpolator(new DecelerateInterpolator()); 
													fadeinAnim.setRepeatCount(0);
													fadeinAnim.setFillAfter(true);

													// The status text fades in at once, and the share
													// and restart controls fade in after a 2500 ms
													// offset.
													resultStatus.setText(Helpers.getResultText(finalValue));
													resultStatus.setAnimation(fadeinAnim);
													resultStatus.startAnimation(fadeinAnim);

													final AlphaAnimation buttonsFadeIn = new AlphaAnimation(0, 1);
													buttonsFadeIn.setDuration(2500);
													buttonsFadeIn.setStartOffset(2500);
													buttonsFadeIn.setInterpolator(new DecelerateInterpolator()); 
													buttonsFadeIn.setRepeatCount(0);
													buttonsFadeIn.setFillAfter(true);

													imageFaceBookShareFrame.setAnimation(buttonsFadeIn);
													imageFaceBookShare.startAnimation(buttonsFadeIn);

													imageRestartFrame.setAnimation(buttonsFadeIn);
													imageRestartFrame.startAnimation(buttonsFadeIn);
												}
											}
										});
									}
								}, 100,100);
							}
						});
					}
				}, 1500);

				// The blinking text covers the 1500 ms delay and is cleared when the score
				// appears.
				blinkText.setAnimation(blinkAnim);
				blinkText.startAnimation(blinkAnim);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		calcButton.setAnimation(calcButtonAnim);
		calcButton.startAnimation(calcButtonAnim);

		View resultCalcIcon = findViewById(R.id.result_calc_icon);

		// The result icon shrinks to its centre alongside the button.
		final ScaleAnimation anim = new ScaleAnimation(1.0f, 0.0f,1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setFillAfter(true);
		anim.setFillEnabled(true);
		anim.setDuration(3000);
		anim.setRepeatCount(0);

		resultCalcIcon.setAnimation(anim);
		resultCalcIcon.startAnimation(anim);

		// The old status text fades out over the same 3000 ms.
		final AlphaAnimation resultTextHideAnim = new AlphaAnimation(1, 0);
		resultTextHideAnim.setDuration(3000);
		resultTextHideAnim.setRepeatCount(0);
		resultTextHideAnim.setFillAfter(true);

		resultStatus.setAnimation(resultTextHideAnim);
		resultStatus.startAnimation(resultTextHideAnim);

	}


	/**
	 * Prefix for the prank keys ".res_1_enabled" and ".res_1_value" and the type passed to
	 * PrankActivity.
	 */
	private static final String PRANK_TYPE = "fingerPrank";

	private View blinkText = null;

	private ImageButton imageFaceBookShare = null;
	private View imageFaceBookShareFrame = null;

	private ImageButton imageRestart = null;
	private View imageRestartFrame = null;
	private CallbackManager callbackManager;
	private ShareDialog shareDialog;

	/**
	 * Set by the share button's click and read by the post button's click.
	 */
	private Bitmap shotBmp = null;

	private View fbShareDialog = null;
	private Button postButton = null;
	private Button cancelButton = null;
	private ImageView previewImage = null;
	private TextView previewText = null;
	private ProgressBar progressBar = null;

	/**
	 * -1 means no result; this value is returned to the caller and saved by storeResult.
	 */
	private int finalValue = -1;

	/**
	 * Step count for the count-up, reset to 1 before each run and changed only on the UI thread.
	 */
	private int animCounter = 0;
	private View leftFingerPanel = null;
	private View rightFingerPanel = null;

	/**
	 * Removes the stored score only when one exists, so a press with nothing stored writes
	 * nothing.
	 */
	private void clearPref(){
		int value = prefs.getInt(FINGER_PREF_KEY, -1);

		if(value != -1){
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(FINGER_PREF_KEY);
			editor.commit();
		}
	}

	/**
	 * The first back press closes an open share overlay. Otherwise the result intent carries
	 * finalValue (possibly -1), the result is saved, and the screen finishes, either after an
	 * interstitial when the finishAd setting allows one or at once.
	 */
	@Override
	public void onBackPressed() {
		if (fbShareDialog.getVisibility() == View.VISIBLE)
			fbShareDialog.setVisibility(View.GONE);
		else {
			Intent result = new Intent();
			result.putExtra(MainActivity.TEST_RESULT, finalValue);
			setResult(RESULT_OK, result);

			storeResult();

			boolean backAd = true;
			try {backAd = Boolean.parseBoolean(AppBrain.getSettings().get("finishAd", "true"));}
			catch (Exception ex) { /* do nothing */ }

			if (backAd) {
				if (Helpers.maybeShowInterstitial(this, interstitialAd, new Runnable() {
						@Override public void run() {
							finish();
						}
					})) {}
				else {
					super.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Saves all three keys only for a complete result; if any value is -1 all three are removed,
	 * so a restart followed by back leaves nothing to restore.
	 */
	private void storeResult()
	{
		SharedPreferences.Editor editor = prefs.edit();

		if (leftFingerIndex == -1 || rightFingerIndex == -1 || finalValue == -1) {
			editor.remove("lastFingerTest_left");
			editor.remove("lastFingerTest_right");
			editor.remove("lastFingerTest_result");
		}
		else {
			editor.putInt("lastFingerTest_left", leftFingerIndex);
			editor.putInt("lastFingerTest_right", rightFingerIndex);
			editor.putInt("lastFingerTest_result", finalValue);
		}
		editor.commit();
	}

	/**
	 * Needs all three keys and no -1 values. It then redraws the finished screen without animation
	 * and sets calcProcess so touches are ignored until restart. A stored index must still be
	 * inside fp_resources.
	 */
	private void restoreResult()
	{
		if (!prefs.contains("lastFingerTest_left") || !prefs.contains("lastFingerTest_right") || !prefs.contains("lastFingerTest_result"))
			return;

		finalValue = prefs.getInt("lastFingerTest_result", -1);
		if (finalValue == -1) return;

		leftFingerIndex = prefs.getInt("lastFingerTest_left", -1);
		if (leftFingerIndex == -1) return;

		rightFingerIndex = prefs.getInt("lastFingerTest_right", -1);
		if (rightFingerIndex == -1) return;

		leftImage.setImageResource(fp_resources[leftFingerIndex]);
		rightImage.setImageResource(fp_resources[rightFingerIndex]);

		leftFingerPanel.setClickable(false);
		rightFingerPanel.setClickable(false);

		View leftPanel = findViewById(R.id.left_bck_panel);
		leftPanel.setVisibility(View.INVISIBLE);

		View rightPanel = findViewById(R.id.right_bck_panel);
		rightPanel.setVisibility(View.INVISIBLE);

		calcProcess = true;

		String statusText = getString(Helpers.getResultText(finalValue));
		// Spaces in the result text become line breaks in this restored view, unlike the text set
		// at the end of doCalc.
		resultStatus.setText(statusText.replace(" ", "\n"));
		resultStatus.setVisibility(View.VISIBLE);

		imageFaceBookShareFrame.setVisibility(View.VISIBLE);
		imageRestartFrame.setVisibility(View.VISIBLE);

		TextView resultCalcText = (TextView) findViewById(R.id.resultCalcText);
		resultCalcText.setVisibility(View.VISIBLE);
		resultCalcText.setText(String.valueOf(finalValue));

		// The button is shown enabled but can't be clicked, so a restored result can't be
		// recalculated without a restart.
		calcButton.setEnabled(true);
		calcButton.setClickable(false);

		View resultCalcIcon = findViewById(R.id.result_calc_icon);
		resultCalcIcon.setVisibility(View.INVISIBLE);
	}

	/**
	 * Static so callers can pass any preferences; besides the three result keys it removes
	 * "finger", but it leaves the score key alone.
	 */
	public static void clearResult(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("lastFingerTest_left");
		editor.remove("lastFingerTest_right");
		editor.remove("lastFingerTest_result");
		editor.remove("finger");
		editor.commit();
	}

	@Override
	protected void onPause() {
		if (bottomAd != null)
			bottomAd.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (bottomAd != null)
			bottomAd.resume();
		// An interstitial that was shown was set to null, so a fresh one is requested when the
		// screen comes back.
		if (interstitialAd == null)
			interstitialAd = Helpers.requestInterstitialAd(this);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (bottomAd != null)
			bottomAd.destroy();
		super.onDestroy();

		// Runs after super.onDestroy, releasing drawables held by the content view tree.
		Helpers.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content));
	}
}
