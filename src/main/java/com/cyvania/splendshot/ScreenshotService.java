/*
 * Runs a delayed screenshot as a started service. Each start command either exits to the home
 * screen, or sets a countdown and, if no worker is running, starts a background thread that counts
 * down and then asks SplendshotApp to begin capture. The worker and the main thread share
 * countdown, instantCapture and workerStarted. HUD changes are posted through handler, so only the
 * main thread touches the overlay window. A partial wake lock is taken on every start command and
 * released in onDestroy or when the command fails, so the CPU keeps running while the worker
 * sleeps.
 */
package com.cyvania.splendshot;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

public class ScreenshotService extends Service {

    SplendshotApp app;
    int countdown = 0;
    ViewGroup hudView;
    boolean workerStarted = false;
    boolean instantCapture = false;
    PowerManager.WakeLock wakeLock;
    /**
     * Releases any earlier lock first, so this service holds at most one lock object at a time.
     * Failures are only logged.
     */
    public void acquireWakeLock() {
        try {
            releaseWakeLock();
            PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ScreenshotServiceWakeLock");
            wakeLock.acquire();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases and drops the stored lock. With none stored, it builds a fresh lock under the same
     * tag, releases it only if it reports being held, and clears the field again.
     */
    public void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
                return;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ScreenshotServiceWakeLock");
            if (wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
        }
        catch (Exception e) {}
    }

    /**
     * Returning null means the service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Must run on the main thread, which is why it is reached only through timerTick. It removes
     * the previous overlay first, then adds a new full-screen one only while countdown is positive
     * and the capture is not instant. FLAG_NOT_TOUCHABLE lets every touch pass through to the app
     * beneath.
     */
    private void showTimerHud () {
        try {
            WindowManager wm;
            WindowManager.LayoutParams params;
            TextView txtTimer;

            hideTimerHud();
            if (countdown > 0 && !instantCapture) {
                params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.CENTER;
                wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                hudView = (ViewGroup) ViewGroup.inflate(this, R.layout.hud_timer, null);
                wm.addView(hudView, params);
                txtTimer = (TextView) hudView.findViewById(R.id.txtTimer);
                txtTimer.setText(countdown + "");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The null check makes repeated calls do nothing. Clearing the field keeps showTimerHud and
     * onDestroy from removing the same view twice.
     */
    void hideTimerHud () {
        if (hudView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(hudView);
            hudView = null;
        }
    }

    /**
     * Each run reads countdown at the moment it executes on the main thread, not at the moment it
     * was posted.
     */
    final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            showTimerHud();
        }
    };

    /**
     * Created while the service is constructed on the main thread, so runnables posted here from
     * the worker run there.
     */
    private final Handler handler = new Handler();
    /**
     * Runs on the worker thread. With screenDelay 3, countdown starts at 4, so the loop posts
     * four HUD updates one second apart. The do-while runs at least once.
     */
    void runCountdownCapture () {
        try {
            // The countdown runs only when pendingCapture is 1 and the start did not come from the
            // notification. Otherwise capture begins with no HUD, after half a second in the
            // instant case.
            if (app.pendingCapture == 1 && !instantCapture) {
                do {
                    handler.post(timerTick);
                    countdown--;
                    Thread.sleep(1000);
                } while (countdown > 0);
            }

            if (instantCapture) Thread.sleep(500);
            // A last tick, with nothing left to count, removes the HUD on the main thread.
            countdown = 0;
            handler.post(timerTick);
            // Cleared before capture, so any start command from here on launches a new worker.
            workerStarted = false;
            // The notification is cancelled while startCapture sets up the virtual display, then
            // shown again according to settings. startCapture returns once the display exists, and
            // the frame is saved later by ScreenshotSaver.
            app.cancelNotification();
            setupCapture();
            app.updateNotification();
            if (app.settings.soundOnScreenshot) app.playShutter();
            if (app.settings.vibrateOnScreenshot) app.signalCapture();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    void setupCapture () {
        try {
            app.startCapture();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            acquireWakeLock();
            instantCapture = false;
            app = (SplendshotApp) getApplication();
            // This extra comes from the notification's close button. It cancels the notification,
            // brings up the home screen and starts no worker.
            if (intent.getBooleanExtra("EXIT_APP", false)) {
                app.cancelNotification();
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
            else {
                // A notification capture forces pendingCapture to 1, countdown to 1 and
                // instantCapture on, so the worker skips the loop and waits 500 ms. Otherwise
                // screenDelay 3 gives countdown 4.
                if (intent.getBooleanExtra("NOTF_SCREEN_TAKE", false)) {
                    countdown = 1;
                    app.pendingCapture = 1;
                    instantCapture = true;
                }
                else countdown = app.settings.screenDelay + 1;

                // A second start during a running countdown only resets countdown, which the
                // running loop picks up, and starts no new thread.
                if (!workerStarted) {
                    workerStarted = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runCountdownCapture();
                        }
                    }).start();
                }
            }
        }
        catch (Exception e) {
            // On failure the lock is released and the service stops itself.
            e.printStackTrace();
            releaseWakeLock();
            try {
                stopSelf();
            }
            catch (Exception ex) {}
        }
        // START_NOT_STICKY means that if the process is killed, the service is not recreated
        // without a new start command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Clears the HUD and the wake lock and resets the shared flags, so the next start command
        // begins a new worker.
        try {
            super.onDestroy();
            releaseWakeLock();
            hideTimerHud();
            countdown = 0;
            workerStarted = false;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
