package com.veldarex.lastgrab.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Local broadcasts that BaseActivity listens to ("broadcast-update" with a "message" extra).
 */
public class BroadcastMessagingService {

    /**
     * Every open screen except MainActivity closes on "return-to-home".
     */
    public static void sendBroadcastMessageCloseAll(Context context) {
        Intent intent = new Intent("broadcast-update");
        intent.putExtra("message", "return-to-home");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
