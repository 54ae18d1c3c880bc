/*
 * Builds the leave-app dialog and shows it, returning as soon as it is on screen; the buttons act
 * later through their listeners. Exit finishes the passed activity, Cancel has no listener and
 * only dismisses, and the optional Rate button both updates settings and leaves for the market
 * page. The settings, app and activity are captured by the listeners, so they must stay usable for
 * as long as the dialog can be clicked.
 */
package com.cyvania.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.cyvania.shared.BaseApp;
import com.cyvania.shared.BaseSettings;

/**
 * Asks before leaving: Exit finishes the activity, Cancel stays; with rate, Rate opens the app's
 * market page and records when it was asked.
 */
public class ExitDialog {
    public boolean show(final Activity activity, final BaseApp app, final BaseSettings settings, boolean rate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setPositiveButton(AppResources.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setNegativeButton(AppResources.string.cancel, null);

        // Without rate the dialog has just two buttons and nothing is written to settings.
        if (rate) {
            builder.setNeutralButton(AppResources.string.rate, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The in-memory field is set as well as the stored pref, so code holding this
                    // settings object sees the new time without reading prefs again.
                    settings.lastAskForRateMillis = System.currentTimeMillis();
                    settings.putPref("LastAskForRateMillis", settings.lastAskForRateMillis);
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.marketUrl)));
                }
            });
        }
        builder.show();
        // Always true; the result says nothing about which button will be pressed.
        return true;
    }
}
