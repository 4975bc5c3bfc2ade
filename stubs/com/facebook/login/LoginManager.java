package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's sign-in (a service that cannot be reached here). A sign-in
 * completes at once: a new token is made for it and handed to the registered callback on the
 * main thread, as the real sign-in dialog returns there.
 */
public final class LoginManager {
    private static LoginManager sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private FacebookCallback<LoginResult> mCallback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * The latest registration wins: it comes from the screen created last, the one the user signs
     * in from.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final AccessToken accessToken = new AccessToken(UUID.randomUUID().toString());
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }
}
