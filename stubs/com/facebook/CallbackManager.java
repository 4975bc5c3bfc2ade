package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the Facebook SDK (sign-in and share service), which cannot be reached here.
 * The real SDK returns its sign-in and share results through the Facebook activity's result.
 * The stand-in opens no activity of its own and hands results straight to the callbacks, so no
 * result ever arrives here for it.
 */
public final class CallbackManager {

    private CallbackManager() {
    }

    /**
     * @return whether the result was one of the SDK's own; never, here
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
