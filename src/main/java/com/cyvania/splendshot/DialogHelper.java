/*
 * Builds the app's modal dialogs for a host activity: a delete confirmation, a capture-method
 * chooser and a delay picker. Each dialog reads or changes shared state on the app object
 * (selectedPaths, lastPath, pendingCapture, settings). It then drives navigation by finishing the
 * host, or by starting another activity or the screenshot service. The methods cast the stored
 * activity to a concrete type, so the caller must match. Delete mode 1 needs GalleryActivity, mode
 * 2 needs ScreenActivity, and the other two dialogs need MainActivity. The method chooser hands
 * off to the delay picker by creating a second helper for the same activity.
 */
package com.cyvania.splendshot;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.cyvania.common.BaseActivity;

import java.util.ArrayList;

public class DialogHelper {
    SplendshotApp app;
    BaseActivity activity;

    /**
     * Mode 1 acts on every selected gallery path. Mode 2 acts on the single image in app.lastPath.
     * Any other value only closes the dialog.
     */
    public void showDeleteConfirm(final int mode) {
        final BaseActivity host = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.are_you_sure_q);
        // For example, with 3 paths selected, "#1" in the plural text becomes "3". A count of 0 or
        // 1 uses the singular message.
        int selCount = app.selectedPaths.size();
        if(selCount > 1)
            builder.setMessage(app.getString(R.string.delete_x_items_q).replaceFirst("#1", selCount + ""));
        else
            builder.setMessage(app.getString(R.string.delete_item_q));

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // In gallery mode, Cancel still clears the selection and reloads, so the grid
                // leaves selection mode.
                if(mode == 1) {
                    GalleryActivity ga = (GalleryActivity)host;
                    app.selectedPaths.clear();
                    app.loadScreenshots();
                    ga.updateSelectionUi();
                }
                else if(mode == 2)
                    app.lastPath = "";

                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(mode == 1) {
                    // Loops over a snapshot, so the loop does not depend on selectedPaths staying
                    // unchanged while files are deleted.
                    ArrayList<String> copy = new ArrayList<>(app.selectedPaths);
                    for(int i=0; i<copy.size(); i++)
                        app.deleteImageFile(copy.get(i));
                    GalleryActivity ga = (GalleryActivity)host;
                    // The selection is cleared before the reload and the UI refresh, so no removed
                    // path stays selected.
                    app.selectedPaths.clear();
                    app.loadScreenshots();
                    ga.updateSelectionUi();
                }
                else if(mode == 2) {
                    app.deleteImageFile(app.lastPath);
                    app.lastPath = "";
                    // The viewer was showing the deleted file, so it is closed and the gallery
                    // opened instead. FLAG_ACTIVITY_NEW_TASK is required because the intent is
                    // started from the application context.
                    ScreenActivity sa = (ScreenActivity)host;
                    sa.finish();
                    Intent intent = new Intent(app, GalleryActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(intent);
                }

                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showMethodDialog() {
        final AlertDialog dialog;

        // Index 0 is the delay option and index 1 the on-screen button. The item click handler
        // depends on this order.
        CharSequence[] options = new CharSequence[] { activity.getString(R.string.delay), activity.getString(R.string.on_screen_button) };
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.choose_method)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity mainActivity = (MainActivity)activity;
                        if (which == 1) {
                            // pendingCapture is set to 2 for the on-screen button path and to 1
                            // for the delay path, before either continues.
                            app.pendingCapture = 2;
                            app.showOnScreenButton();
                            dialog.dismiss();
                            mainActivity.finish();
                        }
                        else {
                            app.pendingCapture = 1;
                            DialogHelper dh = new DialogHelper(app, mainActivity);
                            dh.showDelayDialog();
                        }
                    }
                })
                .create();

        // Every key event is consumed because the listener returns true. Back on key-down calls
        // dismiss, not cancel, so the cancel listener below does not run for Back.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            dialog.dismiss();
                            break;
                        default:
                            break;
                    }
                }
                return true;
            }
        });

        // Only a cancel, such as the Cancel button's dialog.cancel(), reaches this listener and
        // stops projection.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                app.stopProjection();
            }
        });

        dialog.show();
    }

    public void showDelayDialog() {
        final MainActivity mainActivity = (MainActivity)activity;
        LinearLayout ll = new LinearLayout(activity);
        final NumberPicker picker = new NumberPicker(activity); // create numberpicker
        ll.addView(picker); // add numberpicker to linearlayout
        ll.setGravity(Gravity.CENTER); // set gravity center for linearlayout

        // The allowed delay is 3 to 60 seconds, and the picker starts at the stored screenDelay.
        picker.setMinValue(3);
        picker.setMaxValue(60);
        picker.setValue(mainActivity.app.settings.screenDelay);
        picker.setWrapSelectorWheel(false);

        // This positive listener is intentionally empty. The real handler is attached to the
        // button in onShow.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.delay_in_seconds)
                .setView(ll)
                .setPositiveButton(R.string.take_screenshot, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // getButton returns the button only once the dialog is shown, which is why the
                // click handler is attached in OnShowListener.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // The chosen delay is stored at once with putPref, so the next dialog
                        // starts from it.
                        mainActivity.app.settings.screenDelay = picker.getValue();
                        mainActivity.app.settings.putPref("ScreenDelay", mainActivity.app.settings.screenDelay);
                        mainActivity.finish();
                        // The service start is posted 500 ms after the activity is finished. It
                        // runs on the looper of the thread that handled the click.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(mainActivity, ScreenshotService.class);
                                mainActivity.startService(intent);
                            }
                        }, 500);
                    }
                });
            }
        });
        dialog.show();
    }

    public DialogHelper(SplendshotApp app, BaseActivity activity) {
        this.app = app;
        this.activity = activity;
    }
}
