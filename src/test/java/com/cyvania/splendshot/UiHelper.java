package com.cyvania.splendshot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What a user's hand and eye do in the tests: find a view, let the main thread run, read the dialog. */
class UiHelper {
    /** The app as Robolectric made it, with storage already granted. */
    static SplendshotApp grantedApp() {
        SplendshotApp app = (SplendshotApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return app;
    }

    static void idleMain() { shadowOf(Looper.getMainLooper()).idle(); }

    static AlertDialog latestDialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
