/*
 * Keeps an in-memory map from file path to a MediaStore mini thumbnail and fills image views from
 * it. loadThumbnail serves a cached bitmap immediately. Otherwise it queries MediaStore on a new
 * thread and posts the result to a Handler created on the calling thread, which caches and
 * displays it. If an image has no MediaStore thumbnail yet, the thread asks the media scanner to
 * index the file and retries once after a second. removeThumbnail drops both the cached bitmap and
 * the MediaStore thumbnail rows for a path.
 */
package com.cyvania.splendshot;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;

public class ThumbnailCache {
    /**
     * Entries are added only in the handler callback, which runs on the thread that called
     * loadThumbnail.
     */
    private final HashMap<String, Bitmap> cache = new HashMap<>();

    public ThumbnailCache() { clearCache(); }

    public void clearCache() { cache.clear(); }

    /**
     * new Handler() below binds to the calling thread's Looper, so this method must be called from
     * a thread that has one, such as the UI thread.
     */
    public void loadThumbnail(final ScreenshotItem item, final ImageView imageView, final Context context) {

        // A stored null falls through to a fresh load instead of returning.
        if (cache.containsKey(item.path)) {
            Bitmap thumbBmp = cache.get(item.path);
            if (thumbBmp != null) {
                imageView.setImageBitmap(thumbBmp);
                return;
            }
        }


        // Caches a loaded thumbnail and shows it on the thread that created this handler
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                Bitmap thumbBmp = (Bitmap) message.obj;
                // The bitmap is cached under the path captured when loadThumbnail was called.
                cache.put(item.path, thumbBmp);
                imageView.setImageBitmap(thumbBmp);
            }
        };

        new Thread() {
            @Override
            public void run() {

                // sendMessage marks the item as an image, so a failed lookup is worth a scan and
                // retry. Non-images send nothing and the view keeps its current image.
                boolean sendMessage = false;
                Bitmap thumbBmp = null;
                if (item.isImage()) {
                    sendMessage = true;
                    thumbBmp = getThumbnail();
                }

                if (thumbBmp != null) {
                    Message message = handler.obtainMessage(1, thumbBmp);
                    handler.sendMessage(message);
                }
                else if (sendMessage) {
                    // Ask the media scanner to index the file, then retry
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(new File(item.path));
                    mediaScanIntent.setData(contentUri);
                    context.sendBroadcast(mediaScanIntent);

                    // This worker thread needs its own Looper to post the delayed retry;
                    // Looper.loop blocks the thread until the retry quits it.
                    Looper.prepare();

                    // One retry after 1000 ms. If it also yields null, nothing is sent.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Actions to do after 1 second
                            Bitmap thumbBmp = getThumbnail();
                            if (thumbBmp != null) {
                                Message message = handler.obtainMessage(1, thumbBmp);
                                handler.sendMessage(message);
                            }
                            // Quitting ends Looper.loop below, which lets the worker thread
                            // finish.
                            Looper.myLooper().quit();
                        }
                    }, 1000);

                    Looper.loop();

                }
            }

            // Uses the resolver of the image view's context, not the context parameter.
            Bitmap getThumbnail() {
                if(item.isImage())
                    return queryThumbnail(item.path, imageView.getContext().getContentResolver());
                return null;
            }
        }.start();
    }

    /**
     * Finds the row whose DATA column equals the path, takes its _ID, and asks MediaStore for a
     * MINI_KIND thumbnail. It returns null when there is no row, no thumbnail, or any exception.
     */
    public static Bitmap queryThumbnail(String path, ContentResolver cr) {

        Bitmap bitmap = null;
        try{
            Cursor cursor = cr.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media._ID },
                    MediaStore.Images.Media.DATA + "=?",
            new String[] {path}, null);

            if(cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                // Only the id is needed, so the cursor is closed before the thumbnail is fetched.
                cursor.close();
                bitmap =  MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                if(bitmap != null)
                    return bitmap;
            }
            else if (cursor != null) cursor.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes the cached bitmap, then deletes the MediaStore thumbnail rows whose image_id matches
     * the path's image id. Nothing is deleted when the path has no row. Query errors are not
     * caught here.
     */
    public void removeThumbnail(String path, ContentResolver cr) {

        cache.remove(path);

        Cursor cursor = cr.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=?",
                new String[] {path}, null);

        if(cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            cursor.close();
            cr.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "image_id = ?", new String[]{ id + "" });
        }
        else if (cursor != null) cursor.close();
    }
}
