/*
 * Shows the preferences screen from R.xml.settings, bound to the "SaAppSettings" file that
 * AppSettings reads, so the preferences and AppSettings share the same keys. Three boolean
 * preferences use this fragment as their change listener. It copies the new value into
 * app.settings and saves, and for the status bar setting it also refreshes the notification. The
 * other entries are actions: a version summary, an email chooser, a more-apps link and a
 * remove-ads entry that reopens MainActivity with a purchase flag. The last two are removed when
 * the app has no more apps or when adsMode is 1.
 */
package com.cyvania.splendshot;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    SettingsActivity activity;
    SplendshotApp app;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        activity = (SettingsActivity)getActivity();
        app = (SplendshotApp)activity.getApplication();

        // This must run before addPreferencesFromResource, so the inflated preferences read and
        // write this file rather than the default one.
        getPreferenceManager().setSharedPreferencesName("SaAppSettings");
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);

        addPreferencesFromResource(R.xml.settings);

        activity.setTitle(R.string.settings);
        setupPreferences();
    }

    void setupPreferences() {
        Preference setting;

        setting = findPreference("ShowStatusBar");
        initPreference(setting);

        setting = findPreference("SoundOnScreenshot");
        initPreference(setting);

        setting = findPreference("VibrateOnScreenshot");
        initPreference(setting);

        setting = findPreference("VersionName");
        initPreference(setting);

        // Opens a chooser for a support email. If no activity can handle it, the exception is
        // swallowed and nothing happens.
        setting = findPreference("ContactUs");
        setting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.splendshot_app_name));
                try {
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_us)));
                } catch (ActivityNotFoundException ex) {
                }
                return false;
            }
        });

        Preference prefMoreApps = findPreference("MoreApps");
        // Without more apps the entry is removed from its category; otherwise it gets a click
        // handler.
        if (!app.hasMoreApps())
            ((PreferenceCategory) findPreference("SettsAboutCategory")).removePreference(prefMoreApps);
        else
            prefMoreApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    app.openMoreApps();
                    return false;
                }
            });

        Preference prefRemoveAds = findPreference("RemoveAds");
        // adsMode 1 hides the remove-ads entry. Any other value keeps it and attaches the purchase
        // handler.
        if (app.settings.adsMode == 1)
            ((PreferenceCategory) findPreference("GeneralCategory")).removePreference(prefRemoveAds);
        else
            prefRemoveAds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Closes settings and starts MainActivity with RUN_BUY_INTENT set to true.
                    activity.finish();
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra("RUN_BUY_INTENT", true);
                    startActivity(intent);
                    return false;
                }
            });
    }

    /**
     * Sets the summary to the version label followed by the package's version name. Any failure is
     * printed and the summary is left as it was.
     */
    void showVersionName() {
        try {
            Preference setting = findPreference("VersionName");

            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String versionName = pInfo.versionName;
            setting.setSummary(getResources().getString(R.string.version) + " " + versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String prefKey = preference.getKey();

        // The casts below assume these three keys are boolean preferences. For any other key, only
        // saveSettings runs.
        if (prefKey.equals("ShowStatusBar")) {
            app.settings.showStatusBar = (Boolean) newValue;
            // Refreshes the notification so the new status bar choice takes effect.
            app.updateNotification();
        }
        else if (prefKey.equals("SoundOnScreenshot"))
            app.settings.soundOnScreenshot = (Boolean) newValue;
        else if (prefKey.equals("VibrateOnScreenshot"))
            app.settings.vibrateOnScreenshot = (Boolean) newValue;

        app.settings.saveSettings();

        return true;
    }

    /**
     * Registers this fragment as the change listener. The three boolean keys get their current
     * field value as their default, and VersionName gets its summary instead.
     */
    void initPreference(Preference p) {
        String prefKey = p.getKey();
        p.setOnPreferenceChangeListener(this);

        if (prefKey.equals("ShowStatusBar"))
            p.setDefaultValue(app.settings.showStatusBar);
        else
        if (prefKey.equals("SoundOnScreenshot"))
            p.setDefaultValue(app.settings.soundOnScreenshot);
        else
        if (prefKey.equals("VibrateOnScreenshot"))
            p.setDefaultValue(app.settings.vibrateOnScreenshot);
        else
        if (prefKey.equals("VersionName")) {
            showVersionName();
        }
    }
}
