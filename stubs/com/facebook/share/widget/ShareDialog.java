package com.facebook.share.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * Stand-in for the Facebook SDK's share dialog (a service that cannot be reached here). It can
 * always show: it opens a plain dialog with the shared link, and the share counts as done at
 * once, reported to the registered callback on the main thread.
 */
public class ShareDialog {
    private final Activity mActivity;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private FacebookCallback<Sharer.Result> mCallback;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    public static boolean canShow(Class<? extends ShareLinkContent> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        mCallback = callback;
    }

    public void show(ShareLinkContent content) {
        new AlertDialog.Builder(mActivity)
                .setTitle("Facebook")
                .setMessage(String.valueOf(content.getContentUrl()))
                .setPositiveButton(android.R.string.ok, null)
                .show();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onSuccess(new Sharer.Result());
                }
            }
        });
    }
}
