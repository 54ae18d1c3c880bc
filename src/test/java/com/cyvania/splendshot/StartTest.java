/*
 * Starts the app through the package's launch intent and checks the first screen: that the intent
 * names MainActivity, that the toolbar and take-screenshot image are shown, that ongoing
 * notification 1 is posted, and that storage access is requested.
 */
package com.cyvania.splendshot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartShowsMainScreenNotificationAndAsksForStorage() {
        Application app = RuntimeEnvironment.getApplication();
        // Read from the manifest, so a change of launcher activity fails the first assertion.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertTrue(activity.findViewById(R.id.toolbar).isShown());
        assertTrue(activity.findViewById(R.id.imgTakeScreen).isShown());

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertNotNull(notification);
        // The notification must carry the ongoing flag, not just exist.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // No permissions are granted in this test, so the last request should be code 10 and
        // include write access to external storage.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }
}
