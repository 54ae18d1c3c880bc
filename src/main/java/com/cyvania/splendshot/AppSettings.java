/*
 * Holds the app's user settings, plus its rating and ads bookkeeping, as public fields stored in
 * the "SaAppSettings" preference file through the inherited getPref/putPref helpers. The
 * constructor loads every value, writes the user-facing ones straight back, and records the first
 * launch time once. Other code changes the fields and then calls saveSettings or putPref to
 * persist them.
 */
package com.cyvania.splendshot;

import android.content.Context;
import android.os.Environment;

public class AppSettings extends com.cyvania.shared.BaseSettings {

    public String screenshotsFolder = "";
    public boolean showStatusBar = true;
    public boolean soundOnScreenshot = true;
    public boolean vibrateOnScreenshot = true;
    /**
     * The constructor overwrites these initial values. For a missing ScreenDelay key the value
     * loaded is 5.
     */
    public int screenDelay = 0;
    public int lastNotificationId = 10;

    public AppSettings(SplendshotApp pApp) {
        super(pApp);
        loadSettings(pApp);
        // Writing back right after loading stores defaults for keys that were missing, so on a
        // first run ScreenDelay is written as 5.
        saveSettings();
        // This stays 0 only while the key has never been stored, so the timestamp is written once
        // and kept on later launches.
        if (firstLaunchMillis == 0L) {
            firstLaunchMillis = System.currentTimeMillis(); //First registered launch.
            putPref("FirstRegisteredLaunchMillis", firstLaunchMillis);
        }
    }

    public boolean isRatePromptDue() {
        // For example, with a first launch at time t ms, the prompt becomes due once the clock
        // passes t + 600000.
        return System.currentTimeMillis() > (firstLaunchMillis + 10 * 60 * 1000 /* 10 min.*/);
    }

    public void loadSettings(SplendshotApp app) {
        // The name matches the one SettingsFragment uses.
        prefs = app.getSharedPreferences("SaAppSettings", Context.MODE_PRIVATE);
        // If resolving the external storage path throws, the default is the empty string.
        screenshotsFolder = getPref("ScreenshotsFolder", getDefaultScreenshotsFolder());
        showStatusBar = getPref("ShowStatusBar", true);
        soundOnScreenshot = getPref("SoundOnScreenshot", true);
        vibrateOnScreenshot = getPref("VibrateOnScreenshot", true);
        screenDelay = getPref("ScreenDelay", 5);

        // saveSettings does not write the keys from here down, so any change to them must be
        // stored with putPref directly, as the constructor does for FirstRegisteredLaunchMillis.
        firstLaunchMillis = getPref("FirstRegisteredLaunchMillis", 0L);
        ratingConditionAppSpecific = getPref("RatingConditionAppSpecific", false);
        lastAskForRateMillis = getPref("LastAskForRateMillis", 0L);
        lastNotificationId = getPref("LastNotfID", 10);

        adsMode = getPref("MonetizerAdsMode", 0);
        removeAdsLastCheckMillis = getPref("MonetizerRemoveAdsLastCheckMillis", 0L);
        removeAdsLastRequestMillis = getPref("MonetizerRemoveAdsLastRequestMillis", 0L);
    }

    /**
     * Returns the external storage root plus "/Pictures/Screenshots". Any exception is printed and
     * "" is returned.
     */
    String getDefaultScreenshotsFolder() {
        String folder = "";
        try {
            folder = Environment.getExternalStorageDirectory().getPath() + "/Pictures/Screenshots";
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return folder;
    }

    /**
     * Writes only the five user-facing settings, taking each value from its current field.
     */
    public void saveSettings() {
        putPref("ScreenDelay", screenDelay);
        putPref("ScreenshotsFolder", screenshotsFolder);
        putPref("ShowStatusBar", showStatusBar);
        putPref("SoundOnScreenshot", soundOnScreenshot);
        putPref("VibrateOnScreenshot", vibrateOnScreenshot);
    }
}
