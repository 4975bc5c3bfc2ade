/*
 * Keeps the app's settings in one static SettingsModel that any class reads and changes directly,
 * and stores it as Gson JSON under a single SharedPreferences key. loadSettings has to run first,
 * because saveSettings reaches the preferences through the context it keeps.
 */
package com.veldarex.lastgrab.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.veldarex.lastgrab.models.SettingsModel;

/**
 * Holds the app settings, kept as Gson JSON in SharedPreferences across restarts.
 */
public class SettingsService {

    private static final String PREFERENCES_NAME = "lastGrabSettings";
    private static final String KEY_SETTINGS = "settings";

    public static SettingsModel settings = new SettingsModel();

    private static Context mContext;

    /**
     * Called at app start; keeps the application context for saveSettings.
     */
    public static void loadSettings(Context context) {
        mContext = context.getApplicationContext();
        String json = getPreferences().getString(KEY_SETTINGS, null);
        SettingsModel loaded = json != null ? new Gson().fromJson(json, SettingsModel.class) : null;
        // No stored key, or JSON that Gson reads as null, falls back to a fresh default model.
        settings = loaded != null ? loaded : new SettingsModel();
    }

    public static void saveSettings() {
        getPreferences().edit().putString(KEY_SETTINGS, new Gson().toJson(settings)).commit();
    }

    private static SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
