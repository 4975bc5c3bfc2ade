/*
 * Base screen that turns app-wide local broadcasts into loading-progress changes, screen closing
 * and a subclass hook, and asks for fine location access. onCreate registers a receiver for
 * "broadcast-update" intents and then builds broadcaseMessage, which handles each message string.
 * That handler shows or hides progress by the message prefix and
 * LastGrabApplication.getRemainingApiRequests(). It finishes the screen on "return-to-home" and
 * hands every message to baseInterface. Each onResume checks the permission 500 ms later and, once
 * granted, asks the connected location service to fetch a location.
 */
package com.veldarex.lastgrab.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;

import com.flurry.android.FlurryAgent;
import com.veldarex.lastgrab.LastGrabApplication;
import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.customControls.ProgressHUD;
import com.veldarex.lastgrab.models.DataLoadType;
import com.veldarex.lastgrab.utils.Utils;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class BaseActivity extends ActionBarActivity implements EasyPermissions.PermissionCallbacks {
    private static final int LOCATION_RIGHTS_REQUEST = 1;

    public Context mContext;

    /**
     * Built by setupBroadcaseReceiver in onCreate; the receiver calls it without a null check, so
     * a subclass overriding setupBroadcaseReceiver must still assign it.
     */
    public BroadcastMessage broadcaseMessage;
    public ProgressHUD mProgressHUD;
    /**
     * Optional subclass hook; while null, messages get only the base handling.
     */
    public BaseInterface baseInterface;

    //broadcast receiver implementation
    protected BroadcastReceiver mBroadcaseMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without a "message" extra are ignored.
            if (intent != null && intent.hasExtra("message")) {
                broadcaseMessage.broadcastReceived(intent.getStringExtra("message"));
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregistering before super stops messages from reaching a destroyed screen; this pairs
        // with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcaseMessageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mBroadcaseMessageReceiver, new IntentFilter("broadcast-update"));
        setupBroadcaseReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume posts a new delayed run and none is cancelled, so resuming twice within 500
        // ms checks twice.
        final Handler delayRun = new Handler();
        delayRun.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestLocationPermition();
            }
        }, 500);
    }

    @AfterPermissionGranted(LOCATION_RIGHTS_REQUEST)
    public void requestLocationPermition() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        // If the service is not connected, nothing happens here. It only asks for a location when
        // canGetLocation() is false.
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Already have permission, do the thing
            if (LastGrabApplication.serviceConnected) {
                if (!LastGrabApplication.locationService.canGetLocation()) {
                    LastGrabApplication.locationService.getLocation();
                }
            }
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.lastgrab_needs_your_location),
                    LOCATION_RIGHTS_REQUEST, perms);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (LastGrabApplication.serviceConnected) {
            if (!LastGrabApplication.locationService.canGetLocation()) {
                LastGrabApplication.locationService.getLocation();
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial is left as it is until the next resume, which asks again.
    }

    public void setupBroadcaseReceiver() {
        broadcaseMessage = new BroadcastMessage() {
            @Override
            public void broadcastReceived(final String message) {
                // Tutorial screens skip all handling, including the baseInterface forward.
                if (!(mContext instanceof TutorialActivity)) {
                    // Progress shows only while requests remain and not for the four listed load
                    // types. For example, a message such as "start-loading-NEW_OFFERS" shows
                    // "Loading new offers..".
                    if (message.contains("start-loading-")
                            && LastGrabApplication.getRemainingApiRequests() > 0//get first all data
                            && !message.equals("start-loading-" + DataLoadType.CITIES)
                            && !message.equals("start-loading-" + DataLoadType.CAMPAIGNS)
                            && !message.equals("start-loading-" + DataLoadType.BOOKINGS)
                            && !message.equals("start-loading-" + DataLoadType.FAVORITES)
                            ) {
                        Utils.showLoadingProgress(mContext, "Loading "
                                + message.replace("start-loading-", "").replace("_", " ").toLowerCase() + "..");
                    }
                    // Progress is hidden only once no requests remain, so a done message while
                    // others are pending leaves it showing.
                    if (message.contains("done-loading-")
                            && LastGrabApplication.serviceConnected
                            && LastGrabApplication.getRemainingApiRequests() == 0) {
                        Utils.hideLoadingProgress(mContext);
                    }
                    // A failed campaigns load never hides the progress here.
                    if (message.contains("fail-loading-")
                            && LastGrabApplication.serviceConnected
                            && LastGrabApplication.getRemainingApiRequests() == 0
                            && !message.equals("fail-loading-" + DataLoadType.CAMPAIGNS)) {
                        Utils.hideLoadingProgress(mContext);
                    }
                    if (message.contains("return-to-home")
                            && !(mContext instanceof MainActivity)) {
                        finish();
                    }
                    if (baseInterface != null) {
                        baseInterface.notificationWasCome(message);
                    }
                }
            }
        };
    }

    public interface BroadcastMessage {
        void broadcastReceived(String message);
    }

    public interface BaseInterface {
        void notificationWasCome(String message);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop.
        FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(mContext);
    }

}
