/*
 * Static helpers for unit conversion, input checks, the soft keyboard, the slide-back
 * configuration, layout lookup, the Play services check and the loading HUD. The show and hide HUD
 * methods share one dialog that lives in the activity's mProgressHUD field, so a HUD shown by one
 * caller can be hidden by another.
 */
package com.veldarex.lastgrab.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;
import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.activities.BaseActivity;
import com.veldarex.lastgrab.customControls.ProgressHUD;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    public static String nullToStringOrString(String value) {
        return value == null ? "" : value;
    }

    public static int dpToPx(int dp) {
        // Uses the system display metrics rather than a context's; for example, 3 dp at density
        // 1.5 gives 4.5, which rounds to 5 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Screen width in dp.
     */
    public static float displayWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080 px wide at density 3.0 gives 360 dp.
        return metrics.widthPixels / metrics.density;
    }

    public static byte[] md5(byte[] content) throws NoSuchAlgorithmException {
        // A new digest is made on each call and the 16-byte result is returned;
        // NoSuchAlgorithmException is passed on to the caller.
        return MessageDigest.getInstance("MD5").digest(content);
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void hideSoftKeyboard(Context context) {
        if (context instanceof Activity) {
            View focused = ((Activity) context).getCurrentFocus();
            // Without a focused view there is no window token to hide the keyboard from, so
            // nothing happens.
            if (focused != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        }
    }

    /**
     * Shows the activity's loading HUD (the back key closes it) with the message, or only changes
     * the message when it is already showing. Nothing happens for a context that is not a
     * BaseActivity.
     */
    public static void showLoadingProgress(Context context, String message) {
        if (!(context instanceof BaseActivity) || ((BaseActivity) context).isFinishing()) {
            return;
        }
        BaseActivity activity = (BaseActivity) context;
        // Changing the message of the showing HUD keeps a second HUD from stacking on top of it.
        if (activity.mProgressHUD != null && activity.mProgressHUD.isShowing()) {
            activity.mProgressHUD.setMessage(message);
        } else {
            // The new HUD is stored on the activity so that hideLoadingProgress can find and
            // dismiss it later.
            activity.mProgressHUD = ProgressHUD.show(activity, message, true, true, null);
        }
    }

    public static void hideLoadingProgress(Context context) {
        if (context instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) context;
            if (activity.mProgressHUD != null && activity.mProgressHUD.isShowing()) {
                activity.mProgressHUD.dismiss();
            }
        }
    }

    /**
     * The runnable runs after hiding, also when no HUD was showing.
     */
    public static void hideLoadingProgress(Context context, Runnable afterHide) {
        hideLoadingProgress(context);
        if (afterHide != null) {
            afterHide.run();
        }
    }

    public static SlidrConfig getSliderConfig(Context context, SlidrListener listener) {
        return new SlidrConfig.Builder()
                .primaryColor(ContextCompat.getColor(context, R.color.primary))
                .secondaryColor(ContextCompat.getColor(context, R.color.primary_dark))
                .listener(listener)
                .build();
    }

    /**
     * The activity's root content view when it is a RelativeLayout, else null.
     */
    public static RelativeLayout getMainContainerLayout(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        ViewGroup content = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
        // The content frame's first child is the root of the activity's own layout; an empty frame
        // gives null.
        View root = content != null ? content.getChildAt(0) : null;
        return root instanceof RelativeLayout ? (RelativeLayout) root : null;
    }

    public static boolean checkPlayServices(Context context) {
        // Any status other than SUCCESS, such as missing, disabled or needing an update, returns
        // false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
