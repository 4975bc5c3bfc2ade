/*
 * Shows a splash screen that animates the logo and title while the app's services are told to
 * close. After a fixed 3000 ms delay it uses a saved settings flag to pick the next screen: the
 * tutorial on first launch, the main page after that. Either way it resets a settings flag and
 * saves the settings, hides the logo, and waits for the loading indicator's stop animation before
 * it navigates. The splash finishes itself 500 ms after starting the next activity, and back
 * presses are ignored while it is shown.
 */
package com.veldarex.lastgrab.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.veldarex.lastgrab.Constants;
import com.veldarex.lastgrab.LastGrabApplication;
import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.customControls.LoadingLayout;
import com.veldarex.lastgrab.models.BroadcastActionModel;
import com.veldarex.lastgrab.services.BroadcastMessagingService;
import com.veldarex.lastgrab.services.SettingsService;
import com.veldarex.lastgrab.utils.AnimationUtils;

public class SplashScreenActivity extends Activity {

    /**
     * Assigned in onCreate, which runs before onStart reads it for the analytics session.
     */
    private Context mContext;

    private TextView mVersionText;
    private ImageView mLogoImageView;
    private LinearLayout mLogoTitle;
    private LoadingLayout mLoadingLayout;
    /**
     * Owns the delayed navigation, so onDestroy can cancel it.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(mContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        mContext = this;

        mLogoImageView = (ImageView) findViewById(R.id.splash_logo);
        mLogoTitle = (LinearLayout) findViewById(R.id.logo_text);
        mVersionText = (TextView) findViewById(R.id.version_text);
        mLoadingLayout = (LoadingLayout) findViewById(R.id.progress_indicator);

        // Animates the text "lastgrab" into the title layout in the bold font and white text
        // colour.
        AnimationUtils.applyAnimationRepeatless(mContext, mLogoTitle,  "lastgrab",  25,  Constants.TYPE_FACE_FONT_SFU_TEXT_BOLD, getResources().getColor(R.color.white_text));

        mVersionText.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_REGULAR);

        mContext = this;

        // The logo first appears over 300 ms, and the runnable then starts the logo's progress
        // animation.
        AnimationUtils.applyAnimationWithRunnable(this, mLogoImageView, R.anim.animation_appear_from_nothing2, 300, new Runnable() {
            @Override
            public void run() {
                AnimationUtils.applyAnimationRepeatless(mContext, mLogoImageView,R.anim.animation_progress_logo, 0);
            }
        });

        AnimationUtils.applyAnimation(this, mLogoTitle, R.anim.animation_fade_out, 500);
        AnimationUtils.applyAnimation(this, mVersionText,R.anim.animation_fade_out, 1500 );

        //delay before leaving the splash screen
        int myTimer = 3000;

        //turn off all services
        LastGrabApplication.closeAction = BroadcastActionModel.CLOSE_ALL;
        BroadcastMessagingService.sendBroadcastMessageCloseAll(mContext);

        // The Handler is created on the main thread, so this runnable already runs there and the
        // runOnUiThread calls below execute at once. onDestroy drops it.
        mHandler.postDelayed(new Runnable() {
            public void run() {

                // A false flag means the tutorial has not been shown yet, so this launch goes to
                // the tutorial and sets the flag.
                if (SettingsService.settings.tutorialWasSeenFirstTime) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Both branches reset this flag and save, so it starts as false after
                            // every launch through the splash.
                            SettingsService.settings.newApiVersionCheckAndNotifyDone = false;
                            SettingsService.saveSettings();

                            AnimationUtils.applyAnimationWithFinalHide(mContext, mLogoImageView, R.anim.animation_disappear, 0);

                            // Navigation starts only from the loading layout's stop callback,
                            // after its closing animation.
                            mLoadingLayout.stopAnimationBase(new Runnable() {
                                @Override
                                public void run() {
                                    navigateToMainPage();
                                }
                            });
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The flag is saved before navigating, so the tutorial is chosen only
                            // once unless the saved settings are reset.
                            SettingsService.settings.tutorialWasSeenFirstTime = true;

                            SettingsService.settings.newApiVersionCheckAndNotifyDone = false;
                            SettingsService.saveSettings();

                            AnimationUtils.applyAnimationWithFinalHide(mContext, mLogoImageView, R.anim.animation_disappear, 0);

                            mLoadingLayout.stopAnimationBase(new Runnable() {
                                @Override
                                public void run() {
                                    navigateToTutorialPage();
                                }
                            });
                        }
                    });

                }

            }
        }, myTimer);
    }

    @Override
    public void onBackPressed() {
        //back navigation is disabled on the splash screen
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A splash recreated (by a rotation) starts its own timer, so this one's must not navigate too.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Starts the main page and finishes the splash 500 ms later, so the splash stays underneath
     * while the next screen comes in. The finish is posted on a new Handler, not mHandler, so
     * onDestroy does not cancel it.
     */
    public void navigateToMainPage() {
        Intent i = new Intent(SplashScreenActivity.this, MainActivity.class );
        startActivity(i);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
    }

    /**
     * Same delayed finish as navigateToMainPage, but it opens the tutorial.
     */
    public void navigateToTutorialPage() {
        Intent i = new Intent(SplashScreenActivity.this,TutorialActivity.class );
        startActivity(i);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
    }

}
