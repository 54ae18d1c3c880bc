/*
 * Shows the saved screenshots in a grid and lets the user select several for share, crop, edit or
 * delete through a contextual action mode. The selection lives in app.selectedPaths on the
 * application object. Each change to it is followed by updateSelectionUi, which refreshes the
 * adapter, swaps the grid and the empty-state layout, and starts, retitles or finishes the action
 * mode. With nothing selected, a tap opens ScreenActivity with a shared-element transition, and a
 * long press toggles selection. Up and Back may show a rating prompt, then try an interstitial
 * whose close handler opens MainActivity, or else open MainActivity directly.
 */
package com.cyvania.splendshot;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.cyvania.common.BaseActivity;
import com.cyvania.common.ExitDialog;

import java.util.ArrayList;

public class GalleryActivity extends BaseActivity
{
    /**
     * Cast from getApplication in onCreate; supplies the screenshot list, the selection set,
     * settings and the ad and sharing helpers used throughout.
     */
    public SplendshotApp app;

    AdView adView;
    InterstitialAd interstitialAd;
    /**
     * Non-null only while the contextual bar is open; onDestroyActionMode sets it back to null so
     * updateSelectionUi can start a fresh one later.
     */
    ActionMode actionMode;

    GalleryAdapter adapter;
    GridView gridView;

    Toolbar toolbar;
    /**
     * Lets the inner listener and callback classes pass the activity where `this` would be the
     * inner object.
     */
    GalleryActivity self;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = (SplendshotApp) getApplication();
        self = this;

        setContentView(R.layout.activity_gallery);

        gridView = (GridView) findViewById(R.id.gridGallery);
        adapter = new GalleryAdapter(this);
        gridView.setAdapter(adapter);
        // Captured for the anonymous listeners below, which need the activity rather than
        // themselves.
        final GalleryActivity activity = this;

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ScreenshotItem ss = app.screenshots.get(position);
                if (ss == null)
                    return;

                // Once any item is selected, taps toggle selection instead of opening the viewer,
                // so one long press switches the whole grid into multi-select.
                if (app.selectedPaths.size() > 0)
                {
                    if (app.isSelected(ss.path))
                        app.selectedPaths.remove(ss.path);
                    else
                        app.selectedPaths.add(ss.path);

                    updateSelectionUi();
                }
                else
                {
                    // Shared element transition to the screen view
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity, view.findViewById(R.id.grid_img), getString(R.string.transition_name_screen_image));

                    // The viewer reads the path from the SCREEN_PATH extra; the options bundle
                    // animates this cell's grid_img view into the viewer under the shared
                    // transition name.
                    Intent intent = new Intent(GalleryActivity.this, ScreenActivity.class);
                    intent.putExtra("SCREEN_PATH", ss.path);
                    startActivity(intent, options.toBundle());
                }
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean result = false;
                // A failed lookup or toggle is printed and false is returned, so the long press is
                // not reported as consumed.
                try
                {
                    ScreenshotItem item = adapter.getScreenshot(position);
                    if (app.isSelected(item.path))
                        app.selectedPaths.remove(item.path);
                    else
                        app.selectedPaths.add(item.path);

                    updateSelectionUi();
                    result = true;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                return result;
            }
        });

        // Keeps folder watching and the status notification active while the gallery is open.
        app.watchScreenshotFolder();
        app.updateNotification();

        adView = (AdView)findViewById(R.id.avGallery);
        app.loadBannerAd(adView);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(app.getAdUnitId(R.string.ad_id_interstitial));
        // Dismissing the leave-screen interstitial lands on MainActivity, the same destination as
        // when no ad is shown.
        interstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdClosed() {
                finish();
                Intent intent = new Intent(activity, MainActivity.class);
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
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloads the list on every resume, so files added or removed while the activity was in
        // the background appear before the grid is refreshed.
        app.loadScreenshots();
        updateSelectionUi();
    }

    /**
     * Brings every view that depends on the list or the selection into line with app state, and is
     * safe to call repeatedly.
     */
    void updateSelectionUi()
    {
        adapter.notifyDataSetChanged();

        // An empty list shows the layNoScreens placeholder and hides the grid; otherwise the
        // reverse.
        if(app.screenshots.size() > 0)
        {
            findViewById(R.id.layNoScreens).setVisibility(View.GONE);
            findViewById(R.id.gridGallery).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.layNoScreens).setVisibility(View.VISIBLE);
            findViewById(R.id.gridGallery).setVisibility(View.GONE);
        }

        boolean hasSelections = app.selectedPaths.size() > 0;
        // A mode is started only when there is a selection and none is open. When the selection
        // empties, finish() leads to onDestroyActionMode, which nulls actionMode, clears the set
        // and calls back here once more with nothing left to do.
        if(hasSelections && actionMode == null)
            actionMode = startActionMode(new ActionModeCallback());
        else if(!hasSelections && actionMode != null)
            actionMode.finish();

        if(actionMode != null)
        {
            // The title is the bare selection count, e.g. "3".
            actionMode.setTitle("" + app.selectedPaths.size());
            // A blank ScreenshotItem serves as an accumulator so that getSizeText formats the
            // total; e.g. selected items of size 1000 and 2500 leave size 3500.
            ScreenshotItem selectedItems = new ScreenshotItem();
            for(int i = 0; i < app.screenshots.size(); i++)
            {
                ScreenshotItem item = app.screenshots.get(i);
                if(app.isSelected(item.path))
                    selectedItems.size += item.size;
            }
            actionMode.setSubtitle(selectedItems.getSizeText(app));
            // Re-runs onPrepareActionMode so that crop and edit visibility follows the new count.
            actionMode.invalidate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.gallery, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        // Up first offers the rating dialog when it is due. If no dialog shows, an interstitial is
        // tried. With no ad, the activity goes straight to MainActivity. While an ad shows, result
        // stays false and the item falls through to super.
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
                if (!app.showInterstitial(interstitialAd))
                {
                    finish();
                    Intent intent = new Intent(self, MainActivity.class);
                    startActivity(intent);
                    result = true;
                }
            }
        }
        if(!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean result = false;
        // Only the Back release is intercepted; every other event, including the Back press-down,
        // goes to default dispatch.
        if(event.getKeyCode() != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP)
            result = super.dispatchKeyEvent(event);
        else
        {
            ExitDialog exitDialog = new ExitDialog();
            // Short-circuits, so the exit dialog is shown only when a rating prompt is due; if it
            // shows, nothing else runs and result stays false.
            if(!app.settings.isRatePromptDue() || !exitDialog.show(this, app, app.settings, app.settings.ratingConditionAppSpecific))
            {
                if (!app.showInterstitial(interstitialAd))
                {
                    finish();
                    Intent intent = new Intent(self, MainActivity.class);
                    startActivity(intent);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Builds and runs the contextual menu for multi-select; its actions read and clear
     * app.selectedPaths.
     */
    private class ActionModeCallback implements ActionMode.Callback
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.gallery_ctx, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Crop and edit take a single path, so they are visible only when exactly one item is
            // selected.
            if(app.selectedPaths.size() == 1)
            {
                menu.findItem(R.id.action_crop_gallery).setVisible(true);
                menu.findItem(R.id.action_edit_gallery).setVisible(true);
            }
            else
            {
                menu.findItem(R.id.action_crop_gallery).setVisible(false);
                menu.findItem(R.id.action_edit_gallery).setVisible(false);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            if(item.getItemId() == R.id.action_share_gallery)
            {
                if(app.selectedPaths.size() > 0)
                {
                    // Copied into a new list because the selection set is cleared right after the
                    // call.
                    ArrayList<String> list = new ArrayList<>(app.selectedPaths);
                    app.shareFiles(list, self);
                    app.selectedPaths.clear();
                    updateSelectionUi();
                }
            }
            else if(item.getItemId() == R.id.action_crop_gallery)
            {
                if(app.selectedPaths.size() == 1)
                {
                    ArrayList<String> list = new ArrayList<>(app.selectedPaths);
                    // With exactly one entry, the set's only element ends up at index 0.
                    app.cropImage(list.get(0), self);
                    app.selectedPaths.clear();
                    updateSelectionUi();
                }
            }
            else if(item.getItemId() == R.id.action_edit_gallery)
            {
                if(app.selectedPaths.size() == 1)
                {
                    ArrayList<String> list = new ArrayList<>(app.selectedPaths);
                    app.editImage(list.get(0), self);
                    app.selectedPaths.clear();
                    updateSelectionUi();
                }
            }
            else if(item.getItemId() == R.id.action_delete_gallery)
            {
                // The selection is not cleared here. The confirmation gets 1, while ScreenActivity
                // passes 2 after storing app.lastPath.
                DialogHelper dlg = new DialogHelper(app, self);
                dlg.showDeleteConfirm(1);
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Runs when the user closes the bar or after finish(). Nulling first means the
            // updateSelectionUi call below neither restarts nor re-finishes a mode.
            actionMode = null;
            app.selectedPaths.clear();
            updateSelectionUi();
        }
    }
}
