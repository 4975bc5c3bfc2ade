package com.facebook;

/**
 * Stand-in for the Facebook SDK (sign-in and share service), which cannot be reached here:
 * the result callback of a sign-in or a share.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
