/*
 * Robolectric tests that drive the screenshot flow from MainActivity through consent, the
 * capture-method dialog and ScreenshotService to the saved PNG and the screen that opens it;
 * further tests cover refusals, the notification actions, file names and rotation. Nested classes
 * play the system's side: Projection answers as a granted media projection, and FrameReader makes
 * the app's ImageReader return a white Frame whose rows carry extra padding. The players list
 * collects every MediaPlayer the app creates, which is how the shutter sound is checked. waitFor
 * alternates idling the main looper with short sleeps because the service does its capture work on
 * another thread.
 */
package com.cyvania.splendshot;

import static org.junit.Assert.*;
import static com.cyvania.splendshot.UiHelper.grantedApp;
import static com.cyvania.splendshot.UiHelper.find;
import static com.cyvania.splendshot.UiHelper.idleMain;
import static com.cyvania.splendshot.UiHelper.latestDialog;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.hardware.display.VirtualDisplay;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.os.FileObserver;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.OrientationEventListener;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureTest.FrameReader.class)
public class CaptureTest {
    SplendshotApp app;
    File folder;
    /**
     * Filled by the create listener set in setUp, so a non-empty list means the app created a
     * MediaPlayer.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** The system's side of a granted screen capture: stop tells the app's callback. */
    static class Projection extends IMediaProjection.Stub {
        /**
         * Saved by start so that stop can report back to the app, as the system does when a
         * projection ends.
         */
        IMediaProjectionCallback callback;
        boolean stopped;
        @Override public void start(IMediaProjectionCallback c) { callback = c; }
        /**
         * stopped lets a test check that the app ended the projection; calling onStop makes the
         * app see it end.
         */
        @Override public void stop() throws android.os.RemoteException { stopped = true; callback.onStop(); }
        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback c) {}
        @Override public void unregisterCallback(IMediaProjectionCallback c) {}
        /**
         * None of the remaining binder methods affect these tests; they return neutral values.
         */
        @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(ActivityOptions.LaunchCookie c) {}
        @Override public void setTaskId(int id) {}
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int id) {}
    }

    /** A frame of the virtual display: white, each row padded with zero bytes. */
    static class Frame extends Image {
        /**
         * Each row carries 8 extra pixels, so the row stride, (width + 8) * 4 bytes, is larger
         * than width * 4 and the app has to drop the padding.
         */
        static final int PAD = 8;
        final int width, height;
        final ByteBuffer buffer;

        Frame(int width, int height) {
            this.width = width;
            this.height = height;
            // For a 320-pixel-wide frame each row takes (320 + 8) * 4 = 1312 bytes.
            buffer = ByteBuffer.allocate((width + PAD) * 4 * height);
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width + PAD; x++)
                    buffer.put(x >= width ? new byte[] {0, 0, 0, 0} : new byte[] {-1, -1, -1, -1});
            // The puts left the position at the end; rewinding lets readers start at byte 0.
            buffer.rewind();
        }

        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() {}
        @Override public Plane[] getPlanes() {
            return new Plane[] { new Plane() {
                @Override public int getRowStride() { return (width + PAD) * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            } };
        }
    }

    /** Hands the app the test's frame, as the display would. */
    @Implements(ImageReader.class)
    public static class FrameReader extends ShadowImageReader {
        @RealObject ImageReader reader;

        @Implementation
        protected Image acquireLatestImage() { return new Frame(reader.getWidth(), reader.getHeight()); }
    }

    @Before
    public void setUp() {
        app = grantedApp();
        // Reports the overlay permission as granted, so the take-screen path reaches consent; the
        // refusal test turns it off.
        ShadowSettings.setCanDrawOverlays(true);
        folder = new File(app.settings.screenshotsFolder);
        // ShadowMediaPlayer needs media info for each data source; this provider gives default
        // info for any source, so the app's shutter sound can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Idles the main thread while the service's worker runs, until the condition holds. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails the test after 15 s instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks the worker posted to the main thread, then sleeps 20 ms to give the
            // worker time to run.
            idleMain();
            Thread.sleep(20);
        }
    }

    /** The take-screenshot button through its click animation to the consent, which is given. */
    Projection clickTakeScreenAndConsent(MainActivity activity) {
        activity.findViewById(R.id.imgTakeScreen).performClick();
        // Lets the click animation finish; the consent request is only started after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // 180 is the request code the app uses for the capture-consent request, as the
        // notification test also expects.
        assertEquals(180, consent.requestCode);
        Projection projection = new Projection();
        // RESULT_OK with the binder under EXTRA_MEDIA_PROJECTION, which is where
        // MediaProjectionManager reads it to build the projection.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, consentResult(projection));
        return projection;
    }

    static Intent consentResult(Projection projection) {
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection);
        return new Intent().putExtras(extras);
    }

    /** Starts the service the app asked for, as the system would. */
    ScreenshotService startRequestedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ScreenshotService.class.getName(), intent.getComponent().getClassName());
        // The service is built from the very intent the app sent; startCommand(0, 1) runs
        // onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(ScreenshotService.class, intent).create().startCommand(0, 1).get();
    }

    /** The display shows a frame; the reader tells the app. */
    void showFrame() {
        // Locking and posting a canvas puts a frame on the reader's surface, which fires the app's
        // image-available callback; FrameReader supplies the pixels.
        Canvas canvas = app.imageReader.getSurface().lockCanvas(null);
        app.imageReader.getSurface().unlockCanvasAndPost(canvas);
    }

    /**
     * Matches Screenshot_ with a four-digit year and five two-digit fields joined by dashes, as in
     * Screenshot_2024-03-05-07-08-09.png.
     */
    File[] savedFiles() { return folder.listFiles((dir, name) -> name.matches("Screenshot_\\d{4}(-\\d\\d){5}\\.png")); }

    Vibrator vibrator() { return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE); }

    @Test
    public void delayedCaptureCountsDownSavesCroppedFrameAndOpensIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickTakeScreenAndConsent(activity);

        AlertDialog method = latestDialog();
        // Item 0 of the method dialog is the delayed capture, which leads on to the delay picker.
        method.getListView().performItemClick(null, 0, 0);
        idleMain();
        AlertDialog delay = latestDialog();
        NumberPicker picker = find(delay.getWindow().getDecorView(), NumberPicker.class);
        // The picker opens at 5 and allows 3 to 60 seconds; choosing 3 also checks that the value
        // is stored under ScreenDelay.
        assertEquals(5, picker.getValue());
        assertEquals(3, picker.getMinValue());
        assertEquals(60, picker.getMaxValue());
        picker.setValue(3);
        delay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(3, app.settings.prefs.getInt("ScreenDelay", 0));
        // The activity closes as soon as the delay is confirmed, before the service starts.
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        // The service start is posted 500 ms after confirming: nothing has started at 499 ms, and
        // one more millisecond brings it.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));

        final ScreenshotService service = startRequestedService();
        final List<String> counts = new ArrayList<>();
        // Records each new timer text while the countdown runs; the loop ends when the sound
        // player exists and the vibrator is on, which is the moment of capture.
        waitFor(() -> {
            if (service.hudView != null) {
                String text = ((TextView) service.hudView.findViewById(R.id.txtTimer)).getText().toString();
                if (!counts.contains(text)) counts.add(text);
            }
            return !players.isEmpty() && shadowOf(vibrator()).isVibrating();
        });
        // Only the last three distinct texts are checked, so any earlier values are ignored; they
        // must be 3, 2, 1 in that order.
        assertEquals(List.of("3", "2", "1"), counts.subList(counts.size() - 3, counts.size()));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Two frames within 3000 ms give one file.
        showFrame();
        showFrame();
        idleMain();
        File[] files = savedFiles();
        assertEquals(1, files.length);
        BufferedImage saved = ImageIO.read(files[0]);
        // The saved image is exactly the screen size; one that still held the padding would be
        // wider and its right column would be zeros, not white.
        assertEquals(app.screenWidth, saved.getWidth());
        assertEquals(app.screenHeight, saved.getHeight());
        assertEquals(Color.WHITE, saved.getRGB(0, saved.getHeight() - 1));
        assertEquals(Color.WHITE, saved.getRGB(saved.getWidth() - 1, saved.getHeight() - 1));
        idleMain();
        // After saving, the app has released the projection.
        assertNull(app.mediaProjection);

        // Robolectric's FileObserver reports no CLOSE_WRITE, so the test tells the folder watch as the kernel would.
        app.screenshotObserver.onEvent(FileObserver.CLOSE_WRITE, files[0].getName());
        // Reporting the finished write makes the app open ScreenActivity for that file.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenActivity.class.getName(), opened.getComponent().getClassName());
        ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class, opened).setup().get();
        assertEquals(files[0].getPath(), screen.screenPath);
        assertNotNull(screen.imageView.getDrawable());
    }

    @Test
    public void onScreenButtonCapturesAtOnceWithoutCountdownSoundOrVibration() throws Exception {
        // With both turned off, the test later expects no player and no vibration.
        app.settings.soundOnScreenshot = false;
        app.settings.vibrateOnScreenshot = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickTakeScreenAndConsent(activity);

        // Item 1 is the on-screen button method: the activity finishes and a floating button is
        // added to the window manager.
        latestDialog().getListView().performItemClick(null, 1, 1);
        assertTrue(activity.isFinishing());
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        View button = app.onScreenButton;
        assertTrue(wm.getViews().contains(button));

        button.findViewById(R.id.imgOnScreenBtn).performClick();
        // The click removes the floating button before the service is started.
        assertFalse(wm.getViews().contains(button));
        long start = System.nanoTime();
        final ScreenshotService service = startRequestedService();
        // Waits until the virtual display exists and the worker has finished.
        waitFor(() -> app.virtualDisplay != null && !service.workerStarted);
        // The countdown would take a second for each of the 5 + 1 ticks.
        assertTrue(System.nanoTime() - start < 3_000_000_000L);
        // Gives any delayed work time to appear before checking that no timer, sound or vibration
        // followed.
        Thread.sleep(300);
        idleMain();
        assertNull(service.hudView);
        assertTrue(players.isEmpty());
        assertFalse(shadowOf(vibrator()).isVibrating());

        showFrame();
        idleMain();
        assertEquals(1, savedFiles().length);
    }

    @Test
    public void refusalsShowTheToastAndCaptureNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Consent refused.
        activity.findViewById(R.id.imgTakeScreen).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled consent leaves no projection, shows the rejection toast and opens no method
        // dialog.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertNull(app.mediaProjection);
        assertEquals(app.getString(R.string.perm_rejected_msg), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Overlay not granted: its settings screen is asked for, and still refused.
        ShadowToast.reset();
        ShadowSettings.setCanDrawOverlays(false);
        activity.findViewById(R.id.imgTakeScreen).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        // 181 is the request code used for the overlay settings screen; cancelling it gives the
        // same toast.
        assertEquals(181, overlay.requestCode);
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.perm_rejected_msg), ShadowToast.getTextOfLatestToast());

        // Storage denied at the prompt.
        ShadowToast.reset();
        // Both storage permissions denied: the app asks for them with request code 10 instead of
        // going on to consent.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.imgTakeScreen).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        // Two denials as the answer give the toast, and the screenshots folder is never created.
        activity.onRequestPermissionsResult(10, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        assertEquals(app.getString(R.string.perm_rejected_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(folder.exists());
    }

    @Test
    public void storageRationaleIsExplainedFirstAndItsCancelIsADenial() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With a rationale due for one permission, the app shows its explaining dialog instead of
        // the system prompt.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing has been requested yet; the rationale dialog is on screen in its place.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog rationale = latestDialog();
        assertTrue(rationale.isShowing());
        // Cancel counts as a denial and leads to the same rejection toast.
        rationale.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleMain();
        assertEquals(app.getString(R.string.perm_rejected_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelInMethodDialogStopsTheProjection() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Projection projection = clickTakeScreenAndConsent(activity);
        // Cancel in the method dialog stops the projection through Projection.stop and starts no
        // service.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleMain();
        assertTrue(projection.stopped);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void notificationActionsTakeAScreenshotOrCloseTheApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Inflates the notification's custom view (id 1) so its buttons can be clicked like the
        // real bar.
        View bar = shadowOf(nm).getNotification(1).contentView.apply(app, null);

        bar.findViewById(R.id.layStatusBarTakeScreenshot).performClick();
        Intent take = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), take.getComponent().getClassName());
        // The take-screenshot action reaches the running activity as a new intent, which leads to
        // the consent request (180).
        controller.newIntent(take);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(180, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);

        bar.findViewById(R.id.ivStatusBarClose).performClick();
        // The close action starts the service, which removes notification 1 and sends the user to
        // the home screen.
        startRequestedService();
        assertNull(shadowOf(nm).getNotification(1));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void fileNameIsZeroPadded() {
        // GregorianCalendar months start at 0, so 2 is March; month, day, hour, minute and second
        // all come out with two digits.
        long millis = new GregorianCalendar(2024, 2, 5, 7, 8, 9).getTimeInMillis();
        assertEquals("Screenshot_2024-03-05-07-08-09.png", app.formatFileName(millis));
    }

    @Test
    public void rotationRebuildsTheVirtualDisplayAtTheNewSize() {
        MediaProjectionManager manager = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // startCapture is called directly here without going through the activity, so the handler
        // and projection are set first.
        app.handler = new Handler();
        app.mediaProjection = manager.getMediaProjection(Activity.RESULT_OK, consentResult(new Projection()));
        app.startCapture();
        VirtualDisplay before = app.virtualDisplay;

        ShadowDisplay display = shadowOf(app.display);
        display.setRealWidth(app.screenHeight);
        // The size is swapped while the rotation stays at 0; the display is kept, so a size change
        // alone does not rebuild it.
        display.setRealHeight(app.screenWidth);
        ((OrientationEventListener) app.orientationListener).onOrientationChanged(0);
        assertSame(before, app.virtualDisplay);

        display.setRotation(Surface.ROTATION_90);
        ((OrientationEventListener) app.orientationListener).onOrientationChanged(90);
        assertNotSame(before, app.virtualDisplay);
        // After a real rotation the reader and the new virtual display take the swapped size, 470
        // by 320.
        assertEquals(470, app.imageReader.getWidth());
        assertEquals(320, app.imageReader.getHeight());
        Point size = new Point();
        app.virtualDisplay.getDisplay().getRealSize(size);
        assertEquals(470, size.x);
    }
}
