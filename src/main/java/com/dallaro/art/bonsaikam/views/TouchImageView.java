/*
 * Shows a drawable fitted and centred inside the view, with a user zoom and pan held in
 * mZoomMatrix on top of that fit. Pinches scale mZoomMatrix about the focus point, clamped between
 * mMinZoom and MAX_ZOOM, and drags translate it. Every change then goes through updateImageMatrix,
 * which rebuilds the image matrix as fit plus mZoomMatrix and writes any bounding correction back
 * into mZoomMatrix. New drawables and size changes take the same path. While a pinch is in
 * progress, drag events are not passed on.
 */
package com.dallaro.art.bonsaikam.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An image view whose image is fitted inside it (zoom 1), zoomed by a pinch and panned by a drag.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_ZOOM = 4;

    // zoom and pan on top of the fitted image
    private final Matrix mZoomMatrix = new Matrix();
    private float mZoom = 1;
    private float mMinZoom = 1;
    private OnScaleEndListener mOnScaleEndListener;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;

    public interface OnScaleEndListener {
        void onScaleEnd();
    }

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The new zoom is clamped first, e.g. mZoom 2 with a scale factor of 3 gives 6,
                // clamped to 4.
                float zoom = Math.max(mMinZoom, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
                // mZoomMatrix already holds the current zoom, so only the ratio is applied: from 2
                // to 4 scales by 2 about the pinch focus.
                mZoomMatrix.postScale(zoom / mZoom, zoom / mZoom, detector.getFocusX(), detector.getFocusY());
                mZoom = zoom;
                updateImageMatrix();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // zooming out below 1 lasts only while the pinch does
                if (mZoom < 1) {
                    // setZoom replaces the whole matrix, so snapping back to 1 also drops any pan
                    // made during the pinch.
                    setZoom(1);
                }
                if (mOnScaleEndListener != null) {
                    mOnScaleEndListener.onScaleEnd();
                }
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances are the previous position minus the current one, so they are
                // negated to make the image follow the finger.
                mZoomMatrix.postTranslate(-distanceX, -distanceY);
                updateImageMatrix();
                return true;
            }
        });
    }

    public void setZoom(float zoom) {
        mZoom = zoom;
        // setScale replaces the matrix rather than adding to it, so any pan is discarded and the
        // zoom is centred on the view.
        mZoomMatrix.setScale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
        updateImageMatrix();
    }

    public float getCurrentZoom() {
        return mZoom;
    }

    public void setMinZoom(float minZoom) {
        mMinZoom = minZoom;
    }

    public void setOnScaleEndListener(OnScaleEndListener listener) {
        mOnScaleEndListener = listener;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        mGestureDetector.setOnDoubleTapListener(listener);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateImageMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Re-applies the current zoom about the new centre. This is also the first point at which
        // updateImageMatrix sees a non-zero width.
        setZoom(mZoom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleGestureDetector.onTouchEvent(event);
        // Keeping two-finger movement away from the scroll detector stops a pinch from also
        // panning.
        if (!mScaleGestureDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // the view's own handling keeps its long click
        super.onTouchEvent(event);
        return true;
    }

    // fits the image into the view, applies zoom and pan, and keeps the image within its bounds
    private void updateImageMatrix() {
        Drawable drawable = getDrawable();
        // With no drawable, a drawable without an intrinsic width, or a view not yet laid out,
        // there is nothing to fit and the current matrix stays.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || getWidth() == 0) {
            return;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        // A 400x200 image in a 200x200 view is scaled by 0.5 to 200x100 and placed from top 50 to
        // 150.
        matrix.setRectToRect(bounds, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.postConcat(mZoomMatrix);
        matrix.mapRect(bounds);
        float dx = panCorrection(bounds.left, bounds.right, getWidth());
        float dy = panCorrection(bounds.top, bounds.bottom, getHeight());
        // The correction also goes into mZoomMatrix, so the next gesture starts from the bounded
        // position rather than drifting further out.
        mZoomMatrix.postTranslate(dx, dy);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    // centres an image smaller than the view, or keeps a larger one covering it
    private static float panCorrection(float start, float end, float size) {
        if (end - start <= size) {
            // Centres the span. An image from 20 to 120 in a size of 200 moves by (200 - 20 - 120)
            // / 2 = 30, to 50..150.
            return (size - start - end) / 2;
        }
        // Closes a gap on whichever side shows one. start -10, end 180 and size 200 give +20, so
        // the image ends at 200.
        return (start > 0) ? -start : (end < size) ? size - end : 0;
    }
}
