/*
 * Base Application that each app subclasses: onCreate first lets the subclass fill in its market
 * and ad configuration through initConfig, then builds the shared formatters and parser. It also
 * carries helpers the screens call: permission checks and requests, toasts and dp conversion, the
 * maker's other apps on the market (which need an activity passed in earlier through
 * attachActivity), and banner and interstitial ads. Every ad helper first asks adsEnabled, so a
 * subclass that overrides it turns all ads on or off in one place.
 */
package com.cyvania.shared;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.cyvania.common.AdCallback;
import com.cyvania.common.AppResources;
import com.cyvania.common.PermissionListener;
import com.cyvania.utils.DateLabelFormatter;
import com.cyvania.utils.NumberParser;
import com.cyvania.utils.TextFormatter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Application base shared by the maker's apps: the app's market configuration, formatters,
 * permission requests, the maker's other apps and the ads.
 */
public abstract class BaseApp extends Application {
    /**
     * Left at 0 and the string fields left empty unless initConfig sets them.
     */
    public int appCode;
    public String marketUrl = "";
    public String removeAdsSku = "";
    public String adMobAppId = "";
    public String base64PublicKey = "";
    /**
     * Not read or written by any method here.
     */
    public long lastBillingInitTime = 0;
    public DateLabelFormatter dateFormatter;
    public TextFormatter textFormatter;
    public NumberParser numberParser;
    /**
     * Package-private and null until attachActivity runs; openMoreApps depends on it.
     */
    Activity activity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the formatters are created, so the subclass's configuration is already in
        // place when they are built.
        initConfig();
        dateFormatter = new DateLabelFormatter(this);
        textFormatter = new TextFormatter();
        numberParser = new NumberParser();
    }

    public abstract void initConfig();

    public boolean adsEnabled() {
        // Always true here; subclasses can override it, and loadBannerAd, loadInterstitial and
        // showInterstitial all follow it.
        return true;
    }

    /**
     * Keeps the activity in front, which openMoreApps starts from.
     */
    public void attachActivity(Activity a) {
        activity = a;
    }

    public void showToast(int id) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }

    public int dpToPx(int dp) {
        // Rounds to the nearest pixel: at density 2.75, 10 dp is 27.5 and gives 28; at density 1,
        // dp and px are equal.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public boolean hasPermissions(String[] perms) {
        // Stops at the first permission not granted; an empty array grants nothing to check and so
        // returns true.
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * Where the system says a rationale is due, a dialog explains the request first; its Cancel
     * counts as a denial. The result reaches the activity's onRequestPermissionsResult with code.
     */
    public void requestPermissionsWithRationale(final String[] perms, String title, String message,
                                                final PermissionListener listener, final Activity activity, final int code) {
        boolean rationale = false;
        // The |= does not short-circuit, so every permission is asked; one that needs a rationale
        // is enough to show the dialog.
        for (String perm : perms) rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);

        if (!rationale) {
            // With no rationale due, the system prompt appears at once and the listener is not
            // called here; the answer arrives only in the activity's onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, perms, code);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK goes on to the same system request as the no-rationale path, with the
                        // same code.
                        ActivityCompat.requestPermissions(activity, perms, code);
                    }
                })
                .setNegativeButton(AppResources.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this path reaches the listener; onGranted is never called from this
                        // method.
                        listener.onDenied();
                    }
                })
                .show();
    }

    /**
     * The market page that lists the maker's apps.
     */
    Intent moreAppsIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=com.cyvania"));
    }

    public boolean hasMoreApps() {
        // True when at least one installed activity can handle the market search URI.
        return getPackageManager().queryIntentActivities(moreAppsIntent(), 0).size() > 0;
    }

    public void openMoreApps() {
        // Starts from the attached activity, so attachActivity must have run first.
        activity.startActivity(moreAppsIntent());
    }

    public void loadBannerAd(AdView adView) {
        // When ads are off the banner is not requested and takes no space in the layout.
        if (adsEnabled()) adView.loadAd();
        else adView.setVisibility(View.GONE);
    }

    public void loadBannerAdWithCallback(AdView adView, AdCallback callback) {
        loadBannerAd(adView);
        // Runs as soon as loadBannerAd returns, whether the ad was requested or the view was
        // hidden.
        callback.onFinished();
    }

    public String getAdUnitId(int id) {
        // The id is a string resource, so each app keeps its ad unit ids among its own resources.
        return getString(id);
    }

    public void loadInterstitial(InterstitialAd ad) {
        // When ads are off nothing is loaded, which makes showInterstitial return false later
        // because the ad is not loaded.
        if (adsEnabled()) ad.loadAd();
    }

    /**
     * True when a loaded interstitial was shown; its listener then takes over.
     */
    public boolean showInterstitial(InterstitialAd ad) {
        // Also false when adsEnabled is true but the ad is still loading or failed to load.
        if (!adsEnabled() || !ad.isLoaded()) return false;
        ad.show();
        return true;
    }
}
