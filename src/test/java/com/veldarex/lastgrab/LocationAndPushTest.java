package com.veldarex.lastgrab;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;

import com.veldarex.lastgrab.activities.CampaignsActivity;
import com.veldarex.lastgrab.activities.MainActivity;
import com.veldarex.lastgrab.services.SettingsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static com.veldarex.lastgrab.AppHost.openCategory;
import static com.veldarex.lastgrab.AppHost.openCities;
import static com.veldarex.lastgrab.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The position asked for on resume, read from the device's providers and used for
 * the distances; the push token registered with the stand-in API when the main page starts.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationAndPushTest {

    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

    /** Asked 500 ms after resume, after a denial only on the next resume; once granted the GPS fix is kept and sent. */
    @Test
    public void grantedLocationIsKeptAndDrivesTheDistancesShown() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = AppHost.loaded(controller.get());
        AppHost.idleFor(500);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertNotNull(asked);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        main.onRequestPermissionsResult(asked.requestCode, FINE, new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.idleFor(500);
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
        controller.pause().resume();
        AppHost.idleFor(500);
        assertNotSame(asked, shadowOf(main).getLastRequestedPermission());

        shadowOf(app).grantPermissions(FINE);
        main.onRequestPermissionsResult(asked.requestCode, FINE, new int[]{PackageManager.PERMISSION_GRANTED});
        // 2500.3 m north of Lotus Kök (59.3150/18.0720) on the stand-in's 6371 km sphere
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.3150 + Math.toDegrees(2500.3 / 6371000));
        fix.setLongitude(18.0720);
        shadowOf(lm).simulateLocation(fix);
        AppHost.idleFor(200);
        assertEquals(fix.getLatitude(), SettingsService.settings.locationLatitude, 1e-9);
        assertEquals(18.0720, SettingsService.settings.locationLongitude, 1e-9);

        // The next campaigns load (choosing the city again) sends it; the Asian campaigns are Lotus Kök's
        openCities(main).getChildAt(0).performClick();
        assertTrue(AppHost.idleUntil(() -> LastGrabApplication.getRemainingApiRequests() == 0, 20000));
        CampaignsActivity campaigns = openCategory(main, "Asian");
        RecyclerView list = (RecyclerView) campaigns.findViewById(R.id.campaigns_activity_campaigns_recycler_view);
        assertTrue(AppHost.idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null, 20000));
        assertEquals("2.50 km", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.item_campaign_distance));
    }

    /** The main page starts the registration; the token is kept and registered with the API. */
    @Test
    public void mainPageRegistersThePushToken() {
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.runStartedServices();
        String token = SettingsService.settings.pushNotificationsToken;
        assertFalse(token.isEmpty());
        assertTrue(AppHost.idleUntil(() -> SettingsService.settings.sentTokenToServer, 20000));
        Map<String, String> registered = ReflectionHelpers.getField(AppHost.api, "mPushRegistrations");
        assertTrue(registered.containsKey(token));
    }
}
