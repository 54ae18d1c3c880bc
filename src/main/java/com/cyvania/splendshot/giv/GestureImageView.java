/*
 * Keeps one Matrix as the image transform and a zoom factor measured against the fitted size. fit
 * rebuilds the matrix from scratch whenever the drawable or the view size changes; every gesture
 * after that post-multiplies the same matrix and then calls keepInView to pull the image back into
 * place. onTouchEvent feeds each event to both detectors: the scale detector drives zoomBy, and
 * the gesture detector handles taps, double taps and drags. setAct must be called before the first
 * single tap, which reads the activity's action bar.
 */
package com.cyvania.splendshot.giv;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows the image fitted to the view. A pinch or a double tap zooms (1x to 4x), a drag pans while
 * zoomed, and a single tap shows or hides the activity's action bar.
 */
public class GestureImageView extends ImageView {
    AppCompatActivity act;
    final Matrix matrix = new Matrix();
    /**
     * Always between 1 and 4; 1 means exactly the fitted size, and drags do nothing at that size.
     */
    float zoom = 1f;
    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) { return true; }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                ActionBar actionBar = act.getSupportActionBar();
                if (actionBar.isShowing()) actionBar.hide();
                else actionBar.show();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // At any zoom above 1 a double tap returns to the fitted view; at 1 it doubles
                // around the tapped point.
                if (zoom > 1f) fit();
                else zoomBy(2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (zoom > 1f) {
                    // dx and dy are scroll distances (the previous position minus the current
                    // one), so they are negated to move the image with the finger.
                    matrix.postTranslate(-dx, -dy);
                    keepInView();
                }
                return true;
            }
        });
    }

    public void setAct(AppCompatActivity activity) {
        act = activity;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Any new drawable discards the previous zoom and pan.
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returns true for every event so the view keeps getting the rest of each gesture.
        return true;
    }

    /**
     * Scales the whole image into the view, centred, and resets the zoom.
     */
    void fit() {
        Drawable d = getDrawable();
        // Before layout the size is 0, so nothing happens; onSizeChanged calls fit again once the
        // size is known.
        if (d == null || getWidth() == 0 || getHeight() == 0) return;
        RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, getWidth(), getHeight());
        // CENTER keeps the aspect ratio: a 1000x500 image in a 500x500 view is scaled by 0.5 to
        // 500x250 and moved down 125 px.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    void zoomBy(float factor, float focusX, float focusY) {
        // Clamps the product, then scales by the ratio of new to old zoom: at zoom 3 a factor of 2
        // gives 6, clamped to 4, so the matrix is scaled by 4/3.
        float newZoom = Math.max(1f, Math.min(4f, zoom * factor));
        matrix.postScale(newZoom / zoom, newZoom / zoom, focusX, focusY);
        zoom = newZoom;
        keepInView();
    }

    /**
     * Centres the image on an axis where it is smaller than the view, else keeps its edges from
     * leaving the view's edges.
     */
    void keepInView() {
        Drawable d = getDrawable();
        if (d == null) return;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Turns the drawable's bounds into where they are drawn now, in view coordinates.
        matrix.mapRect(r);
        matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    static float shift(float start, float end, float size) {
        // The image fits on this axis, so it is centred: in a 500 px view an image spanning 50 to
        // 350 is moved by (500-50-350)/2 = 50, to 100 to 400.
        if (end - start <= size) return (size - start - end) / 2;
        // A gap at the start edge: an image spanning 20 to 1020 in 500 px is moved by -20.
        if (start > 0) return -start;
        // A gap at the end edge: an image spanning -600 to 400 in 500 px is moved by 100, so its
        // end lands on 500.
        if (end < size) return size - end;
        return 0;
    }
}
