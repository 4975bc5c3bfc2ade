package com.veldarex.lastgrab.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.reflect.TypeToken;
import com.veldarex.lastgrab.models.ApiResponseModel;

/**
 * Gets the push token from Google Play services, keeps it in the settings and registers it with
 * the API together with the stored position.
 */
public class PushRegistrationIntentService extends IntentService {

    private static final String TAG = PushRegistrationIntentService.class.getSimpleName();
    /**
     * The sender the push token is made for.
     */
    private static final String SENDER_ID = "lastgrab-push-sender";

    public PushRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token;
        try {
            token = InstanceID.getInstance(this).getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        } catch (Exception ex) {
            Log.e(TAG, "No push token: " + ex.getMessage());
            return;
        }
        SettingsService.settings.pushNotificationsToken = token;
        SettingsService.saveSettings();

        // The application context keeps WebService from showing messages for this request.
        new WebService(getApplicationContext()).apiRegisterPushForToken(getApplicationContext(), null, token,
                "" + SettingsService.settings.locationLatitude, "" + SettingsService.settings.locationLongitude,
                new WebService.ProcessResponse<Object>() {
                    @Override
                    public void onSuccess(ApiResponseModel<Object> result) {
                        SettingsService.settings.sentTokenToServer = true;
                        SettingsService.saveSettings();
                    }

                    @Override
                    public void onError(ApiResponseModel<Object> result) {
                    }
                }, new TypeToken<ApiResponseModel<Object>>() {}.getType(), false);
    }
}
