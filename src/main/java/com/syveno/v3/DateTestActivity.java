/*
 * Runs a two-person birth-date compatibility test and shows the result as a percentage. Each
 * picked date is mapped to a zodiac sign from a list parsed once from an XML raw resource. The
 * calculate button becomes enabled once both signs are known. Pressing it may first show an
 * interstitial ad, then runs doCalc, which chains shrink, blink, grow and count-up animations.
 * doCalc computes the value on the UI thread, caching it in shared preferences under a key built
 * from both dates. onBackPressed stores the finished result and onCreate restores it, and a
 * restart button clears it. The result can also be shared to Facebook as a screenshot with a
 * caption.
 */
package com.syveno.v3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.DatePicker;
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

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DateTestActivity extends Activity {

    /**
     * Prefix for the three keys (_your, _partner, _result) that storeResult writes, restoreResult
     * reads and clearResult removes.
     */
    protected static final String DATE_PREF_KEY = "lastDateTest";

    /**
     * Prefix for the prank preference keys read in doCalc (".res_1_enabled", ".res_1_value"), also
     * passed as the "prankType" extra to PrankActivity.
     */
    private static final String PRANK_TYPE = "datePrank";

    private SharedPreferences prefs = null;
    private Button pickDate1 = null;
    private Button pickDate2 = null;
    /**
     * -1 means there is no result yet: storeResult then removes the saved keys instead of writing
     * them, and restart sets it back to -1.
     */
    private int finalValue = -1;
    /**
     * Tick counter for the count-up. It runs from 1 to 30 and is reset to 1 before each count-up
     * starts.
     */
    private int animCounter = 0;
    private View blinkText = null;
    private TextView resultStatus = null;
    private ImageButton calcButton = null;
    /**
     * When true and a cached value exists for the date pair, doCalc adds random noise to that
     * value.
     */
    private boolean fromReminder = false;

    /**
     * Screenshot taken when the share icon is tapped; the post button later sends this same
     * bitmap.
     */
    private Bitmap shotBmp = null;
    private View fbShareDialog = null;
    private Button postButton = null;
    private Button cancelButton = null;
    private ImageButton imageFaceBookShare;
    private View imageFaceBookShareFrame;
    private ImageButton imageRestart;
    private View imageRestartFrame;
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private ImageView previewImage = null;
    private TextView previewText = null;
    private ProgressBar progressBar = null;
    /**
     * Set to null once an interstitial has been handed off for display, so onResume requests a new
     * one.
     */
    private InterstitialAd interstitialAd;
    private AdView bottomAd;
    /**
     * Both dates stay null until picked or restored; doCalc builds its cache key from them and
     * storeResult saves them as epoch milliseconds.
     */
    private Calendar yourDate = null;
    private Calendar partnerDate = null;

    private ZodiacSign yourZodiac = null;
    private ZodiacSign partnerZodiac = null;

    /**
     * Static, so the parsed list is shared by every instance and loaded only when it is still null
     * or empty; findZodiac needs it to be non-null.
     */
    private static List<ZodiacSign> zodiacs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The platform requires window features to be requested before content is set, so this
        // call comes before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_test_layout);
        bottomAd = Helpers.InitAds(this, R.id.ad_date_view);
        interstitialAd = Helpers.requestInterstitialAd(this);
        Helpers.setFont(this, new int[]{R.id.titleText, R.id.dateStatus, R.id.firstDateLabel, R.id.firstDateText, R.id.pickDate1, R.id.secondDateLabel, R.id.secondDateText, R.id.pickDate2, R.id.resultCalcTextBlinking, R.id.resultCalcText}, getString(R.string.title_font));
        Helpers.fixFontSize(this, new int[]{R.id.titleText});

        // fromReminder changes only when the extra is present; otherwise it keeps its false
        // default.
        if (getIntent() != null && getIntent().hasExtra("fromReminder")) {
            fromReminder = getIntent().getBooleanExtra("fromReminder", false);
        }

        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // Only errors get a reaction, a toast; success and cancel are ignored.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                // The toast is posted to the main thread, because it must not be shown from
                // whatever thread delivers the error.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "You need to install Facebook App to post!", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });


        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        pickDate1 = (Button) findViewById(R.id.pickDate1);
        pickDate1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on 1 February 2001, because the month argument 1 is zero-based.
                // The listener stores the date and the sign, then updates the text, icons and
                // button state through setDateText.
                new DatePickerDialog(DateTestActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar date = Calendar.getInstance();
                        // Calendar.getInstance gives the current moment, and set(year, month, day)
                        // changes only the date fields, so the stored date keeps the current time
                        // of day.
                        date.set(year, monthOfYear, dayOfMonth);
                        yourDate = date;
                        try {
                            // findZodiac returns null when no sign matches. Any exception it
                            // throws is caught and printed below, so the date is still stored but
                            // the sign stays unset.
                            yourZodiac = findZodiac(date);
                            DateFormat sdf = SimpleDateFormat.getDateInstance();
                            setDateText(R.id.firstDateText, sdf.format(date.getTime()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 2001, 1, 1).show();
            }
        });
        // Same flow as the first picker, but it fills partnerDate and partnerZodiac and the second
        // date text.
        pickDate2 = (Button) findViewById(R.id.pickDate2);
        pickDate2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(DateTestActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar date = Calendar.getInstance();
                        date.set(year, monthOfYear, dayOfMonth);
                        partnerDate = date;
                        try {
                            partnerZodiac = findZodiac(date);
                            DateFormat sdf = SimpleDateFormat.getDateInstance();
                            setDateText(R.id.secondDateText, sdf.format(date.getTime()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 2001, 1, 1).show();
            }
        });

        // The icon starts empty. Tapping it opens an info dialog only once a sign is known; before
        // that the tap does nothing.
        ImageView yourZodiacIcon = (ImageView) findViewById(R.id.your_zodiac_icon);
        yourZodiacIcon.setImageBitmap(null);
        yourZodiacIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yourZodiac == null)
                    return;
                new AlertDialog.Builder(DateTestActivity.this)
                        .setTitle(yourZodiac.getEnglishName() + " (" + yourZodiac.getName() + ")")
                        .setMessage(yourZodiac.getDescription())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        // The showZodiac boolean resource decides whether the icon reacts to taps at all.
        yourZodiacIcon.setEnabled(getResources().getBoolean(R.bool.showZodiac));

        TextView firstDateText = (TextView) findViewById(R.id.firstDateText);
        firstDateText.setText(R.string.select_date2);

        ImageView partnerZodiacIcon = (ImageView) findViewById(R.id.partner_zodiac_icon);
        partnerZodiacIcon.setImageBitmap(null);
        partnerZodiacIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (partnerZodiac == null)
                    return;
                new AlertDialog.Builder(DateTestActivity.this)
                        .setTitle(partnerZodiac.getEnglishName() + " (" + partnerZodiac.getName() + ")")
                        .setMessage(partnerZodiac.getDescription())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        partnerZodiacIcon.setEnabled(getResources().getBoolean(R.bool.showZodiac));

        TextView secondDateText = (TextView) findViewById(R.id.secondDateText);
        secondDateText.setText(R.string.select_date2);

        // Blinks during the 1.5 s wait in doCalc and is hidden again once the value is computed.
        blinkText = findViewById(R.id.resultCalcTextBlinking);

        imageFaceBookShare = (ImageButton) findViewById(R.id.resultFaceBookShare);
        imageFaceBookShareFrame = findViewById(R.id.resultFaceBookShareFrame);
        // The share and restart frames stay hidden until the end of the count-up fades them in, or
        // until restoreResult shows them directly.
        imageFaceBookShareFrame.setVisibility(View.INVISIBLE);
        imageRestart = (ImageButton) findViewById(R.id.resultRestart);
        imageRestartFrame = findViewById(R.id.resultRestartFrame);
        imageRestartFrame.setVisibility(View.INVISIBLE);

        resultStatus = (TextView) findViewById(R.id.dateStatus);

        calcButton = (ImageButton) findViewById(R.id.resultCalcResultButton);
        calcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("DefaultLocale")
            public void onClick(View v) {
                // Defaults to true. parseBoolean gives true only for "true" in any letter case,
                // and any exception while reading the setting leaves the default in place.
                boolean doInterstitial = true;
                try {
                    doInterstitial = Boolean.parseBoolean(AppBrain.getSettings().get("doCalcAd", "true"));
                } catch (Exception e) {
                }
                if (doInterstitial) {
                    // When maybeShowInterstitial returns false, doCalc runs at once. When it
                    // returns true, doCalc is left to the passed Runnable and the used ad is
                    // dropped.
                    if (!Helpers.maybeShowInterstitial(DateTestActivity.this, interstitialAd, new Runnable() {
                        @Override
                        public void run() {
                            doCalc();
                        }
                    })) {
                        doCalc();
                    }
                    else {
                        interstitialAd = null;
                    }
                } else {
                    doCalc();
                }
            }
        });

        // Stays disabled until setDateText sees both signs, or until restoreResult enables it for
        // a saved result.
        calcButton.setEnabled(false);

        // A parse failure is only printed, leaving zodiacs as it was, so a later call may try
        // loading again.
        if (zodiacs == null || zodiacs.isEmpty()) {
            InputStream in = getResources().openRawResource(R.raw.zodiac);
            try {
                zodiacs = loadZodiacs(in);
            } catch (ParserConfigurationException | SAXException | IOException e) {
                e.printStackTrace();
            }
        }

        fbShareDialog = findViewById(R.id.facebook_share_dialog);
        fbShareDialog.setVisibility(View.GONE);

        // Builds the caption from finalValue and its result text, captures the content view as a
        // bitmap, and opens the in-layout preview panel instead of posting right away.
        imageFaceBookShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previewText.setText(getString(R.string.birthday_publish_text) + " " + finalValue + "%\n" + getString(R.string.this_means) + ": " + getString(Helpers.getResultText(finalValue)));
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
                // The caption is the preview text, a blank line, then the promo string.
                SharePhoto photo = new SharePhoto.Builder()
                        .setBitmap(shotBmp)
                        .setCaption(previewText.getText().toString() + "\n\n" + getString(R.string.facebook_feed_promo_text))
                        .build();
                SharePhotoContent content = new SharePhotoContent.Builder()
                        .addPhoto(photo)
                        .build();

                // canShow checks whether photo content can be shown; if not, a toast explains that
                // the Facebook app is needed.
                if (ShareDialog.canShow(SharePhotoContent.class)) {
                    ShareDialog.show(DateTestActivity.this, content);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "You need to install Facebook App to post!", Toast.LENGTH_LONG).show();
                        }
                    });

                }

                // The preview panel closes whether or not the share dialog opened.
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
        // Puts every view back into its pre-test state and clears the dates, signs, finalValue and
        // saved result. clearResult does not touch the per-pair cache entries, so the same two
        // dates picked again get their cached value back.
        imageRestart.setOnClickListener(new View.OnClickListener() {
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

                TextView resultText = (TextView) findViewById(R.id.resultCalcText);
                resultText.clearAnimation();
                resultText.setVisibility(View.INVISIBLE);

                calcButton.clearAnimation();
                // Kept disabled until two new dates are picked. Clickable is set back to true
                // because doCalc and restoreResult both set it to false.
                calcButton.setEnabled(false);
                calcButton.setClickable(true);

                View calcIcon = findViewById(R.id.result_calc_icon);
                calcIcon.clearAnimation();
                calcIcon.setVisibility(View.VISIBLE);

                resultStatus.clearAnimation();
                resultStatus.setVisibility(View.VISIBLE);
                resultStatus.setText(R.string.how_do_you_fit);

                yourZodiac = partnerZodiac = null;
                yourDate = partnerDate = null;
                ((ImageView) findViewById(R.id.your_zodiac_icon)).setImageBitmap(null);
                ((TextView) findViewById(R.id.firstDateText)).setText(R.string.select_date2);
                ((ImageView) findViewById(R.id.partner_zodiac_icon)).setImageBitmap(null);
                ((TextView) findViewById(R.id.secondDateText)).setText(R.string.select_date2);

                pickDate1.setEnabled(true);
                pickDate2.setEnabled(true);
                finalValue = -1;
                clearResult(prefs);
            }
        });

        // Opens PrankActivity with this screen's prank type and its background drawable.
        ImageButton prankSettingsButton = (ImageButton) findViewById(R.id.button_prank_settings);
        prankSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DateTestActivity.this, PrankActivity.class);
                intent.putExtra("prankType", PRANK_TYPE);
                intent.putExtra("background", R.drawable.background_date_test);
                startActivity(intent);
            }
        });
        // Runs last because it writes to views, reads zodiacs and sets the picker buttons, all of
        // which are set up above.
        restoreResult();
    }

    /**
     * Relies on yourDate, partnerDate and both signs being non-null, which the calc button's
     * enabled state ensures for normal taps. The button and icon shrink and the status fades out
     * over 3 s. At the end of the shrink the text blinks, and 1.5 s later the value is computed.
     * The button and value then grow back over 3 s while the number counts up in 30 ticks of 100
     * ms. After that the status fades in over 2.5 s, and the share and restart frames follow after
     * another 2.5 s.
     */
    protected void doCalc() {
        pickDate1.setEnabled(false);
        pickDate2.setEnabled(false);
        final TextView resultText = (TextView) findViewById(R.id.resultCalcText);
        resultText.clearAnimation();
        resultText.setVisibility(View.INVISIBLE);
        resultStatus.clearAnimation();
        resultStatus.setVisibility(View.INVISIBLE);
        // Clickable false blocks a second tap during the sequence while leaving the button
        // enabled, so it keeps its enabled look.
        calcButton.setClickable(false);

        // Scales from full size to zero around the view's centre. Fill-after keeps the button
        // collapsed once the animation ends.
        ScaleAnimation zoomAnimation = new ScaleAnimation(1f, 0f, 1f, 0f, ScaleAnimation.RELATIVE_TO_SELF, .5f, ScaleAnimation.RELATIVE_TO_SELF, .5f);
        zoomAnimation.setFillAfter(true);
        zoomAnimation.setFillEnabled(true);
        zoomAnimation.setDuration(3000);
        zoomAnimation.setRepeatCount(0);
        zoomAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The end of this shrink drives everything that follows. The blink animation
                // starts at the bottom of this method, after the timer is scheduled.
                Animation anim2 = AnimationUtils.loadAnimation(DateTestActivity.this, R.anim.anim_blink);
                // A Timer runs its task on its own background thread, so the UI work is posted
                // with runOnUiThread. Cancelling inside run ends the timer thread after its single
                // run.
                final Timer resultTimer = new Timer();
                resultTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        resultTimer.cancel();
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // The result is cached per pair of dates so repeated tests give the same value
                                String resultKey = String.format("%d.%d.%d-%d.%d.%d", yourDate.get(Calendar.DAY_OF_MONTH), yourDate.get(Calendar.MONTH), yourDate.get(Calendar.YEAR), partnerDate.get(Calendar.DAY_OF_MONTH), partnerDate.get(Calendar.MONTH), partnerDate.get(Calendar.YEAR));
                                // The key above joins day of month, zero-based month and year for
                                // each date. For example, 5 Jan 1990 and 12 Dec 1985 give
                                // "5.0.1990-12.11.1985". A stored -1 is the same as no entry, so the
                                // value is recomputed from the signs.
                                int calculatedValue = prefs.getInt(resultKey, -1);
                                if (calculatedValue == -1) {
                                    calculatedValue = yourZodiac.getLikeness(partnerZodiac.getName());
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt(resultKey, calculatedValue);
                                    editor.commit();
                                } else if (fromReminder) {
                                    // The noise is a Gaussian scaled by 2.5, added, cast to int
                                    // (which truncates toward zero) and clamped to 0..100. For
                                    // example, a cached 70 with a draw of 1.3 gives 73.25, then
                                    // 73; a draw of -0.1 gives 69.75, then 69.
                                    calculatedValue = (int) (calculatedValue + new Random().nextGaussian() * 2.5);
                                    calculatedValue = Math.max(0, Math.min(100, calculatedValue));
                                }
                                // When the prank is enabled, its stored value replaces the result,
                                // falling back to the computed one if no value is stored. The
                                // pair's cache entry is then set to -1, so the next test of these
                                // dates computes afresh instead of repeating the prank value.
                                if (prefs.getBoolean(PRANK_TYPE + ".res_1_enabled", false)) {
                                    calculatedValue = prefs.getInt(PRANK_TYPE + ".res_1_value", calculatedValue);
                                    PrankActivity.nextResult(DateTestActivity.this, PRANK_TYPE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt(resultKey, -1);
                                    editor.commit();
                                }
                                ((TextView) findViewById(R.id.resultCalcText)).setText(String.valueOf(finalValue = calculatedValue));
                                blinkText.clearAnimation();
                                blinkText.setVisibility(View.INVISIBLE);

                                // Two separate grow animations, 0 to full size over 3 s, are used
                                // for the button and the result text, so each view has its own
                                // animation instance.
                                ScaleAnimation zoomAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, .5f, ScaleAnimation.RELATIVE_TO_SELF, .5f);
                                zoomAnimation.setFillAfter(true);
                                zoomAnimation.setFillEnabled(true);
                                zoomAnimation.setDuration(3000);
                                zoomAnimation.setRepeatCount(0);
                                calcButton.setAnimation(zoomAnimation);
                                calcButton.startAnimation(zoomAnimation);

                                zoomAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, .5f, ScaleAnimation.RELATIVE_TO_SELF, .5f);
                                zoomAnimation.setFillAfter(true);
                                zoomAnimation.setFillEnabled(true);
                                zoomAnimation.setDuration(3000);
                                zoomAnimation.setRepeatCount(0);
                                resultText.setAnimation(zoomAnimation);
                                resultText.startAnimation(zoomAnimation);
                                // Reset before scheduling, because the same field serves every run
                                // of the count-up.
                                animCounter = 1;
                                final Timer countUpTimer = new Timer();
                                countUpTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @SuppressLint("DefaultLocale")
                                            @Override
                                            public void run() {
                                                // Integer math with post-increment: for finalValue
                                                // 73, tick 1 shows 73*1/30 = 2, tick 15 shows
                                                // 1095/30 = 36, and tick 30 shows exactly 73.
                                                // Math.min caps the number at finalValue.
                                                int step = finalValue * animCounter++ / 30;
                                                step = Math.min(step, finalValue);
                                                resultText.setText(String.valueOf(step));
                                                // After tick 30 the counter reads 31. The timer
                                                // stops after 30 ticks, with the first at 100 ms and
                                                // the last near 3 s.
                                                if (animCounter > 30) {
                                                    countUpTimer.cancel();
                                                    // Fades in the verbal rating for finalValue over 2.5
                                                    // s, slowing down toward the end.
                                                    AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
                                                    alphaAnimation.setDuration(2500);
                                                    alphaAnimation.setInterpolator(new DecelerateInterpolator());
                                                    alphaAnimation.setRepeatCount(0);
                                                    alphaAnimation.setFillAfter(true);
                                                    resultStatus.setText(Helpers.getResultText(finalValue));
                                                    resultStatus.setAnimation(alphaAnimation);
                                                    resultStatus.startAnimation(alphaAnimation);
                                                    // One delayed fade is shared by both result frames.
                                                    // Its 2.5 s start offset makes it begin as the
                                                    // status fade ends.
                                                    alphaAnimation = new AlphaAnimation(0f, 1f);
                                                    alphaAnimation.setDuration(2500);
                                                    alphaAnimation.setStartOffset(2500);
                                                    alphaAnimation.setInterpolator(new DecelerateInterpolator());
                                                    alphaAnimation.setRepeatCount(0);
                                                    alphaAnimation.setFillAfter(true);
                                                    imageFaceBookShareFrame.setAnimation(alphaAnimation);
                                                    imageFaceBookShare.startAnimation(alphaAnimation);
                                                    imageRestartFrame.setAnimation(alphaAnimation);
                                                    imageRestartFrame.startAnimation(alphaAnimation);
                                                }
                                            }
                                        });
                                    }
                                }, 100, 100);
                            }
                        });
                    }
                }, 1500);
                // The blink runs during the 1.5 s wait before the value appears.
                blinkText.setAnimation(anim2);
                blinkText.startAnimation(anim2);
            }
        });
        // This starts the whole chain, because the listener above is attached to this first
        // shrink.
        calcButton.setAnimation(zoomAnimation);
        calcButton.startAnimation(zoomAnimation);

        // The icon gets its own matching shrink with no listener, so it only disappears alongside
        // the button.
        View calcIcon = findViewById(R.id.result_calc_icon);
        zoomAnimation = new ScaleAnimation(1f, 0f, 1f, 0f, ScaleAnimation.RELATIVE_TO_SELF, .5f, ScaleAnimation.RELATIVE_TO_SELF, .5f);
        zoomAnimation.setFillAfter(true);
        zoomAnimation.setFillEnabled(true);
        zoomAnimation.setDuration(3000);
        zoomAnimation.setRepeatCount(0);
        calcIcon.setAnimation(zoomAnimation);
        calcIcon.startAnimation(zoomAnimation);

        // The status text fades out during the same 3 s as the shrink and stays hidden through
        // fill-after.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(3000);
        alphaAnimation.setRepeatCount(0);
        alphaAnimation.setFillAfter(true);
        resultStatus.setAnimation(alphaAnimation);
        resultStatus.startAnimation(alphaAnimation);
    }

    /**
     * Converts the zero-based month to 1..12 and scans the signs in list order, returning the
     * first match. A sign matches when the date is in its start month on or after the start day,
     * or in its end month on or before the end day. For example, 25 March matches a sign stored as
     * 3/21 to 4/19 through its start month, and 10 April matches it through its end month. Returns
     * null when nothing matches.
     */
    private ZodiacSign findZodiac(Calendar birthday) {
        int month = birthday.get(Calendar.MONTH) + 1;
        int day = birthday.get(Calendar.DATE);
        for (int i = 0; i < zodiacs.size(); i++) {
            ZodiacSign zodiac = zodiacs.get(i);
            if (month == zodiac.getStartMonth() && day >= zodiac.getStartDay()) {
                return zodiac;
            } else if (month == zodiac.getEndMonth() && day <= zodiac.getEndDay()) {
                return zodiac;
            }
        }
        return null;
    }


    /**
     * Parses the whole stream as DOM and turns each zodiacSign element into a ZodiacSign, built
     * with this activity and its node. Document order becomes list order, which sets findZodiac's
     * precedence; with no such elements the list is empty.
     */
    private List<ZodiacSign> loadZodiacs(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(in);
        NodeList nodes = doc.getElementsByTagName("zodiacSign");
        List<ZodiacSign> zodiacList = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            zodiacList.add(new ZodiacSign(this, node));
        }
        return zodiacList;

    }

    /**
     * Posted to the UI thread. Besides setting the text, it enables the calc button only when both
     * signs are known and shows the icon of each sign that is set.
     */
    private void setDateText(final int id, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(id)).setText(text);
                findViewById(R.id.resultCalcResultButton).setEnabled(yourZodiac != null && partnerZodiac != null);
                if (yourZodiac != null)
                    ((ImageView) findViewById(R.id.your_zodiac_icon)).setImageResource(yourZodiac.getIconResId());
                if (partnerZodiac != null)
                    ((ImageView) findViewById(R.id.partner_zodiac_icon)).setImageResource(partnerZodiac.getIconResId());
            }
        });
    }

    /**
     * The first back press only closes an open share panel. Otherwise the activity returns
     * finalValue (-1 when there is no result) with RESULT_OK, saves its state, and leaves either
     * after an interstitial or through the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (fbShareDialog.getVisibility() == View.VISIBLE) {
            fbShareDialog.setVisibility(View.GONE);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(MainActivity.TEST_RESULT, finalValue);
        // The result is set before any finish path runs, so the caller receives it whichever way
        // the activity closes.
        setResult(Activity.RESULT_OK, intent);
        storeResult();
        boolean doInterstitial = true;
        try {
            // The "finishAd" setting is read the same way as "doCalcAd" in onCreate: it defaults
            // to true, and any exception keeps that default.
            doInterstitial = Boolean.parseBoolean(AppBrain.getSettings().get("finishAd", "true"));
        } catch (Exception e) {
        }
        if (doInterstitial) {
            if (!Helpers.maybeShowInterstitial(this, interstitialAd, new Runnable() {
                @Override
                public void run() {
                    DateTestActivity.this.finish();
                }
            })) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only passes the call to the superclass; no request codes are handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes all three keys or removes all three, so restoreResult either finds a complete set or
     * returns early.
     */
    private void storeResult() {
        SharedPreferences.Editor ed = prefs.edit();

        if (yourDate == null || partnerDate == null || finalValue == -1) {
            ed.remove(DATE_PREF_KEY + "_your");
            ed.remove(DATE_PREF_KEY + "_partner");
            ed.remove(DATE_PREF_KEY + "_result");
        } else {
            ed.putLong(DATE_PREF_KEY + "_your", yourDate.getTimeInMillis());
            ed.putLong(DATE_PREF_KEY + "_partner", partnerDate.getTimeInMillis());
            ed.putInt(DATE_PREF_KEY + "_result", finalValue);
        }
        // commit writes synchronously, so the values are on disk before onBackPressed goes on to
        // leave.
        ed.commit();
    }

    /**
     * Returns without changes when any of the three keys is missing or the stored result is -1.
     * Otherwise it rebuilds both dates and signs and shows the finished state directly, without
     * animation.
     */
    private void restoreResult() {
        if (!prefs.contains(DATE_PREF_KEY + "_your") || !prefs.contains(DATE_PREF_KEY + "_partner") || !prefs.contains(DATE_PREF_KEY + "_result")) {
            return;
        }
        finalValue = prefs.getInt(DATE_PREF_KEY + "_result", -1);
        if (finalValue == -1) return;
        yourDate = Calendar.getInstance();
        long date = prefs.getLong(DATE_PREF_KEY + "_your", -1);
        if (date == -1) return;
        yourDate.setTimeInMillis(date);
        yourZodiac = findZodiac(yourDate);
        setDateText(R.id.firstDateText, SimpleDateFormat.getDateInstance().format(yourDate.getTime()));

        partnerDate = Calendar.getInstance();
        date = prefs.getLong(DATE_PREF_KEY + "_partner", -1);
        if (date == -1) return;
        partnerDate.setTimeInMillis(date);
        partnerZodiac = findZodiac(partnerDate);
        setDateText(R.id.secondDateText, SimpleDateFormat.getDateInstance().format(partnerDate.getTime()));

        pickDate1.setEnabled(false);
        pickDate2.setEnabled(false);
        // Spaces in the rating text become line breaks, so a two-word rating shows on two lines.
        String textResult = getString(Helpers.getResultText(finalValue)).replace(" ", "\n");
        resultStatus.setText(textResult);
        resultStatus.setVisibility(View.VISIBLE);

        imageFaceBookShareFrame.setVisibility(View.VISIBLE);
        imageRestartFrame.setVisibility(View.VISIBLE);

        TextView resultText = (TextView) findViewById(R.id.resultCalcText);
        resultText.setVisibility(View.VISIBLE);
        resultText.setText(String.valueOf(finalValue));

        // Enabled so the button keeps its normal look, but not clickable until restart sets it
        // clickable again.
        calcButton.setEnabled(true);
        calcButton.setClickable(false);
        // Hidden because a finished calculation would have shrunk this icon away.
        findViewById(R.id.result_calc_icon).setVisibility(View.INVISIBLE);
    }

    /**
     * Static so other code can clear the saved result with just a preferences instance. It removes
     * the three result keys and a "date" key, but not the per-pair cache entries or the prank
     * keys.
     */
    public static void clearResult(SharedPreferences prefs) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.remove(DATE_PREF_KEY + "_your");
        ed.remove(DATE_PREF_KEY + "_partner");
        ed.remove(DATE_PREF_KEY + "_result");
        ed.remove("date");
        ed.commit();
    }

    @Override
    protected void onPause() {
        // The banner may be null, so it is checked before pausing, and it is paused before the
        // superclass call.
        if (bottomAd != null) {
            bottomAd.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (bottomAd != null) {
            bottomAd.resume();
        }
        // Replaces an interstitial that was dropped after being handed off for display.
        if (interstitialAd == null) {
            interstitialAd = Helpers.requestInterstitialAd(this);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (bottomAd != null) {
            bottomAd.destroy();
        }
        super.onDestroy();
        // Runs on the content view after super.onDestroy, once the banner ad has been destroyed.
        Helpers.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content));
    }
}
