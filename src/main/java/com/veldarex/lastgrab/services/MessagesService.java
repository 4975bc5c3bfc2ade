package com.veldarex.lastgrab.services;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.utils.Utils;

/**
 * Short messages in a dialog with an OK button. A context that is not a running activity (a
 * WebService may hold the application context) only logs the message.
 */
public class MessagesService {

    private static final String TAG = "MessagesService";

    public static void simpleMessage(Context context, String message) {
        simpleMessage(context, message, null);
    }

    public static void simpleMessage(Context context, String message, String title) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            Log.i(TAG, message);
            return;
        }
        // The message takes the place of the screen's loading HUD.
        Utils.hideLoadingProgress(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }

    public static void errorMessage(Context context, String message) {
        Log.e(TAG, message);
        simpleMessage(context, message);
    }
}
