/*
 * A single test plays two runs of the app in one JVM. The first run builds up settings: it reads
 * the position, signs up and rates the app. restartApp then clears the app's statics and runs
 * onCreate on the same Robolectric Application again, so values seen afterwards must come back
 * from what that Application keeps, not from memory. A broadcast receiver registered before the
 * restart collects the done-loading messages. The test waits for all three before checking the
 * kept settings and the distance computed from the kept position.
 */
package com.veldarex.lastgrab;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.veldarex.lastgrab.activities.LoginSignUpActivity;
import com.veldarex.lastgrab.activities.MainActivity;
import com.veldarex.lastgrab.activities.TutorialActivity;
import com.veldarex.lastgrab.models.CampaignModel;
import com.veldarex.lastgrab.models.DialogTypeModel;
import com.veldarex.lastgrab.models.SettingsModel;
import com.veldarex.lastgrab.services.DialogService;
import com.veldarex.lastgrab.services.SettingsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.veldarex.lastgrab.AppHost.afterEachMessage;
import static com.veldarex.lastgrab.AppHost.launch;
import static com.veldarex.lastgrab.AppHost.signUp;
import static com.veldarex.lastgrab.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the settings keep survives a restart of the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsKeptTest {

    /**
     * A first run sees the tutorial, signs up, has its position read and answers the rate-us
     * question; after a restart the splash opens the main page, which greets the user, the kept
     * token and position serve the loads, and the question stays answered.
     */
    @Test
    public void settingsSurviveRestart() {
        Application app = RuntimeEnvironment.getApplication();
        // Permission, an enabled GPS provider and a last known location are all set before the
        // first launch, so that launch can read the position at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.3326);
        here.setLongitude(18.0649);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Activity tutorial = launch();
        assertTrue(tutorial instanceof TutorialActivity);
        // Exact double equality holds because the same literal 59.3326 is what the shadow hands
        // back.
        assertTrue(AppHost.idleUntil(() -> SettingsService.settings.locationLatitude == 59.3326, 5000));

        // Signs up on a separately built LoginSignUpActivity, not one reached through the
        // tutorial.
        signUp(Robolectric.buildActivity(LoginSignUpActivity.class).setup().get(), "Anna Berg");

        DialogService rateUs = new DialogService();
        rateUs.simpleMessage = tutorial.getString(R.string.rate_us_text_desc);
        rateUs.createDialog(DialogTypeModel.DIALOG_SIMPLE_MESSAGE_RATE_US, tutorial);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(500);
        // A started activity whose URI uses the market scheme shows the positive answer was taken.
        // The check on applicationWasRated after the restart relies on that.
        assertEquals("market", shadowOf(tutorial).getNextStartedActivity().getData().getScheme());

        List<String> messages = new ArrayList<>();
        // Registered before restartApp, so messages sent while onCreate runs are not missed.
        BroadcastReceiver receiver = afterEachMessage(messages::add);
        restartApp();
        assertTrue(AppHost.idleUntil(() -> messages.contains("done-loading-CAMPAIGNS")
                && messages.contains("done-loading-FAVORITES") && messages.contains("done-loading-BOOKINGS"), 10000));
        // Unregistered once the wait is over, so later broadcasts don't keep filling the list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertTrue(SettingsService.settings.applicationWasRated);
        // settings was replaced by a new SettingsModel during the restart, so this latitude was
        // read back from storage.
        assertEquals(59.3326, SettingsService.settings.locationLatitude, 0);
        // Only the campaign with ID 1 is checked, for a distance of 2000 give or take 200. If no
        // campaign has that ID, the loop checks nothing.
        for (CampaignModel campaign : LastGrabApplication.locationService.getCampaigns()) {
            if (campaign.CampaignID == 1) {
                assertEquals(2000, campaign.Distance, 200);
            }
        }

        // The second launch opens MainActivity rather than the tutorial, because the first run has
        // already been seen.
        Activity main = launch();
        assertTrue(main instanceof MainActivity);
        // The greeting puts the name's second word on a new line, so "Anna Berg" shows as "Hello
        // Anna\nBerg". trim removes surrounding whitespace.
        assertEquals("Hello Anna\nBerg", text(main, R.id.main_activity_hello_text).trim());
    }

    /** A new process: the app's statics start empty, then Android creates the application again. */
    private static void restartApp() {
        // All three statics are cleared before onCreate runs, so afterwards they hold only what
        // onCreate and the stored values rebuild.
        SettingsService.settings = new SettingsModel();
        LastGrabApplication.serviceConnected = false;
        LastGrabApplication.locationService = null;
        RuntimeEnvironment.getApplication().onCreate();
    }
}
