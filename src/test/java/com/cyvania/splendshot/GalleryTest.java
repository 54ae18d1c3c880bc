/*
 * Drives the screenshot gallery and the single-screenshot view under Robolectric against real
 * files written into the app's screenshots folder. Each test fills the folder through write or
 * writePng, opens the gallery the way the main screen's menu does, then acts through the grid, the
 * action mode menu, dialogs and touch events. Results are read back from the adapter's freshly
 * built rows, the started intents, the files on disk and the app's settings. A fake media store
 * provider stands in for the device's content provider, so only one known path gets a stored
 * thumbnail.
 */
package com.cyvania.splendshot;

import static com.cyvania.splendshot.UiHelper.grantedApp;
import static com.cyvania.splendshot.UiHelper.idleMain;
import static com.cyvania.splendshot.UiHelper.latestDialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import com.cyvania.splendshot.giv.GestureImageView;
import java.time.Duration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.GregorianCalendar;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86,400,000, used to backdate files so they label
     * as yesterday.
     */
    static final long DAY = 24L * 3600 * 1000;
    SplendshotApp app;
    File folder;

    /** The device's media store: it knows one image by its path; Robolectric's MediaStore gives its thumbnail. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The one file path the provider answers with a row; it is static, so a test sets it
         * before the gallery asks for thumbnails.
         */
        static String knownPath;

        @Override public boolean onCreate() { return true; }

        /**
         * Returns a one-column _ID cursor: one row when the first selection argument equals
         * knownPath, otherwise an empty cursor, which the gallery sees as a media-store miss.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media._ID });
            if (args[0].equals(knownPath)) cursor.addRow(new Object[] { 7 });
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Creates the screenshots folder up front, so write and writePng can create files in it
     * directly.
     */
    @Before
    public void setUp() {
        app = grantedApp();
        folder = new File(app.settings.screenshotsFolder);
        folder.mkdirs();
    }

    /**
     * Creates a file of the given byte size without writing content, then sets its modified time,
     * which the tests use to drive date labels and newest-first order. An IOException is rethrown
     * as an AssertionError so tests need no checked exception.
     */
    File write(String name, long size, long modified) {
        File file = new File(folder, name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(size);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        file.setLastModified(modified);
        return file;
    }

    /**
     * Writes a real, decodable 40×30 PNG, unlike write, which only sets a length; it is used where
     * the screen view must show the image.
     */
    static void writePng(File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    /** The gallery as the main screen's gallery menu item opens it. */
    GalleryActivity openGallery() {
        // Goes through MainActivity's gallery menu item rather than starting the gallery directly,
        // so the intent that main builds is the one the gallery is built with.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.toolbar.getMenu().performIdentifierAction(R.id.action_gallery, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
    }

    /**
     * Builds a new row view for the position with no view to reuse, so each call reflects the
     * adapter's current data and selection.
     */
    View row(GalleryActivity gallery, int position) {
        return gallery.adapter.getView(position, null, gallery.gridView);
    }

    /**
     * The bitmap an image view currently shows; it assumes the drawable is a BitmapDrawable.
     */
    static Bitmap shown(ImageView image) { return ((BitmapDrawable) image.getDrawable()).getBitmap(); }

    String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    @Test
    public void galleryListsImagesNewestFirstWithLabelsAndThumbnails() throws Exception {
        // Snapshot of the threads that exist before the gallery opens, so the thumbnail loader
        // threads it starts can be told apart later.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        long now = System.currentTimeMillis();
        // 1536 bytes is 1.5 × 1024, so this row's size label should read "1.50 kB".
        File today = write("a.png", 1536, now);
        // The uppercase .JPG extension is still expected to be listed.
        write("b.JPG", 500, now - DAY);
        // GregorianCalendar months count from 0, so month 2 is March, giving the "Mar 7, 2020"
        // label; 5 × 1024 × 1024 bytes reads "5.00 MB".
        write("c.png", 5L * 1024 * 1024, new GregorianCalendar(2020, 2, 7, 12, 0).getTimeInMillis());
        // A non-image file; the expected count of 3 out of 4 files shows it is left out.
        write("notes.txt", 10, now);
        // Only today's file is known to the media store, so row 0 should get the stored thumbnail
        // and row 1 a miss.
        MediaProvider.knownPath = today.getPath();
        Bitmap stored = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ShadowMediaStore.setStubBitmapForThumbnails(stored);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

                // Opened only after the files and the provider are in place, since the gallery
                // reads both as it starts.
                GalleryActivity gallery = openGallery();
        assertEquals(View.VISIBLE, gallery.gridView.getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.layNoScreens).getVisibility());
        assertEquals(3, gallery.adapter.getCount());
        // Rows are expected newest first: today, yesterday, then the 2020 file, each paired with
        // its size label.
        String[][] expected = { { "Today", "1.50 kB" }, { "Yesterday", "500 B" }, { "Mar 7, 2020", "5.00 MB" } };
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], text(row(gallery, i), R.id.grid_title));
            assertEquals(expected[i][1], text(row(gallery, i), R.id.grid_subtitle));
        }

        // The media store's thumbnail where it has one, else the placeholder.
        ImageView thumbnail = row(gallery, 0).findViewById(R.id.grid_img);
        // Thumbnails load off the main thread, so this polls for up to 10 seconds, sleeping 20 ms
        // and running posted main-thread work each round. The != compares identity, so only the
        // exact stored bitmap ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (shown(thumbnail) != stored) {
            assertTrue("no thumbnail", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idleMain();
        }
        // The yesterday file is unknown to the provider, so its row shows a 96-wide placeholder
        // rather than the 40-wide stored bitmap.
        assertEquals(96, shown(row(gallery, 1).findViewById(R.id.grid_img)).getWidth());

        // A miss retries once a second later, and its thread then ends.
        for (Thread worker : Thread.getAllStackTraces().keySet())
            for (int i = 0; worker.getClass().getEnclosingClass() == ThumbnailCache.class && !earlier.contains(worker) && worker.isAlive(); i++) {
                assertTrue("loader still running", i < 50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                worker.join(100);
            }
    }

    @Test
    public void emptyFolderShowsNoScreens() {
                // No files are written here, so the gallery should show the empty-state layout and
                // hide the grid.
                GalleryActivity gallery = openGallery();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.layNoScreens).getVisibility());
        assertEquals(View.GONE, gallery.gridView.getVisibility());
    }

    @Test
    public void selectionShowsCountAndSizeAndActsOnOneFile() throws Exception {
        long now = System.currentTimeMillis();
        File first = write("a.png", 1024, now);
        write("b.png", 2048, now - 1000);
        GalleryActivity gallery = openGallery();
        GridView grid = gallery.gridView;

        // Each pass starts a fresh selection of row 0 by long click, checks the action mode, and
        // then runs one action, which is expected to close the mode.
        for (int action : new int[] { R.id.action_share_gallery, R.id.action_crop_gallery, R.id.action_edit_gallery }) {
            grid.getOnItemLongClickListener().onItemLongClick(grid, row(gallery, 0), 0, 0);
            assertEquals("1", gallery.actionMode.getTitle());
            // The subtitle is the total size of the selection: one 1024-byte file gives "1.00 kB".
            // Crop is offered while exactly one file is selected.
            assertEquals("1.00 kB", gallery.actionMode.getSubtitle());
            assertTrue(gallery.actionMode.getMenu().findItem(R.id.action_crop_gallery).isVisible());
            gallery.actionMode.getMenu().performIdentifierAction(action, 0);
            assertNull(gallery.actionMode);
        }
        // Robolectric hands back the started activities newest first.
        Intent edit = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(Uri.fromFile(first), edit.getData());
        Intent crop = shadowOf(gallery).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(first), crop.getData());
        Intent share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(first), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void selectionOfSeveralSharesAllAndDeletesAfterConfirm() throws Exception {
        long now = System.currentTimeMillis();
        File first = write("a.png", 1024, now);
        File second = write("b.png", 2048, now - 1000);
        File third = write("c.png", 10, now - 2000);
        GalleryActivity gallery = openGallery();
        GridView grid = gallery.gridView;

        // Long click selects row 0, a click adds row 1, and two clicks on row 2 select and then
        // deselect it, leaving two files.
        grid.getOnItemLongClickListener().onItemLongClick(grid, row(gallery, 0), 0, 0);
        grid.performItemClick(row(gallery, 1), 1, 1);
        grid.performItemClick(row(gallery, 2), 2, 2);
        grid.performItemClick(row(gallery, 2), 2, 2);
        assertEquals("2", gallery.actionMode.getTitle());
        // 1024 + 2048 = 3072 bytes, which is 3.00 kB. With two files selected, crop and edit are
        // hidden.
        assertEquals("3.00 kB", gallery.actionMode.getSubtitle());
        assertFalse(gallery.actionMode.getMenu().findItem(R.id.action_crop_gallery).isVisible());
        assertFalse(gallery.actionMode.getMenu().findItem(R.id.action_edit_gallery).isVisible());
        gallery.actionMode.getMenu().performIdentifierAction(R.id.action_share_gallery, 0);
        Intent share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Delete, first cancelled, then confirmed.
        for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
            grid.getOnItemLongClickListener().onItemLongClick(grid, row(gallery, 0), 0, 0);
            grid.performItemClick(row(gallery, 1), 1, 1);
            gallery.actionMode.getMenu().performIdentifierAction(R.id.action_delete_gallery, 0);
            AlertDialog confirm = latestDialog();
            assertEquals("Delete 2 screenshots?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
            confirm.getButton(button).performClick();
            // Lets the dialog's posted work run before checking that the mode has closed and that
            // the app-wide selection set is empty after either answer.
            idleMain();
            assertNull(gallery.actionMode);
            assertTrue(app.selectedPaths.isEmpty());
        }
        assertFalse(first.exists());
        assertFalse(second.exists());
        assertTrue(third.exists());
        // Only the unselected third file is left, and the adapter is expected to have dropped the
        // deleted rows.
        assertEquals(1, gallery.adapter.getCount());
    }

    @Test
    public void tapOpensScreenViewThatShowsZoomsAndActsOnTheShot() throws Exception {
        File shot = new File(folder, "shot.png");
        writePng(shot);
        // Pads the PNG to 8192 bytes, so the subtitle reads 8192 / 1024 = "8.00 kB" while the
        // decoded image is still the 40-wide bitmap.
        try (RandomAccessFile raf = new RandomAccessFile(shot, "rw")) { raf.setLength(8192); }
        GalleryActivity gallery = openGallery();
        gallery.gridView.performItemClick(row(gallery, 0), 0, 0);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        // A grid tap is expected to start the screen view with the file's path in the SCREEN_PATH
        // extra.
        assertEquals(shot.getPath(), intent.getStringExtra("SCREEN_PATH"));
        ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class, intent).setup().get();
        idleMain();

        ActionBar bar = screen.getSupportActionBar();
        // The title joins the relative date with a 12-hour clock time, such as "Today, 9:05 AM".
        assertTrue(bar.getTitle().toString().matches("Today, \\d{1,2}:\\d\\d [AP]M"));
        assertEquals("8.00 kB", bar.getSubtitle());
        GestureImageView image = screen.imageView;
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // Double tap zooms, a drag pans, a single tap hides the action bar.
        float[] fitted = values(image.getImageMatrix());
        // Two taps 100 ms apart make a double tap, which is expected to double the horizontal
        // scale.
        tap(image, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(image, 100, 100);
        assertEquals(2 * fitted[Matrix.MSCALE_X], values(image.getImageMatrix())[Matrix.MSCALE_X], 0.01);
        float x = values(image.getImageMatrix())[Matrix.MTRANS_X];
        // A 40-pixel drag to the right should move the horizontal translation by exactly 40.
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, MotionEvent.ACTION_MOVE, 140, 100);
        touch(image, MotionEvent.ACTION_UP, 140, 100);
        assertEquals(x + 40, values(image.getImageMatrix())[Matrix.MTRANS_X], 0.01);
        // The second of idle time keeps the next tap from pairing with the drag as a double tap.
        // The idle after it lets the single-tap handling run, which hides the action bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(image, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(bar.isShowing());

        Menu menu = screen.toolbar.getMenu();
        menu.performIdentifierAction(R.id.action_share, 0);
        assertEquals(Intent.ACTION_SEND, shadowOf(screen).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // Deleting from the screen view should remove the file, finish the screen, and start the
        // gallery again through the application.
        menu.performIdentifierAction(R.id.action_delete, 0);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain();
        assertFalse(shot.exists());
        assertTrue(screen.isFinishing());
        assertEquals(GalleryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screenViewCropAndEditHandTheShotOnAndClose() throws Exception {
        // Only one file is in the folder. The screen view is built with no SCREEN_PATH extra, and
        // the test expects it to act on that file.
        File shot = write("shot.png", 100, System.currentTimeMillis());
        for (int action : new int[] { R.id.action_crop, R.id.action_edit }) {
            ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class).setup().get();
            screen.toolbar.getMenu().performIdentifierAction(action, 0);
            Intent started = shadowOf(screen).getNextStartedActivity();
            // Crop's intent is started directly, while edit's is wrapped in a chooser, so the
            // target is unwrapped from EXTRA_INTENT.
            Intent handed = action == R.id.action_crop ? started : started.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(action == R.id.action_crop ? "com.android.camera.action.CROP" : Intent.ACTION_EDIT, handed.getAction());
            assertEquals(Uri.fromFile(shot), handed.getData());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void screenViewGoesUpThroughTheInterstitialAndAsksBeforeLeavingOnceRatingIsDue() {
        // The first pass covers the case where rating is not yet due: the up button finishes the
        // screen and opens the gallery.
        write("shot.png", 100, System.currentTimeMillis());
        ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        assertEquals(GalleryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Setting first launch eleven minutes back is what this test uses to make rating due. Back
        // then shows an exit dialog instead of finishing, and its positive button finishes the
        // screen.
        app.settings.firstLaunchMillis = System.currentTimeMillis() - 11 * 60 * 1000;
        screen = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.isFinishing());
        AlertDialog exit = latestDialog();
        assertTrue(exit.isShowing());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain();
        assertTrue(screen.isFinishing());
    }

    /**
     * Copies a matrix's nine values so scale and translation can be read by Matrix index
     * constants.
     */
    static float[] values(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /**
     * Sends one touch event with its down time and event time both set to now, and no meta keys
     * pressed.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * A down and an up at the same point, which the view treats as a tap.
     */
    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }
}
