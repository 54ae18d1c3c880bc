/*
 * Hosts the settings screen by placing a SettingsFragment under a toolbar, and intercepts both the
 * toolbar Up button and the Back key. Either exit may first show a rating prompt through
 * ExitDialog and then an interstitial ad. Navigation to the parent happens at once when no ad is
 * shown, or from the ad listener once the ad closes.
 */
package com.cyvania.splendshot;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.cyvania.common.ExitDialog;

public class SettingsActivity extends android.support.v7.app.AppCompatActivity {
    public SplendshotApp app;
    InterstitialAd interstitialAd;
    Toolbar toolbar;
    SettingsFragment settingsFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = (SplendshotApp)getApplication();

        setContentView(R.layout.activity_setts);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);

        settingsFragment = new SettingsFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.frameSetts, settingsFragment)
                .commit();

        // The listener's onAdClosed carries out the deferred Up navigation whenever either exit
        // path has shown the ad.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.ad_id_interstitial));
        final SettingsActivity activity = this;
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                NavUtils.navigateUpFromSameTask(activity);
            }
        });
        app.loadInterstitial(interstitialAd);

        // Sets the toolbar as the action bar a second time, now also showing the Up arrow.
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = true;
        if (item.getItemId() == android.R.id.home) {
            ExitDialog exitDialog;
            exitDialog = new ExitDialog();
            // If a rating prompt is due and the exit dialog shows, the tap is consumed and nothing
            // else runs. Otherwise the interstitial is tried, and navigateUpFromSameTask runs only
            // when no ad is shown.
            if (app.settings.isRatePromptDue()) r = exitDialog.show(this, app, app.settings, app.settings.ratingConditionAppSpecific);
            else r = false;

            if (r) return true;
            if (!app.showInterstitial(interstitialAd)) {
                NavUtils.navigateUpFromSameTask(this);
                return true;
            }
        }
        // Reached when an ad was shown, in which case its close listener navigates later, or for
        // any other menu item.
        r = super.onOptionsItemSelected(item);
        return r;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean r = true;
        // Only the release of Back is handled here. The press and every other key go to super, so
        // onBackPressed is never reached through this path.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            ExitDialog exitDialog;
            exitDialog = new ExitDialog();
            // r becomes false when the rating dialog appears, and also when an ad is shown, so the
            // method returns true only when it navigated up directly.
            if (app.settings.isRatePromptDue()) r = !exitDialog.show(this, app, app.settings, app.settings.ratingConditionAppSpecific);
            else r = true;

            if (r) {
                if (!app.showInterstitial(interstitialAd)) NavUtils.navigateUpFromSameTask(this);
                else r = false;
            }
        }
        else r = super.dispatchKeyEvent(event);
        return r;
    }
}
