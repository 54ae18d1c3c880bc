/*
 * Holds app-wide state and actions shared by the activities and ScreenshotService. Capture runs in
 * a fixed order: requestProjection asks the user for screen-capture consent and creates the shared
 * handler, startCapture builds a virtual display that renders into an ImageReader, ScreenshotSaver
 * writes a frame as a PNG and stops the projection, and ProjectionCallback tears the display down.
 * A projection therefore ends after its first saved frame, and a RotationListener rebuilds the
 * display whenever the screen rotates in between. The rest manages the ongoing notification, the
 * floating capture button and the folder watcher, and lists, sorts, shares, edits and deletes
 * saved images.
 */
package com.cyvania.splendshot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashSet;

public class SplendshotApp extends com.cyvania.shared.BaseApp {
    public AppSettings settings;

    /**
     * Analytics hits are held locally and sent every 1800 seconds. Exception reporting and
     * automatic activity tracking are switched on for the shared static tracker.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every other method in this class reads settings, so it is created here at startup.
        settings = new AppSettings(this);

        analytics = GoogleAnalytics.getInstance(this);
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker(getString(R.string.GATrackingID));
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
    }

    /**
     * Assigns per-app identifiers to fields inherited from BaseApp.
     */
    @Override
    public void initConfig() {
        appCode = 4;
        marketUrl = "market://details?id=com.cyvania.splendshot";
        removeAdsSku = "iap_splendshot_remove_ads";
        adMobAppId = "ca-app-pub-0000000000000000~0000000000";
    }

    @Override
    public boolean adsEnabled() {
        // An adsMode of 1 turns ads off. Any other value keeps them on.
        return (settings.adsMode != 1);
    }

    //region ResidentMode

    //region Global_Vars
    MediaProjectionManager projectionManager;
    /**
     * startCapture does nothing while this is null, and ProjectionCallback sets it back to null
     * once the projection stops.
     */
    MediaProjection mediaProjection;
    VirtualDisplay virtualDisplay;
    /**
     * Bound to the thread that calls requestProjection. Projection callbacks, frame delivery,
     * stopProjection and the teardown all run through it, so requestProjection must run before any
     * of them.
     */
    Handler handler;
    RotationListener orientationListener;
    ImageReader imageReader;
    ViewGroup onScreenButton;
    Display display;
    int dpi;
    /**
     * The Display rotation the current virtual display was built for. It starts at 0, which is the
     * value of Surface.ROTATION_0.
     */
    int lastRotation;
    /**
     * The real display size in pixels, rewritten by each initVirtualDisplay and used by
     * ScreenshotSaver to size and crop frames.
     */
    int screenWidth;
    int screenHeight;
    //endregion

    //region Methods

    void startCapture() {
        // The folder is created if missing, and capture is skipped when it still does not exist.
        // dpi and display must be set before initVirtualDisplay reads them. Each call registers a
        // fresh callback and a fresh RotationListener.
        if (mediaProjection != null) {
            File destFolder = new File(settings.screenshotsFolder);
            destFolder.mkdirs();
            if (destFolder.exists()) {
                dpi = getResources().getDisplayMetrics().densityDpi;
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                display = wm.getDefaultDisplay();
                mediaProjection.registerCallback(new ProjectionCallback(), handler);
                initVirtualDisplay();
                orientationListener = new RotationListener(this);
                if (orientationListener.canDetectOrientation()) orientationListener.enable();
            }
        }
    }

    /**
     * The consent screen's answer returns to mainActivity with request code 180.
     */
    void requestProjection(MainActivity mainActivity) {
        handler = new Handler();
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mainActivity.startActivityForResult(projectionManager.createScreenCaptureIntent(), 180);
    }

    /**
     * Posted to handler so the stop runs on the same thread as the teardown it triggers. A null
     * projection is skipped.
     */
    void stopProjection() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mediaProjection != null) mediaProjection.stop();
            }
        });
    }
    //endregion

    //region helper Classes

    private class ProjectionCallback extends MediaProjection.Callback {
        /**
         * Posts the teardown to handler. The virtual display is released and the reader and
         * rotation listeners are detached before mediaProjection is cleared, so no later frame or
         * rotation rebuild reaches a stopped projection. The reader itself stays open until the
         * next initVirtualDisplay closes it.
         */
        @Override
        public void onStop() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (virtualDisplay != null) virtualDisplay.release();
                    if (imageReader != null) imageReader.setOnImageAvailableListener(null, null);
                    if (orientationListener != null) orientationListener.disable();
                    mediaProjection.unregisterCallback(ProjectionCallback.this);
                    mediaProjection = null;
                }
            });
        }
    }

    /**
     * Turns the newest frame into a PNG file in the screenshots folder.
     */
    private class ScreenshotSaver implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Bitmap bitmap = null;
            Bitmap croppedBitmap = null;
            Image image = null;
            FileOutputStream fos = null;

            try {
                // acquireLatestImage skips older queued frames. The finally block always closes
                // the image, because the reader was built to hold only two images at a time.
                image = imageReader.acquireLatestImage();
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows can be wider than the screen. For example, width 1080, pixelStride 4
                    // and rowStride 4352 give 4352 − 4320 = 32 bytes of padding. That means a
                    // bitmap 8 pixels wider (1088 columns) to receive the raw buffer, then a crop
                    // back to 1080.
                    int rowPadding = rowStride - pixelStride * screenWidth;

                    bitmap = Bitmap.createBitmap(screenWidth + rowPadding / pixelStride, screenHeight, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, screenWidth, screenHeight);

                    // Frames within 3000 ms of the last save are decoded but not saved.
                    // lastCaptureTime starts at 0, so the first frame always passes, and it is set
                    // again after writing so the window counts from the end of the save.
                    if (System.currentTimeMillis() - lastCaptureTime > 3000) {
                        lastCaptureTime = System.currentTimeMillis();

                        String path = settings.screenshotsFolder + "/" + formatFileName(System.currentTimeMillis());
                        fos = new FileOutputStream(path);
                        // The quality value has no effect for lossless PNG. When the stream is
                        // closed in finally, a running folder watcher sees CLOSE_WRITE for the new
                        // file.
                        croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        stopProjection();

                        bitmap.recycle();
                        croppedBitmap.recycle();

                        lastCaptureTime = System.currentTimeMillis();
                    }
                }
            }
            catch (Exception e) {
                // Any failure also stops the projection, so a broken frame does not leave capture
                // running.
                e.printStackTrace();
                stopProjection();
            }
            finally {
                if (fos != null) {
                    try {
                        fos.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Frees the uncropped bitmap on paths that threw before the recycle above.
                if (bitmap != null) bitmap.recycle();
                if (image != null) image.close();
            }
        }
    }

    private class RotationListener extends OrientationEventListener {
        public RotationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Orientation events arrive often, but the display is rebuilt only when the Display
            // rotation actually changes. Going from 0 to 1 on turning to landscape, for example,
            // swaps width and height. The old display is released and the old reader's listener
            // removed before initVirtualDisplay replaces both.
            synchronized (this) {
                int rotation = display.getRotation();
                if (rotation != lastRotation) {
                    lastRotation = rotation;
                    try {
                        if (virtualDisplay != null) virtualDisplay.release();
                        if (imageReader != null) imageReader.setOnImageAvailableListener(null, null);
                        initVirtualDisplay();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Requires display and mediaProjection to be set, as startCapture does. getRealSize includes
     * the system bar areas, so frames cover the whole screen. The previous reader is closed before
     * a new one is made, and frames are delivered to ScreenshotSaver on handler.
     */
    void initVirtualDisplay() {
        Point size = new Point();
        display.getRealSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        if (imageReader != null) imageReader.close();
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
        virtualDisplay = mediaProjection.createVirtualDisplay("com.cyvania.splendshot", screenWidth, screenHeight, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY, imageReader.getSurface(), null, handler);
        imageReader.setOnImageAvailableListener(new ScreenshotSaver(), handler);
    }
    //endregion

    //endregion

    //region MainActivity

    //region Vars

    public int pendingCapture = 0;
    /**
     * Image files from the screenshots folder, newest first after loadScreenshots.
     */
    public ArrayList < ScreenshotItem > screenshots = new ArrayList<>();
    public HashSet < String > selectedPaths = new HashSet<>();
    public String lastPath = "";
    public ThumbnailCache thumbnailCache = new ThumbnailCache();
    //endregion

    //region Public_Methods

    public void playShutter() {
        // Creates a new player on each call, which stops, resets and releases itself when the
        // sound ends.
        MediaPlayer player = MediaPlayer.create(this, R.raw.shutter);
        player.start();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.stop();
                mp.reset();
                mp.release();
            }
        });
    }

    /**
     * A single 100 ms vibration.
     */
    public void signalCapture() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
    }

    public void updateNotification() {
        if (settings.showStatusBar) showNotification();
        else cancelNotification();
    }

    /**
     * The capture button reopens MainActivity with the "TAKE_SCREEN" extra, and the close button
     * sends "EXIT_APP" to ScreenshotService. Both pending intents use request code 0 and
     * FLAG_UPDATE_CURRENT, so a repeat call updates them in place.
     */
    public void showNotification() {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.status_bar);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notf)
                .setContent(remoteViews);

        Intent screenshotIntent = new Intent(this, MainActivity.class);
        screenshotIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        screenshotIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        screenshotIntent.putExtra("TAKE_SCREEN", true);
        PendingIntent pendingSI = PendingIntent.getActivity(this, 0, screenshotIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.layStatusBarTakeScreenshot, pendingSI);

        Intent exitIntent = new Intent(this, ScreenshotService.class);
        exitIntent.putExtra("EXIT_APP", true);
        PendingIntent pendingExitI = PendingIntent.getService(this, 0, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ivStatusBarClose, pendingExitI);

        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // NO_CLEAR and ONGOING keep the user from swiping the notification away. Id 1 is the same
        // id that cancelNotification removes.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        mgr.notify(1, notification);
    }

    public void cancelNotification() {
        try {
            NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mgr.cancel(1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the lowercased text after the last dot, or "" when there is none. "a/Shot.PNG" gives
     * "png". Both "name." and "name" give "", because split drops trailing empty parts. A null
     * name throws inside the try and also gives "".
     */
    @SuppressLint("DefaultLocale")
    public static String getFileExtension(String filename) {
        String result = "";
        try {
            String[] parts = filename.split("\\.");
            if (parts.length > 1) result = parts[parts.length - 1].toLowerCase();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Evicts the cached thumbnail first, since the crop may rewrite the file. Returns true if the
     * crop activity started without an exception, and false if, for example, no app handles the
     * crop action.
     */
    public boolean cropImage(String filePath, Activity activity) {
        boolean r = false;
        try {
            thumbnailCache.removeThumbnail(filePath, getContentResolver());
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(Uri.fromFile(new File(filePath)), "image/*");
            intent.putExtra("crop", "true");
            activity.startActivityForResult(intent, 0);
            r = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Evicts the thumbnail the same way as cropImage and lets the user pick an editor from a
     * chooser. true means only that starting the chooser did not throw.
     */
    public boolean editImage(String filePath, Activity activity) {
        boolean r = false;
        try {
            thumbnailCache.removeThumbnail(filePath, getContentResolver());
            Intent theIntent = new Intent(Intent.ACTION_EDIT);
            theIntent.setDataAndType(Uri.fromFile(new File(filePath)), "image/*");
            theIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(Intent.createChooser(theIntent, null));
            r = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Only regular files are deleted. true is returned even for a missing path or a failed delete,
     * because delete's own result is ignored.
     */
    public boolean deleteImageFile (String filePath) {
        boolean r = false;
        try {
            File file = new File(filePath);
            if (file.isFile()) file.delete();
            r = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    public boolean shareFiles (ArrayList < String > pathsList, Activity activity) {
        boolean r = false;
        try {
            if (pathsList.size() == 1) {
                String filePath = pathsList.get(0);
                String ext = getFileExtension(filePath);
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (type == null || type.length() <= 0) type = "text/plain";

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(type);
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                activity.startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
            }
            else if (pathsList.size() > 1) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                ArrayList<Uri> filesToSend = new ArrayList<>();
                for (int i = 0; i < pathsList.size(); i++) filesToSend.add(Uri.fromFile(new File(pathsList.get(i))));
                shareIntent.setType("image/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesToSend);
                activity.startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
            }
            r = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    public boolean isSelected (String path) {
        boolean r = false;
        try {
            r = selectedPaths.contains(path);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * The list is cleared first. When the folder is missing or unreadable, listFiles returns null
     * and the list stays empty. Only plain files that ScreenshotItem reports as images are kept.
     */
    public void loadScreenshots() {
        screenshots.clear();
        final File scDir = new File(settings.screenshotsFolder);
        final File[] files = scDir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                final File file = files[i];
                final ScreenshotItem si = new ScreenshotItem(file);
                if (file.isFile() && si.isImage()) screenshots.add(si);
            }
            sortScreenshots();
        }
    }
    //endregion

    //region Toolbox

    public void sortScreenshots() {
        try {
            Collections.sort(screenshots, new Comparator<ScreenshotItem>() {
                public int compare(ScreenshotItem o1, ScreenshotItem o2) { return compareByDate(o1, o2); }
                public int compareByDate(ScreenshotItem i1, ScreenshotItem i2) {
                    // Reduces the difference to -1, 0 or 1, so a large gap is not altered by the
                    // int cast. For example, modified values 5000 and 7000 give delta 2000 and
                    // result 1, which places the newer item first.
                    long delta = i2.modified - i1.modified;
                    if (delta == 0) return 0;
                    return (int)(delta / Math.abs(delta));
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a floating button over other apps, 120 dp above the bottom edge. NOT_TOUCH_MODAL and
     * NOT_FOCUSABLE let touches outside it reach the app below. A tap removes the button first,
     * then starts ScreenshotService without extras, so the delayed countdown path runs.
     */
    public void showOnScreenButton () {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.y = dpToPx(120);
        final SplendshotApp app = this;

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        onScreenButton = (ViewGroup) ViewGroup.inflate(this, R.layout.on_screen_btn, null);
        wm.addView(onScreenButton, params);

        ImageView ivOnScreenBtn = (ImageView)onScreenButton.findViewById(R.id.imgOnScreenBtn);
        ivOnScreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.hideOnScreenButton();
                Intent intent = new Intent(app, ScreenshotService.class);
                startService(intent);
            }
        });
    }

    /**
     * The null check makes repeated calls do nothing.
     */
    public void hideOnScreenButton () {
        if (onScreenButton != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(onScreenButton);
            onScreenButton = null;
        }
    }

    /**
     * Builds "Screenshot_" followed by year-month-day-hour-minute-second and ".png", in the
     * device's local time. MONTH is zero-based, so a raw 2 is written as 03. Fields below 10 get a
     * leading zero, so minute 5 becomes 05. If anything throws, the name falls back to the
     * millisecond value plus ".png".
     */
    public String formatFileName (long unixDate) {
        String filename;
        try {
            GregorianCalendar c = new GregorianCalendar();
            c.setTimeInMillis(unixDate);
            filename = "Screenshot_";
            filename += c.get(GregorianCalendar.YEAR) + "-";
            filename += ((c.get(GregorianCalendar.MONTH) + 1 >= 10) ? "" + (c.get(GregorianCalendar.MONTH) + 1) : "0" + (c.get(GregorianCalendar.MONTH) + 1)) + "-";
            filename += ((c.get(GregorianCalendar.DAY_OF_MONTH) >= 10) ? "" + (c.get(GregorianCalendar.DAY_OF_MONTH)) : "0" + (c.get(GregorianCalendar.DAY_OF_MONTH))) + "-";
            filename += ((c.get(GregorianCalendar.HOUR_OF_DAY) >= 10) ? "" + (c.get(GregorianCalendar.HOUR_OF_DAY)) : "0" + (c.get(GregorianCalendar.HOUR_OF_DAY))) + "-";
            filename += ((c.get(GregorianCalendar.MINUTE) >= 10) ? "" + (c.get(GregorianCalendar.MINUTE)) : "0" + (c.get(GregorianCalendar.MINUTE))) + "-";
            filename += ((c.get(GregorianCalendar.SECOND) >= 10) ? "" + (c.get(GregorianCalendar.SECOND)) : "0" + (c.get(GregorianCalendar.SECOND))) + ".png";
        }
        catch (Exception e) {
            e.printStackTrace();
            filename = unixDate + ".png";
        }
        return filename;
    }

    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    /**
     * Held in a field because a FileObserver stops delivering events once it is garbage collected.
     */
    FileObserver screenshotObserver = null;
    /**
     * Creates the watcher only once, so a second call while watching does nothing. Events arrive
     * on the observer's own thread. Each file in the folder closed after writing, including the
     * PNGs from ScreenshotSaver, opens ScreenActivity in a new task. The first such file also sets
     * and persists the rating flag that SettingsActivity passes to ExitDialog.
     */
    public void watchScreenshotFolder() {
        if (screenshotObserver == null) {
            final SplendshotApp app = this;
            screenshotObserver = new FileObserver(settings.screenshotsFolder, FileObserver.CLOSE_WRITE) {
                @Override
                public void onEvent(int event, String path) {
                    if (event == FileObserver.CLOSE_WRITE) {
                        if (!settings.ratingConditionAppSpecific) {
                            settings.ratingConditionAppSpecific = true;
                            settings.putPref("RatingConditionAppSpecific", settings.ratingConditionAppSpecific);
                        }

                        Intent intent = new Intent(app, ScreenActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            };
            screenshotObserver.startWatching();
        }
    }

    /**
     * Stops and clears the watcher so that watchScreenshotFolder can create a new one.
     */
    public void stopWatchingFolder() {
        if (screenshotObserver != null) {
            screenshotObserver.stopWatching();
            screenshotObserver = null;
        }
    }
    /**
     * Time of the last saved frame in milliseconds, checked and updated only by ScreenshotSaver.
     */
    long lastCaptureTime = 0;
    //endregion

    //endregion
}
