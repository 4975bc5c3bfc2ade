package com.veldarex.lastgrab;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.widget.SwipeRefreshLayout;

import com.facebook.CallbackManager;
import com.veldarex.lastgrab.models.BroadcastActionModel;
import com.veldarex.lastgrab.services.LocationService;
import com.veldarex.lastgrab.services.SettingsService;
import com.veldarex.lastgrab.services.VolleyServiceSingleton;

/**
 * Loads settings, fonts and Volley at start and binds LocationService, which the screens reach
 * through the statics below once serviceConnected is true.
 */
public class LastGrabApplication extends Application {

    public static boolean serviceConnected = false;
    public static LocationService locationService;
    public static SwipeRefreshLayout swiper;
    public static SwipeRefreshLayout swiperBookings;
    public static BroadcastActionModel closeAction;

    private static CallbackManager mCallbackManager;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            locationService = ((LocationService.LocalBinder) binder).getService();
            serviceConnected = true;
            locationService.loadCities();
            locationService.loadFavorites();
            locationService.loadBookings();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        SettingsService.loadSettings(this);
        Constants.loadFonts(this);
        VolleyServiceSingleton.init(this);
        bindService(new Intent(this, LocationService.class), mConnection, BIND_AUTO_CREATE);
    }

    /**
     * API loads still in flight; 0 while the service is not bound.
     */
    public static int getRemainingApiRequests() {
        return serviceConnected ? locationService.getRemainingApiRequests() : 0;
    }

    /**
     * Has the service announce each load's state again, so a resumed screen refreshes.
     */
    public static void checkLoadingStatus() {
        if (serviceConnected) {
            locationService.checkLoadingStatus();
        }
    }

    /**
     * One Facebook callback manager for the share dialogs, made on first use.
     */
    public static CallbackManager getFacebookCallBackManager() {
        if (mCallbackManager == null) {
            mCallbackManager = CallbackManager.Factory.create();
        }
        return mCallbackManager;
    }
}
