/*
 * Home screen: starts billing and the banner ad, obtains storage permission, and launches screen
 * capture from the take-screen button. Capture runs after the button animation ends. It first
 * checks storage permission, then overlay permission on Android M and later (request 181), then
 * asks for capture consent, whose result under request 180 builds the MediaProjection and opens
 * the capture-method dialog. Storage requests use code 10 and end in StoragePermissionHandler,
 * which prepares the default folder and restarts the activity. RUN_BUY_INTENT and TAKE_SCREEN
 * extras, on launch or on a new intent, trigger a purchase or a capture.
 */
package com.cyvania.splendshot;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.android.gms.ads.AdView;
import com.cyvania.common.ExitDialog;
import com.cyvania.common.PermissionListener;
import com.cyvania.common.billing.AdActivity;

public class MainActivity extends AdActivity
{
    public SplendshotApp app;

    AdView adView;
    Toolbar toolbar;
    /**
     * One listener instance serves every storage request; onRequestPermissionsResult routes code
     * 10 to it.
     */
    public StoragePermissionHandler permissionHandler = new StoragePermissionHandler();

    //********************** Billing ***************************
    void handleIntent(Intent intent)
    {
        if (intent.getBooleanExtra("RUN_BUY_INTENT", false))
            purchaseRemoveAds();
        else if (intent.getBooleanExtra("TAKE_SCREEN", false))
            onClickTakeScreen(null);
    }

    @Override
    protected void onNewIntent(Intent intent) { handleIntent(intent); }

    public void onRemoveAdsMenuItem(MenuItem mi)
    {
        try { purchaseRemoveAds(); }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Hands the application and its settings to the billing base class; initAppSession calls this
     * before startBilling.
     */
    public void initBilling()
    {
        app.base64PublicKey = "YOUR_BASE64_PUBLIC_KEY";

        billingApp = app;
        billingSettings = app.settings;
    }

    @Override
    public void onBillingUpdated()
    {
        try
        {
            // adsMode 1 hides the banner; the menu is rebuilt either way so that remove-ads
            // visibility follows the new mode.
            if(billingSettings.adsMode == 1)
            {
                adView.setVisibility(View.GONE);
            }

            invalidateOptionsMenu();
        }
        catch (Exception e) { e.printStackTrace(); }
    }
    //******************** End Billing *************************

    public void initAppSession()
    {
        try
        {
            // Billing starts when adsMode is not 1, or when the stored init time is no older than
            // 15 minutes (900,000 ms). The time is stamped before billing starts.
            if(app.settings.adsMode != 1 || app.lastBillingInitTime >= System.currentTimeMillis() - 15 * 60 * 1000) //15min
            {
                app.lastBillingInitTime = System.currentTimeMillis();
                initBilling();
                startBilling();
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = (SplendshotApp) getApplication();
        setContentView(R.layout.activity_main);

        app.attachActivity(this);

        adView = (AdView)findViewById(R.id.avMain);
        app.loadBannerAd(adView);

        initAppSession();

        ActionBar actionBar;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);

        // Without both storage permissions the request flow runs; with them, folder watching
        // starts right away.
        String[] storagePerms = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        if(!app.hasPermissions(storagePerms))
            requestStoragePermission();
        else
            app.watchScreenshotFolder();

        // Launch extras are handled last, after the ads, billing and toolbar are set up.
        handleIntent(getIntent());
    }

    @Override protected void onResume()
    {
        super.onResume();
        app.updateNotification();
    }

    public void onSettingsMenuItem(MenuItem mi)
    {
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        startActivity(intent);
    }

    public void onGalleryMenuItem(MenuItem mi)
    {
        Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
        startActivity(intent);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean result = false;
        // A Back release always opens the exit dialog and is consumed; the activity is not
        // finished here.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
        {
            ExitDialog exitDialog = new ExitDialog();
            exitDialog.show(this, app, app.settings, app.settings.ratingConditionAppSpecific);
            result = true;
        }
        else
            result = super.dispatchKeyEvent(event);
        return result;
    }

    public void onMoreAppsMenuItem(MenuItem mi)
    {
        try { app.openMoreApps(); }
        catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Walks all items: more-apps is shown only when the app reports other apps, remove-ads as
        // commented below.
        for(int i = 0; i < menu.size(); i++)
        {
            if(menu.getItem(i).getItemId() == R.id.action_more_apps)
            {
                if(app.hasMoreApps())
                    menu.getItem(i).setVisible(true);
                else
                    menu.getItem(i).setVisible(false);
            }
            else if(menu.getItem(i).getItemId() == R.id.action_remove_ads)
            {
                // Remove-ads is offered only while adsMode is 0.
                if(app.settings.adsMode != 0)
                    menu.getItem(i).setVisible(false);
                else
                    menu.getItem(i).setVisible(true);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean result;
        // Settings is consumed without further work here; onSettingsMenuItem is what opens
        // SettingsActivity.
        if (item.getItemId() == R.id.action_settings)
            return true;
        else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * The checks run in onAnimationEnd, so the click animation finishes before any permission
     * screen or dialog appears.
     */
    public void onClickTakeScreen(View v)
    {
        Animation animation;
        animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_clicked);
        final MainActivity activity = this;

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation)
            {
                if(!app.hasPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }))
                    requestStoragePermission();
                else
                {
                    // On M and later, drawing over other apps needs the overlay grant; its
                    // settings screen reports back under request 181.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity))
                    {
                        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        startActivityForResult(i, 181);
                    }
                    else
                    {
                        // The folder watcher is stopped and started again before capture consent
                        // is requested.
                        app.stopWatchingFolder();
                        app.watchScreenshotFolder();
                        app.requestProjection(activity);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        View view = findViewById(R.id.imgTakeScreen);
        view.startAnimation(animation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 180: screen capture consent, 181: overlay permission
        if (requestCode == 180)
        {
            // A null projection is treated as rejected consent and only shows a toast.
            app.mediaProjection = app.projectionManager.getMediaProjection(resultCode, data);
            if(app.mediaProjection != null)
            {
                DialogHelper dialogHelper = new DialogHelper(app, this);
                dialogHelper.showMethodDialog();
            }
            else
                app.showToast(R.string.perm_rejected_msg);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestCode == 181)
        {
            // The grant is read back through canDrawOverlays rather than from resultCode.
            boolean accepted = Settings.canDrawOverlays(this);
            if(!accepted)
                app.showToast(R.string.perm_rejected_msg);
        }
    }

    public void requestStoragePermission()
    {
        // Request code 10 matches the case in onRequestPermissionsResult.
        app.requestPermissionsWithRationale(
                new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
                getString(R.string.splendshot_app_name),
                getString(R.string.perm_storage_rationale_msg),
                permissionHandler,
                this,
                10);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 10:
                // Only the first result is checked, so for READ and WRITE, grants of [GRANTED,
                // DENIED] count as granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    permissionHandler.onGranted();
                else
                    permissionHandler.onDenied();
                break;

            default:
                // Other codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    
    class StoragePermissionHandler implements PermissionListener
    {
        @Override
        public void onGranted()
        {
            // Accepted
            app.settings.screenshotsFolder = app.settings.getDefaultScreenshotsFolder();
            app.settings.saveSettings();
            new java.io.File(app.settings.screenshotsFolder).mkdirs();
            app.watchScreenshotFolder();
            // Finishing and relaunching with the same intent rebuilds the screen with permission
            // held; its extras are handled again by the new onCreate.
            Intent intent = getIntent();
            finish();
            startActivity(intent);

        }

        @Override
        public void onDenied()
        {
            // Rejected
            app.showToast(R.string.perm_rejected_msg);
        }
    }
}
