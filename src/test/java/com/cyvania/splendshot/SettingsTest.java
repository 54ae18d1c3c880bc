/*
 * Covers the settings screen, the exit and rating dialog, ad removal and the more-apps entry. Each
 * test starts MainActivity and opens SettingsActivity from its menu, then reads back preferences,
 * notifications, started intents and view visibility. Notification state comes from the shadow
 * NotificationManager. Ownership of the remove-ads item is set through the static
 * InAppBillingService and reset after each test.
 */
package com.cyvania.splendshot;

import static com.cyvania.splendshot.UiHelper.grantedApp;
import static com.cyvania.splendshot.UiHelper.idleMain;
import static com.cyvania.splendshot.UiHelper.latestDialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.view.KeyEvent;
import android.view.View;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    SplendshotApp app;
    ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = grantedApp();
        // A shadow over the notification manager, used to check whether the status-bar
        // notification with id 1 is posted.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() { InAppBillingService.setOwned(app.removeAdsSku, false); }

    MainActivity startMain() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * Opens settings through the main screen's menu item, builds it from the intent that main
     * started, and runs pending main-thread work before it is returned.
     */
    SettingsActivity openSettings(MainActivity main) {
        main.toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idleMain();
        return settings;
    }

    /**
     * Looks a preference up by its key in the settings fragment; it is null when the screen has
     * removed that entry.
     */
    Preference preference(SettingsActivity settings, String key) { return settings.settingsFragment.findPreference(key); }

    /** Lets a market app answer the maker's page, as an installed store would. */
    void installMarket() {
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.example.market";
        market.activityInfo.name = "Market";
        // Registers a resolver entry for the market search intent, so the package manager reports
        // an app that can open it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=com.cyvania")), market);
    }

    @Test
    public void settingsShowAndStoreTheChecksAndTheAboutEntries() {
        SettingsActivity settings = openSettings(startMain());
        CheckBoxPreference statusBar = (CheckBoxPreference) preference(settings, "ShowStatusBar");
        // The status-bar check starts on with notification 1 posted; unchecking cancels the
        // notification and stores false, and checking again posts it again.
        assertTrue(statusBar.isChecked());
        assertNotNull(notifications.getNotification(1));
        statusBar.performClick();
        assertNull(notifications.getNotification(1));
        assertFalse(app.settings.prefs.getBoolean("ShowStatusBar", true));
        statusBar.performClick();
        assertNotNull(notifications.getNotification(1));

        for (String key : new String[] { "SoundOnScreenshot", "VibrateOnScreenshot" }) {
            assertTrue(((CheckBoxPreference) preference(settings, key)).isChecked());
            preference(settings, key).performClick();
            assertFalse(app.settings.prefs.getBoolean(key, true));
        }
        // The click also updates the app's in-memory settings, not just the stored preference.
        assertFalse(app.settings.soundOnScreenshot);
        assertFalse(app.settings.vibrateOnScreenshot);

        assertEquals("Version 1.0", preference(settings, "VersionName").getSummary());
        // No market app is installed in this test, so the more-apps entry is expected to be
        // absent.
        assertNull(preference(settings, "MoreApps"));
        preference(settings, "ContactUs").performClick();
        // Contact opens a chooser whose target intent carries the mail type.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
    }

    @Test
    public void settingsUpGoesToMainAndAsksBeforeLeavingOnceRatingIsDue() {
        // The system's side of up navigation, which Robolectric leaves out: it is told where up leads.
        final Intent[] up = new Intent[1];
        // Installs a proxy controller that records the Intent given to navigateUpTo as its second
        // argument and returns the type's default value for every other call. The previous
        // controller is kept so it can be put back.
        IActivityClientController system = ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                IActivityClientController.class.getClassLoader(), new Class<?>[] { IActivityClientController.class }, (proxy, method, args) -> {
                    if (method.getName().equals("navigateUpTo")) up[0] = (Intent) args[1];
                    return ReflectionHelpers.defaultValueForType(method.getReturnType().getName());
                }));
        SettingsActivity settings = openSettings(startMain());
        shadowOf(settings).clickMenuItem(android.R.id.home);
        // Restored right after the click, so later activities go back to the controller that was
        // there before.
        ActivityClient.setActivityClientController(system);
        assertEquals(MainActivity.class.getName(), up[0].getComponent().getClassName());

        // Moving the first launch eleven minutes back makes rating due. Back then keeps settings
        // open and shows a dialog instead of finishing.
        app.settings.firstLaunchMillis = System.currentTimeMillis() - 11 * 60 * 1000;
        settings = openSettings(startMain());
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(settings.isFinishing());
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void exitDialogFinishesAndOffersRateAfterAScreenshot() {
        MainActivity main = startMain();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = latestDialog();
        // Before any screenshot condition is met the exit dialog hides its neutral rate button,
        // and its positive button finishes main.
        assertEquals(View.GONE, exit.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain();
        assertTrue(main.isFinishing());

        // With the condition set, the neutral button opens the market URL and stores the time of
        // the rating request.
        app.settings.ratingConditionAppSpecific = true;
        main = startMain();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idleMain();
        assertEquals(Uri.parse(app.marketUrl), shadowOf(main).getNextStartedActivity().getData());
        assertTrue(app.settings.prefs.getLong("LastAskForRateMillis", 0) > 0);
    }

    @Test
    public void unpaidRemoveAdsKeepsAdsAndOwnedRemoveAdsHidesThem() {
        MainActivity main = startMain();
        View banner = main.findViewById(R.id.avMain);
        assertEquals(View.VISIBLE, banner.getVisibility());
        SettingsActivity settings = openSettings(main);
        // Without ownership, the remove-ads entry closes settings and sends main an intent flagged
        // RUN_BUY_INTENT.
        preference(settings, "RemoveAds").performClick();
        assertTrue(settings.isFinishing());
        Intent buy = shadowOf(settings).getNextStartedActivity();
        assertTrue(buy.getBooleanExtra("RUN_BUY_INTENT", false));
        // Main built with that intent records the request time and keeps ads mode 0, so the banner
        // and the remove-ads menu item stay visible.
        main = Robolectric.buildActivity(MainActivity.class, buy).setup().get();
        assertTrue(app.settings.prefs.getLong("MonetizerRemoveAdsLastRequestMillis", 0) > 0);
        assertEquals(0, app.settings.prefs.getInt("MonetizerAdsMode", -1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.avMain).getVisibility());
        assertTrue(main.toolbar.getMenu().findItem(R.id.action_remove_ads).isVisible());

        // Once the item is owned, a new main stores ads mode 1 and hides the banner, the menu item
        // and the settings entry. The gallery's banner is hidden too, and the interstitial is not
        // shown.
        InAppBillingService.setOwned(app.removeAdsSku, true);
        main = startMain();
        assertEquals(1, app.settings.prefs.getInt("MonetizerAdsMode", -1));
        assertEquals(View.GONE, main.findViewById(R.id.avMain).getVisibility());
        assertFalse(main.toolbar.getMenu().findItem(R.id.action_remove_ads).isVisible());
        assertNull(preference(openSettings(main), "RemoveAds"));
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        assertEquals(View.GONE, gallery.findViewById(R.id.avGallery).getVisibility());
        assertFalse(app.showInterstitial(gallery.interstitialAd));
    }

    @Test
    public void moreAppsShowsOnlyWithAMarketAndOpensIt() {
        // Hidden while nothing resolves the market intent; after installMarket, both the menu item
        // and the settings entry open the market search.
        assertFalse(startMain().toolbar.getMenu().findItem(R.id.action_more_apps).isVisible());
        installMarket();
        MainActivity main = startMain();
        assertTrue(main.toolbar.getMenu().findItem(R.id.action_more_apps).isVisible());
        main.toolbar.getMenu().performIdentifierAction(R.id.action_more_apps, 0);
        assertEquals("market://search?q=com.cyvania", shadowOf(main).getNextStartedActivity().getDataString());
        SettingsActivity settings = openSettings(main);
        preference(settings, "MoreApps").performClick();
        assertEquals("market://search?q=com.cyvania", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
