/*
 * Main hub screen for a set of five tests. Each button on a spinning panel starts a child test
 * activity for a result. The returned score is stored in default SharedPreferences under the keys
 * image, date, name, finger and heart, where -1 or a missing key means "not taken". calcAverage
 * reads those keys back to fill the per-test labels, animate the averaged heart number and fade in
 * a status text. The same stored scores drive the share preview and the reset. Back presses walk
 * through the share overlay, then an exit overlay that schedules reminder alarms. onStart shows a
 * consent dialog until it is accepted.
 */
package com.syveno.v3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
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
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

	/**
	 * Extra key under which a child test returns its integer score; onActivityResult reads it with
	 * -1 as the default.
	 */
	public static final String TEST_RESULT = "test_result";

	// Id of the "About" menu item
	private static final int MENU_ABOUT_ITEM_ID = 0;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to pick
	 * the preference key and label that receive the score.
	 */
	public static final int IMAGE_TEST_REQUEST = 624;
	public static final int DATE_TEST_REQUEST = 625;
	public static final int NAME_TEST_REQUEST = 626;
	public static final int FINGER_TEST_REQUEST = 627;
	public static final int HEART_TEST_REQUEST = 628;

	/**
	 * Set from the "startAd" setting each time a test is started; when true and an interstitial
	 * exists, the ad is offered before the test opens.
	 */
	private static boolean testRun;

	/**
	 * Static, so it keeps its last value for the process across activity instances; forwarded as
	 * an extra to every test that is started.
	 */
	private static boolean fromReminder;

	private CallbackManager callbackManager;
	private ShareDialog shareDialog;
	private AdView adBanner;
	private InterstitialAd interstitialAd;

	private SharedPreferences prefs = null;
	private TextView heartResultText = null;
	private TextView resultStatus = null;
	private ImageButton imageFaceBookShare;
	private View imageFaceBookShareFrame;
	private ImageButton imageRestart;
	private View imageRestartFrame;

	// facebook share dialog
	private String myHashCode = null;
	/**
	 * Screenshot taken by the share button and reused by the post button as the shared photo.
	 */
	private Bitmap shotBmp = null;
	/**
	 * In-layout overlay used as the share preview; hidden at start, shown by the share button,
	 * hidden again by post, cancel or back.
	 */
	private View fbShareDialog = null;
	private Button postButton = null;
	private Button cancelButton = null;
	private ImageView previewImage = null;
	private TextView previewText = null;

	private ProgressBar progressBar = null;

	/**
	 * Integer average of the stored scores, -1 when none is stored; written only by calcAverage
	 * and read by the share text and the count-up animation.
	 */
	private int finalValue = -1;
	/**
	 * Step of the 30-step count-up of the heart number; shared by every timer calcAverage starts.
	 */
	private int animCounter = 0;
	/**
	 * Total degrees of the latest spin; the end listener keeps rotation % 360 as the panel's
	 * resting angle.
	 */
	private float rotation = 0;
	private float oldRotation = 0;

    /**
     * Delay used by the exit button and the second back press; it also tags the alarm intent and
     * skips cancelling the previous alarm in setupReminder.
     */
    private static final int LONG_TIME_REMINDER_DAYS = 30;
    /**
     * Null until initExitDialog runs at the end of onCreate; onBackPressed treats null as "no exit
     * dialog".
     */
    private View exitDialogView = null;

	/**
	 * Launches a test for a result, possibly behind an interstitial. The setting defaults to true
	 * and stays true if reading or parsing throws. runAction clears interstitialAd so onResume
	 * requests a fresh ad. If Helpers.maybeShowInterstitial returns false, the test starts right
	 * away; otherwise runAction is handed to that helper.
	 */
	private void startWithAd(final Class cls, final int requestCode) {
		testRun = true;
		try{
			testRun = Boolean.parseBoolean(AppBrain.getSettings().get("startAd", "true"));
		}catch (Exception e){}

		Runnable runAction = new Runnable() {
			public void run() {
				interstitialAd = null;
				Intent intent = new Intent(MainActivity.this, cls);
				intent.putExtra("fromReminder", fromReminder);
				startActivityForResult(intent, requestCode);
			}
		};

		if (testRun && interstitialAd != null) {
			if (!Helpers.maybeShowInterstitial(this, interstitialAd, runAction)) {
				runAction.run();
			}
		} else {
			runAction.run();
		}
}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		MobileAds.initialize(this, getString(R.string.admob_app_id));

		AppBrain.init(this);

		// Values are discarded here; startWithAd and onBackPressed read startAd and ExitDialog
		// again, with "true" as the default.
		AppBrain.getSettings().get("startAd");
		AppBrain.getSettings().get("finishAd");
		AppBrain.getSettings().get("doCalcAd");
		AppBrain.getSettings().get("prankAd");
        AppBrain.getSettings().get("ExitDialog");

		setContentView(R.layout.activity_main);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		adBanner = Helpers.InitAds(this, R.id.ad_main_view);
		interstitialAd = Helpers.requestInterstitialAd(this);

        // True for ldpi and mdpi screens; kept in a static Helpers field, so it applies beyond
        // this screen.
        Helpers.isLowDpi = getResources().getDisplayMetrics().densityDpi == android.util.DisplayMetrics.DENSITY_LOW ||
                getResources().getDisplayMetrics().densityDpi == android.util.DisplayMetrics.DENSITY_MEDIUM;

        // setup title font
        Helpers.setFont(this,
                new int[]{R.id.titleText, R.id.resultStatus, R.id.heartResultText,
                        R.id.finger_test_text, R.id.name_test_text, R.id.date_test_text, R.id.image_test_text, R.id.heart_test_text,
                        R.id.finger_test_text_result, R.id.name_test_text_result, R.id.date_test_text_result, R.id.image_test_text_result, R.id.heart_test_text_result,
                        R.id.exit_label, R.id.exit_text, R.id.exit_alt},
                getString(R.string.title_font));
        Helpers.fixFontSize(this, new int[]{R.id.titleText});

        // This runs after the shared setFont call, so with a title font whose path contains
        // "garuda" the result number gets this bold font instead.
        if (getString(R.string.title_font).toLowerCase().contains("garuda"))
            Helpers.setFont(this, new int[] {R.id.heartResultText}, "fonts/CaviarDreams_Bold.ttf");

		heartResultText = (TextView)findViewById(R.id.heartResultText);
		resultStatus = (TextView)findViewById(R.id.resultStatus);

		FacebookSdk.sdkInitialize(getApplicationContext());

		callbackManager = CallbackManager.Factory.create();

		shareDialog = new ShareDialog(this);

        shareDialog.registerCallback(
                callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
						// The error callback posts the toast to the UI thread rather than showing
						// it directly.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "You need to install Facebook App to post!", Toast.LENGTH_LONG).show();
							}
						});
                    }
                });

        // setup buttons
        ImageButton fingerTestButton = (ImageButton) findViewById(R.id.finger_test_button);
        fingerTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startWithAd(FingerTestActivity.class, FINGER_TEST_REQUEST);
            }
        });

        ImageButton nameTestButton = (ImageButton) findViewById(R.id.name_test_button);
        nameTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startWithAd(NameTestActivity.class, NAME_TEST_REQUEST);
            }
        });

        ImageButton heartTestButton = (ImageButton) findViewById(R.id.heart_test_button);
        heartTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startWithAd(HeartTestActivity.class, HEART_TEST_REQUEST);
            }
        });

        ImageButton dateTestButton = (ImageButton) findViewById(R.id.date_test_button);
        dateTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startWithAd(DateTestActivity.class, DATE_TEST_REQUEST);
            }
        });

        ImageButton imageTestButton = (ImageButton) findViewById(R.id.image_test_button);
        imageTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWithAd(ImageTestActivity.class, IMAGE_TEST_REQUEST);
            }
        });

		// View scale and rotation setters do not exist before Honeycomb, so on older devices each
		// button is shrunk to 0.75 and its container is turned by one fifth of a circle: 0, 72,
		// 144, 216 and 288 degrees.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Helpers.fixScaleXY(this, R.id.heart_test_button, 0.75f, 0.75f);
			Helpers.fixRotate(this, R.id.main_heart_container, 0f);

			Helpers.fixScaleXY(this, R.id.finger_test_button, 0.75f, 0.75f);
			Helpers.fixRotate(this, R.id.main_finger_container, 72f);

			Helpers.fixScaleXY(this, R.id.name_test_button, 0.75f, 0.75f);
			Helpers.fixRotate(this, R.id.main_name_container, 144f);

			Helpers.fixScaleXY(this, R.id.date_test_button, 0.75f, 0.75f);
			Helpers.fixRotate(this, R.id.main_date_container, 216f);

			Helpers.fixScaleXY(this, R.id.image_test_button, 0.75f, 0.75f);
			Helpers.fixRotate(this, R.id.main_image_container, 288f);
		}

        // rotate once panel
        animPanel();

        // Tapping the result number spins the panel again.
        findViewById(R.id.heartResultText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animPanel();
            }
        });

		// After 2.5 s the stored scores are shown through calcAverage. TimerTask runs on the
		// timer's own thread, so the view updates are posted to the UI thread.
		Timer myTimer = new Timer();
		myTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// calc average after some time
				runOnUiThread(new Runnable() {
					public void run() {
						calcAverage();
					}
				});
			}
		}, 2500);

		imageFaceBookShare = (ImageButton)findViewById(R.id.resultFaceBookShare);
		// Sharing needs at least one stored score; onResume repeats this check after each return.
		imageFaceBookShare.setEnabled(calcTestCnt() > 0);
		imageFaceBookShareFrame = findViewById(R.id.resultFaceBookShareFrame);

		imageRestart = (ImageButton)findViewById(R.id.resultRestart);
		imageRestartFrame = findViewById(R.id.resultRestartFrame);

		fbShareDialog = findViewById(R.id.facebook_share_dialog);
		fbShareDialog.setVisibility(View.GONE);

		imageFaceBookShare.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("StringFormatInvalid")
			@Override
			public void onClick(View v) {
				int calcTestCnt = calcTestCnt();
				// The share text is built from the stored count and the average, worked out here
				// when the start's timer has not done it yet; 3 tests at 81% give the plural form
				// and "81%".
				if (finalValue == -1)
					calcAverage();
				previewText.setText(String.format(getString(R.string.total_publish_text),
						String.valueOf(calcTestCnt),
						(calcTestCnt > 1 ? getString(R.string.plural) : ""))
						+ " " + finalValue + "%\n"
						+ getString(R.string.this_means) + ": "
						+ getString(Helpers.getResultText(finalValue)));

				// Taken while the overlay is still hidden, so the preview shows the main screen
				// rather than the dialog.
				shotBmp = Helpers.screenShot(getWindow().getDecorView().findViewById(android.R.id.content));
				previewImage.setImageBitmap(shotBmp);
				fbShareDialog.setVisibility(View.VISIBLE);
			}
		});

		// Reset after confirmation: the five score keys are removed, then each test's clearResult
		// is called with the same preferences, and finally the labels return to "?".
		imageRestart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    new AlertDialog.Builder(MainActivity.this)
			        .setTitle(R.string.reset_all_tests)
			        .setMessage(R.string.are_you_sure_reset)
			        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			            @Override
			            public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor edit = prefs.edit();
							edit.remove("image");
							edit.remove("date");
							edit.remove("name");
							edit.remove("finger");
							edit.remove("heart");
							// commit writes synchronously, so the removals are stored before the
							// clearResult calls.
							edit.commit();

                            DateTestActivity.clearResult(prefs);
                            FingerTestActivity.clearResult(prefs);
                            HeartTestActivity.clearResult(prefs);
                            ImageTestActivity.clearResult(prefs);
                            NameTestActivity.clearResult(prefs);

							// Resets the share button, the labels, the number and the status text.
							// showPhotos then hides the photo frames if the image test photo keys
							// are gone.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									imageFaceBookShare.setEnabled(false);
									setTestResultText(R.id.date_test_text_result, -1);
									setTestResultText(R.id.finger_test_text_result, -1);
									setTestResultText(R.id.heart_test_text_result, -1);
									setTestResultText(R.id.image_test_text_result, -1);
									setTestResultText(R.id.name_test_text_result, -1);

									heartResultText.setText("?");
									resultStatus.setText(R.string.how_do_you_fit);
									showPhotos();
								}
							});

			                dialog.dismiss();
			            }

			        })
			        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();
			            }
			        })
			        .setIcon(android.R.drawable.ic_dialog_alert)
			       .show();
			}
		});

		progressBar = (ProgressBar)findViewById(R.id.calcProgressBar);
		progressBar.setVisibility(View.INVISIBLE);

		// FB share dialog components
		previewImage = (ImageView)findViewById(R.id.facebook_prevew_image);
		previewText = (TextView)findViewById(R.id.facebook_prevew_text);
		postButton = (Button)findViewById(R.id.facebook_share_post);
		// Builds a one-photo share from shotBmp, captioned with the preview text plus the promo
		// string. canShow checks that the share dialog can present photo content; if not, a toast
		// is shown instead. The overlay is hidden in both cases.
		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharePhoto photo = new SharePhoto.Builder()
						.setBitmap(shotBmp)
						.setCaption(previewText.getText().toString() + "\n\n" + getString(R.string.facebook_feed_promo_text))
						.build();

				// Create share content with photos
				SharePhotoContent content = new SharePhotoContent.Builder()
						.addPhoto(photo)
						.build();
				if(ShareDialog.canShow(SharePhotoContent.class)) {
					ShareDialog.show(MainActivity.this, content);
				}else {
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
		cancelButton = (Button)findViewById(R.id.facebook_share_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fbShareDialog.setVisibility(View.GONE);
			}
		});

		// Shows any photos already stored by the image test.
		showPhotos();

        initExitDialog();

		// fromReminder is only overwritten when the extra is present, so a launch without it keeps
		// the earlier static value.
		if(getIntent()!=null && getIntent().hasExtra("fromReminder")){
			fromReminder = getIntent().getBooleanExtra("fromReminder", false);
		}
	}

	/**
	 * Counts the stored scores, treating -1 as missing. Example: image 80 and heart 60 with the
	 * rest absent gives 2.
	 */
	private int calcTestCnt(){

		int imgTest = prefs.getInt("image", -1);
		int dateTest = prefs.getInt("date", -1);
		int nameTest = prefs.getInt("name",  -1);
		int fingerTest = prefs.getInt("finger", -1);
		int heartTest = prefs.getInt("heart", -1);

		int[] resValues = { imgTest, dateTest, nameTest, fingerTest, heartTest };
		int cnt = 0;
		for (int result : resValues)
			if (result != -1) cnt++;

		return cnt;
	}

	/**
	 * Spins the panel by 360.5 + 72 * rndStart degrees, with rndStart in 1..5. For rndStart 2 that
	 * is 504.5 degrees over rotation * 5 = 2522 ms. The extra full turn plus whole fifths leaves a
	 * button in one of the five slots, 0.5 degrees off. The panel is reset to angle 0 first, so
	 * every spin starts from upright. fillAfter only keeps the drawing, so the end listener copies
	 * 504.5 % 360 = 144.5 into the real rotation before clearing the animation.
	 */
	private void animPanel() {

        Random randomGenerator = new Random();
        int rndStart = randomGenerator.nextInt(5) + 1;
        rotation = 360 + 0.5f + (rndStart * 72);

		// rotate once
		RotateAnimation rotate = new RotateAnimation(0, rotation,
			RotateAnimation.RELATIVE_TO_SELF, 0.5f,
			RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotate.setFillAfter(true);
		rotate.setDuration((long)(rotation*5));

		rotate.setInterpolator(new DecelerateInterpolator());
		final View panel = findViewById(R.id.testPanel);
		panel.clearAnimation();
		panel.setRotation(0);
		rotate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				panel.setRotation(rotation%360);
				panel.clearAnimation();

				Integer[] testTexts = new Integer[]{
						R.id.finger_test_text,
						R.id.name_test_text,
						R.id.date_test_text,
						R.id.image_test_text,
						R.id.heart_test_text
				};
				// Shows the five test labels and clears their animations once the spin ends.
				for (Integer text : testTexts) {
					findViewById(text).setVisibility(View.VISIBLE);
					findViewById(text).clearAnimation();
				}
			}
		});

		panel.setAnimation(rotate);
        panel.startAnimation(rotate);
	}

	@Override
	protected void onResume() {
		// Refreshes the share button after returning from a test or a reset.
		imageFaceBookShare.setEnabled(calcTestCnt() > 0);

		if (adBanner != null) adBanner.resume();

		// startWithAd nulls interstitialAd once it is used, so a new one is requested here.
		if(interstitialAd == null)
			interstitialAd = Helpers.requestInterstitialAd(this);

		super.onResume();
	}

	@Override
	protected void onPause() {
		if (adBanner != null) adBanner.pause();

		super.onPause();
	}

    @Override
    protected void onDestroy() {
        if (adBanner != null) adBanner.destroy();
        super.onDestroy();
    }

	/*
	 * Receive the result of a child test activity, store it and calculate the average.
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null data intent, for example from backing out of a test, stores nothing; resultCode
		// is not checked. A test returning 75 for the image request stores "image" = 75 with
		// commit. A result without the extra stores -1, which every counter treats as missing.
		// calcAverage then rereads all five keys and sets the labels again.
		boolean calcAverage = false;
		switch (requestCode) {
		case IMAGE_TEST_REQUEST:
			if (data != null) {
				//the user did give a valid result
				setTestResultText(R.id.image_test_text_result, data.getIntExtra(TEST_RESULT, -1));
				calcAverage = true;
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("image", data.getIntExtra(TEST_RESULT, -1));
				edit.commit();

			}
			break;
		case DATE_TEST_REQUEST:
			if (data != null) {
				//the user did give a valid result
				setTestResultText(R.id.date_test_text_result, data.getIntExtra(TEST_RESULT, -1));
				calcAverage = true;
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("date", data.getIntExtra(TEST_RESULT, -1));
				edit.commit();
			}
			break;
		case NAME_TEST_REQUEST:
			if (data != null) {
				//the user did give a valid result
				setTestResultText(R.id.name_test_text_result, data.getIntExtra(TEST_RESULT, -1));
				calcAverage = true;
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("name", data.getIntExtra(TEST_RESULT, -1));
				edit.commit();

			}
			break;
		case FINGER_TEST_REQUEST:
			if (data != null) {
				//the user did give a valid result
				setTestResultText(R.id.finger_test_text_result, data.getIntExtra(TEST_RESULT, -1));
				calcAverage = true;
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("finger", data.getIntExtra(TEST_RESULT, -1));
				edit.commit();
			}
			break;
		case HEART_TEST_REQUEST:
			if (data != null) {
				//the user did give a valid result
				setTestResultText(R.id.heart_test_text_result, data.getIntExtra(TEST_RESULT, -1));
				calcAverage = true;
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("heart", data.getIntExtra(TEST_RESULT, -1));
				edit.commit();
			}
			break;
		}

		if (calcAverage)
			calcAverage();

		super.onActivityResult(requestCode, resultCode, data);

		// Refreshes the main photos, which the image test may have just stored.
		showPhotos();
	}

	/** this handles the back button click event. */
	@Override
	public void onBackPressed() {

        // The order matters. An open share overlay only closes. With no exit view, or the
        // ExitDialog setting false, back works normally. When the exit overlay is already showing,
        // a 30-day reminder is set and the activity leaves. Otherwise the first back press only
        // shows the overlay. The setting defaults to true if reading it throws.
        boolean useExitDialog = true;
        try{
            useExitDialog = Boolean.parseBoolean(AppBrain.getSettings().get("ExitDialog", "true"));
        }catch (Exception e){}

        if(fbShareDialog.getVisibility() == View.VISIBLE){
            fbShareDialog.setVisibility(View.GONE);
            return;
        }

        if(exitDialogView == null || !useExitDialog){
            super.onBackPressed();
            return;
        }

        if(exitDialogView.getVisibility() == View.VISIBLE) {
            setupReminder(LONG_TIME_REMINDER_DAYS);
            super.onBackPressed();
        }else{
            showExitDialog();
        }
	}

	/*
	 * Private methods
	 */

	private void setTestResultText(int resID, int value) {
		// -1 is displayed as "?", any other value as its number.
		TextView resViewText = (TextView)findViewById(resID);

		if (value != -1) {
			resViewText.setText(String.valueOf(value));
		} else {
			resViewText.setText("?");
		}

		resViewText.invalidate();
	}

	/**
	 * Integer average of the stored scores. Example: 80, 75 and 62 give 217 / 3 = 72. Every 100 ms
	 * the number shows min(72 * step / 30, 72): step 15 shows 36. After step 30 the counter
	 * reaches 31, the final 72 is set and the timer cancels, about 3 s in all. Meanwhile the
	 * status fades out over 1.5 s, takes the result text with spaces turned into line breaks, and
	 * fades in over 4.5 s. With no scores the number shows "?" and the status text is left as it
	 * is.
	 */
	private void calcAverage() {
		int imgTest = prefs.getInt("image", -1);
		int dateTest = prefs.getInt("date", -1);
		int nameTest = prefs.getInt("name",  -1);
		int fingerTest = prefs.getInt("finger", -1);
		int heartTest = prefs.getInt("heart", -1);
		setTestResultText(R.id.image_test_text_result, imgTest);
		setTestResultText(R.id.date_test_text_result, dateTest);
		setTestResultText(R.id.name_test_text_result, nameTest);
		setTestResultText(R.id.finger_test_text_result, fingerTest);
		setTestResultText(R.id.heart_test_text_result, heartTest);

		int inputCount = 0;
		int sum = 0;

		int[] arrValues = new int[] {
				imgTest,
				dateTest,
				nameTest,
				fingerTest,
				heartTest
		};

		for (int value : arrValues)
			if (value != -1) {
				inputCount++;
				sum += value;
			}

		if (inputCount > 0)
			finalValue = sum / inputCount;
		else
			finalValue = -1;

		if (finalValue != -1) {
			animCounter = 1;
			final Timer resultTimer = new Timer();
			resultTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							heartResultText.setText(
									String.valueOf(Math.min((finalValue * animCounter++) / 30, finalValue)));
							if (animCounter>30) {
								heartResultText.setText(String.valueOf(finalValue));
								resultTimer.cancel();
							}
						}
					});
				}
			}, 100,100);

			// fade result text
			// and animate
			AlphaAnimation anim = new AlphaAnimation(1f, 0f);
			anim.setDuration(1500);
			anim.setRepeatCount(0);
			anim.setFillAfter(true);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					resultStatus.setText(getString(Helpers.getResultText(finalValue)).replace(" ", "\n"));
					resultStatus.clearAnimation();

					AlphaAnimation anim = new AlphaAnimation(0f, 1f);
					anim.setDuration(4500);
					anim.setRepeatCount(0);
					anim.setFillAfter(true);
					anim.setInterpolator(new DecelerateInterpolator());
					resultStatus.setAnimation(anim);
					resultStatus.startAnimation(anim);
				}
			});
			resultStatus.setAnimation(anim);
	        resultStatus.startAnimation(anim);
		} else {
			heartResultText.setText("?");
		}
	}

	/**
	 * Both photo keys must exist. Otherwise the bitmaps are cleared and the frames made INVISIBLE,
	 * so they still keep their layout space.
	 */
	private void showPhotos() {
		ImageView leftPhoto = (ImageView)findViewById(R.id.leftPhotoMain);
		ImageView rightPhoto = (ImageView)findViewById(R.id.rightPhotoMain);

		if (prefs.contains(ImageTestActivity.IMAGE_TEST_PHOTO_LEFT_PREF) && prefs.contains(ImageTestActivity.IMAGE_TEST_PHOTO_RIGHT_PREF)) {
			leftPhoto.setImageBitmap(Helpers.loadImage(prefs.getString(ImageTestActivity.IMAGE_TEST_PHOTO_LEFT_PREF, null)));
			findViewById(R.id.leftPhotoMainFrame).setVisibility(View.VISIBLE);

			rightPhoto.setImageBitmap(Helpers.loadImage(prefs.getString(ImageTestActivity.IMAGE_TEST_PHOTO_RIGHT_PREF, null)));
			findViewById(R.id.rightPhotoMainFrame).setVisibility(View.VISIBLE);
		} else {
			leftPhoto.setImageBitmap(null);
			findViewById(R.id.leftPhotoMainFrame).setVisibility(View.INVISIBLE);

			rightPhoto.setImageBitmap(null);
			findViewById(R.id.rightPhotoMainFrame).setVisibility(View.INVISIBLE);
		}

	}

	/** create the menu */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// This method runs before each menu display, so the size check adds About only once.
		if (menu.size() == 0)
			menu.add(0, MENU_ABOUT_ITEM_ID, 0, "About");

		return super.onPrepareOptionsMenu(menu);
	}

	/** handle menu item clicks */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == MENU_ABOUT_ITEM_ID) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("About");
            // The dialog body is the text of the raw "about" resource.
            builder.setMessage(Helpers.readRawTextFile(this, R.raw.about));

            builder.setPositiveButton(R.string.close_dialog,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
	                    case DialogInterface.BUTTON_POSITIVE:
	                    	dialogInterface.dismiss();
	                    	break;
                    }
                }
            });

            builder.show();
        }

        // The superclass result is returned even after the About item is handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wires the exit overlay. Each button schedules a reminder (3, 7 or 30 days) and then finishes
     * the activity. The overlay is made clickable so taps on it do not reach the views beneath.
     */
    private void initExitDialog(){
        // Loads the title font asset named by the title_font string for the three buttons.
        Typeface customFont = Typeface.createFromAsset(getAssets(), getString(R.string.title_font));

        exitDialogView = findViewById(R.id.exit_dialog);
        exitDialogView.setVisibility(View.GONE);
        exitDialogView.setClickable(true);

        TPGButton threeDaysButton = (TPGButton)findViewById(R.id.reminderThreeDaysButton);
        threeDaysButton.setText(R.string.three_days);
        threeDaysButton.setTextScale(0.6f);
        threeDaysButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupReminder(3);
                finish();
            }
        });

        TPGButton weekButton = (TPGButton)findViewById(R.id.reminderWeekButton);
        weekButton.setText(R.string.one_week);
        weekButton.setTextScale(0.6f);
        weekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupReminder(7);
                finish();
            }
        });

        TPGButton exitButton = (TPGButton)findViewById(R.id.exitButton);
        exitButton.setText(R.string.exit);
        exitButton.setTextScale(0.65f);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupReminder(LONG_TIME_REMINDER_DAYS);
                finish();
            }
        });

        weekButton.setCustomTypeface(customFont);
        threeDaysButton.setCustomTypeface(customFont);
        exitButton.setCustomTypeface(customFont);
    }

    /**
     * Shows the overlay with the platform fade-in; onBackPressed then treats it as visible.
     */
    private void showExitDialog(){
        Animation showAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

        exitDialogView.setVisibility(View.VISIBLE);

        exitDialogView.setAnimation(showAnimation);
        exitDialogView.startAnimation(showAnimation);
    }

    /**
     * True when the app is built debuggable; setupReminder uses this to shorten the delay.
     */
    public boolean isDebug(){
        return (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * Sets a one-shot RTC broadcast to ReminderAlarmReceiver. RTC uses wall-clock time and does
     * not wake the device. Debuggable builds fire after one minute instead of the given number of
     * days.
     */
    private void setupReminder(int reminderDays){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

		if(isDebug()){
            calendar.add(Calendar.MINUTE, 1);
        }else{
            calendar.add(Calendar.DAY_OF_YEAR, reminderDays);
        }

        // Get the AlarmManager service
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, ReminderAlarmReceiver.class);

        // Only the long delay marks the intent, so the receiver can tell this reminder apart.
        if(reminderDays == LONG_TIME_REMINDER_DAYS){
            intent.putExtra("test30DaysExtra", true);
        }

        // Extras are not part of PendingIntent matching, so every reminder shares this request
        // code and intent; FLAG_UPDATE_CURRENT gives the existing PendingIntent this reminder's
        // extras.
        PendingIntent sender = PendingIntent.getBroadcast(this, 475940, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // For the 3- and 7-day reminders, the alarm held by the same PendingIntent is cancelled
        // before the new one is set.
        if(reminderDays != LONG_TIME_REMINDER_DAYS){
            try{
                am.cancel(sender);
            }catch (Exception e){}
        }
        am.set(AlarmManager.RTC, calendar.getTimeInMillis(), sender);
    }

	/**
	 * Decides whether the one-time consent dialog appears. A non-empty cookies_message is always
	 * used. When it is empty, a known country outside the list shows nothing, and an EU or unknown
	 * country gets the default text. getUserCountry returns lowercase, hence toUpperCase for the
	 * lookup; its "none" is not in the list. Cancel finishes the activity, so the dialog returns
	 * on the next start until OK stores isFirstRun = false.
	 */
	@Override
	protected void onStart() {
		List<String> europeCountriesList = new ArrayList<String>();
		String[] europeCountries = {"BE", "BG", "CZ", "DK", "DE", "EE", "IE", "EL", "GR", "ES", "FR", "HR", "IT", "CY",
				"LV", "LT", "LU", "HU", "MT", "NL", "AT", "PL", "PT", "RO", "SI", "SK", "FI", "SE", "UK", "GB"};
		for (String ec:europeCountries)
			europeCountriesList.add(ec);

		String userCountry = getUserCountry(this);

		int messageId = R.string.cookies_message;
		String consentString = getString(R.string.cookies_message);

		// No dialog is shown before this fixed calendar date.
		Calendar releaseDate = Calendar.getInstance();
		releaseDate.set(2015, Calendar.SEPTEMBER, 29);
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (consentString==null || consentString.length()<=0) {
			if (userCountry != null && !europeCountriesList.contains(userCountry.toUpperCase()))
				messageId = -1;
			else
				messageId = R.string.cookies_default_message;
		}

		if(messageId != -1 && System.currentTimeMillis()>releaseDate.getTimeInMillis()){
			final SharedPreferences settings = getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
			boolean isFirstRun = settings.getBoolean("isFirstRun", true);
			if (isFirstRun) {
				new AlertDialog.Builder(this)
						.setTitle("EU Consent")
						.setMessage(messageId)
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								finish();
							}
						})
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								settings.edit().putBoolean("isFirstRun", false).commit();
							}
						})
						.show();
			}
		}

		super.onStart();
	}

	/**
	 * Returns the two-letter SIM country, lowercased, for example "DE" becomes "de". Otherwise,
	 * for a non-CDMA phone, it returns the network country. Failing both, a device of any phone
	 * type other than NONE or SIP gets "none". Null is returned for NONE or SIP, or when any call
	 * throws.
	 */
	public static String getUserCountry(Context context) {
		try {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			final String simCountry = tm.getSimCountryIso();
			if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
				return simCountry.toLowerCase(Locale.US);
			}
			else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA device
				String networkCountry = tm.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
					return networkCountry.toLowerCase(Locale.US);
				}
			}
            if(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_SIP)
                return "none";
		}
		catch (Exception e) { e.printStackTrace(); }
		return null;
	}
}
