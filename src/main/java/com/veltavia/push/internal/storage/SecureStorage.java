package com.veltavia.push.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.veltavia.push.VeltaviaConfig;

import java.util.UUID;

/**
 * The SDK's state in the app's private SharedPreferences: the saved config, the user, the FCM
 * token, the geofence flag and an installation id. One instance per process.
 *
 * Java with getters and setters, so Kotlin callers can use either the property or the getter form.
 */
public final class SecureStorage {

    private static final String PREFS = "veltavia_push";
    private static final String KEY_BASE_URL = "baseUrl";
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_SDK_KEY = "sdkKey";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_DEBUG = "debug";
    private static final String KEY_USER_REF = "userRef";
    private static final String KEY_FCM_TOKEN = "fcmToken";
    private static final String KEY_GEOFENCE = "geofenceEnabled";
    private static final String KEY_INSTALLATION_ID = "installationId";

    private static volatile SecureStorage instance;

    private final SharedPreferences prefs;

    private SecureStorage(Context app) {
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static SecureStorage get(Context context) {
        if (instance == null) {
            synchronized (SecureStorage.class) {
                if (instance == null) instance = new SecureStorage(context.getApplicationContext());
            }
        }
        return instance;
    }

    public void saveConfig(VeltaviaConfig config) {
        prefs.edit()
                .putString(KEY_BASE_URL, config.getBaseUrl())
                .putString(KEY_APP_ID, config.getAppId())
                .putString(KEY_SDK_KEY, config.getSdkKey())
                .putString(KEY_USERNAME, config.getUsername())
                .putBoolean(KEY_DEBUG, config.getDebug())
                .apply();
    }

    /** A config counts as saved once its base URL and username are there, which the API client needs. */
    public boolean hasConfig() {
        return getBaseUrl() != null && getUsername() != null;
    }

    public String getBaseUrl() { return prefs.getString(KEY_BASE_URL, null); }
    public String getAppId() { return prefs.getString(KEY_APP_ID, null); }
    public String getSdkKey() { return prefs.getString(KEY_SDK_KEY, null); }
    public String getUsername() { return prefs.getString(KEY_USERNAME, null); }
    public boolean getDebug() { return prefs.getBoolean(KEY_DEBUG, false); }

    public String getUserRef() { return prefs.getString(KEY_USER_REF, null); }
    public void setUserRef(String value) { prefs.edit().putString(KEY_USER_REF, value).apply(); }

    public String getFcmToken() { return prefs.getString(KEY_FCM_TOKEN, null); }
    public void setFcmToken(String value) { prefs.edit().putString(KEY_FCM_TOKEN, value).apply(); }

    public boolean getGeofenceEnabled() { return prefs.getBoolean(KEY_GEOFENCE, false); }
    public void setGeofenceEnabled(boolean value) { prefs.edit().putBoolean(KEY_GEOFENCE, value).apply(); }

    /** Made once, on first use, and kept across sessions. */
    public synchronized String getInstallationId() {
        String id = prefs.getString(KEY_INSTALLATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALLATION_ID, id).apply();
        }
        return id;
    }

    /** Forgets the user and the token; the config, the installation id and the geofence flag stay. */
    public void clearSession() {
        prefs.edit().remove(KEY_USER_REF).remove(KEY_FCM_TOKEN).apply();
    }
}
