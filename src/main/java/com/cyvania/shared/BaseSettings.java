package com.cyvania.shared;

import android.content.SharedPreferences;

/**
 * Stored settings shared by the maker's apps. prefs is opened by the app's own settings class;
 * every put is written at once.
 */
public class BaseSettings {
    public SharedPreferences prefs;

    public long firstLaunchMillis = 0L;
    public long lastAskForRateMillis = 0L;
    public long removeAdsLastCheckMillis = 0L;
    public long removeAdsLastRequestMillis = 0L;
    public boolean ratingConditionAppSpecific = false;
    /**
     * 1 is ad-free; any other value shows ads.
     */
    public int adsMode = 0;

    public BaseSettings(BaseApp app) {}

    public String getPref(String key, String defValue) { return prefs.getString(key, defValue); }

    public boolean getPref(String key, boolean defValue) { return prefs.getBoolean(key, defValue); }

    public int getPref(String key, int defValue) { return prefs.getInt(key, defValue); }

    public long getPref(String key, long defValue) { return prefs.getLong(key, defValue); }

    public void putPref(String key, String value) { prefs.edit().putString(key, value).commit(); }

    public void putPref(String key, boolean value) { prefs.edit().putBoolean(key, value).commit(); }

    public void putPref(String key, int value) { prefs.edit().putInt(key, value).commit(); }

    public void putPref(String key, long value) { prefs.edit().putLong(key, value).commit(); }
}
