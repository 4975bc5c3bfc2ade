package com.veldarex.lastgrab;

import android.content.ComponentName;

import com.veldarex.lastgrab.services.LocationService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The application Robolectric creates in tests: LastGrabApplication with the host's part that
 * Android does and Robolectric does not. The stand-in API runs first, so WebService points at it;
 * the LocationService binder is handed over before LastGrabApplication binds, and the service is
 * created before the connection reaches the application.
 */
public class TestLastGrabApplication extends LastGrabApplication {

    @Override
    public void onCreate() {
        AppHost.startApi();
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, LocationService.class), service.get().onBind(null));
        super.onCreate();
        service.create();
    }
}
