/*
 * Full-screen viewer for one screenshot, with a gesture image view, banner and interstitial ads,
 * and share, crop, edit and delete actions. The path comes from the SCREEN_PATH extra, falling
 * back to the first entry of the freshly loaded list; an empty path leaves the image and title
 * unset. Up and Back follow the gallery's order of rating prompt, then interstitial, then direct
 * navigation, but return to GalleryActivity.
 */
package com.cyvania.splendshot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.cyvania.common.AdCallback;
import com.cyvania.common.BaseActivity;
import com.cyvania.common.ExitDialog;
import com.cyvania.splendshot.giv.GestureImageView;

import java.io.File;
import java.util.ArrayList;

public class ScreenActivity extends BaseActivity
{
    public SplendshotApp app;

    GestureImageView imageView;
    AdView adView;
    InterstitialAd interstitialAd;
    ScreenshotItem screenshot;
    Toolbar toolbar;
    /**
     * Stays empty when neither the list nor the extra gives a path; every decode checks length() >
     * 0 first.
     */
    String screenPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = (SplendshotApp) getApplication();
        setContentView(R.layout.activity_screen);
        final ScreenActivity activity = this;

        app.attachActivity(this);
        // Loaded here so the fallback below sees the current list.
        app.loadScreenshots();

        if(app.screenshots.size() > 0)
            screenPath = app.screenshots.get(0).path;

        String pathExtra = getIntent().getStringExtra("SCREEN_PATH");
        if(pathExtra != null && pathExtra.length() > 0)
            screenPath = pathExtra;

        // Built even for an empty path; its date and size text are read only when the path is
        // non-empty.
        screenshot = new ScreenshotItem(new File(screenPath));
        imageView = (GestureImageView) findViewById(R.id.ivScreen);
        imageView.setAct(this);

        app.watchScreenshotFolder();
        app.updateNotification();

        adView = (AdView)findViewById(R.id.avScreen);
        app.loadBannerAdWithCallback(adView, new AdCallback()
        {
            @Override
            public void onFinished()
            {
                // The bitmap is decoded again once the banner callback finishes, in addition to
                // the decode at the end of onCreate.
                if(screenPath.length() > 0)
                    imageView.setImageBitmap(BitmapFactory.decodeFile(screenPath));
            }
        });

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(app.getAdUnitId(R.string.ad_id_interstitial));
        interstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdClosed() {
                finish();
                Intent intent = new Intent(activity, GalleryActivity.class);
                startActivity(intent);
            }
        });
        app.loadInterstitial(interstitialAd);

        ActionBar actionBar;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        if(screenPath.length() > 0)
        {
            Bitmap screenBitmap = BitmapFactory.decodeFile(screenPath);
            imageView.setImageBitmap(screenBitmap);
            // The toolbar shows the file's date text and size text.
            actionBar.setTitle(screenshot.getDateText(app, true));
            actionBar.setSubtitle(screenshot.getSizeText(app));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        if(item.getItemId() == android.R.id.home)
        {
            ExitDialog exitDialog = new ExitDialog();
            if(app.settings.isRatePromptDue())
            {
                if (exitDialog.show(this, app, app.settings, app.settings.ratingConditionAppSpecific))
                    result = true;
            }

            if(!result)
            {
                if(!app.showInterstitial(interstitialAd))
                {
                    finish();
                    Intent intent = new Intent(this, GalleryActivity.class);
                    startActivity(intent);
                    result = true;
                }
            }
        }
        if(!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    public void onShareMenuItem(MenuItem item)
    {
        ArrayList<String> list = new ArrayList<>();
        list.add(screenPath);
        app.shareFiles(list, this);
    }

    public void onCropMenuItem(MenuItem item)
    {
        app.cropImage(screenPath, this);
        // The viewer closes after handing the file to the crop or edit flow.
        finish();
    }

    public void onEditMenuItem(MenuItem item)
    {
        app.editImage(screenPath, this);
        finish();
    }

    public void onDeleteMenuItem(MenuItem item)
    {
        // The path is stored on the application before the confirmation opens with mode 2; the
        // gallery passes 1 and keeps its choice in selectedPaths.
        app.lastPath = screenPath;
        DialogHelper dlg = new DialogHelper(app, this);
        dlg.showDeleteConfirm(2);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean result = false;
        // As in the gallery, only the Back release is intercepted, and result stays false whenever
        // a dialog or an ad is shown.
        if(event.getKeyCode() != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP)
            result = super.dispatchKeyEvent(event);
        else
        {
            ExitDialog exitDialog = new ExitDialog();
            if(!app.settings.isRatePromptDue() || !exitDialog.show(this, app, app.settings, app.settings.ratingConditionAppSpecific))
            {
                if (!app.showInterstitial(interstitialAd))
                {
                    finish();
                    Intent intent = new Intent(this, GalleryActivity.class);
                    startActivity(intent);
                    result = true;
                }
            }
        }
        return result;
    }
}
