/*
 * Shows an OpenCV camera preview turned a quarter turn, and adds pinch zoom, tap-to-focus, a torch
 * toggle, camera swapping and full-size capture. When the camera is set up, the picture size,
 * focus mode and a remembered zoom are written to it, and the preview frame size is chosen as the
 * largest 4:3 size that fits. Each preview frame is mirrored for camera 1, passed to an optional
 * FrameReadyListener that may replace it, converted into the cached bitmap and drawn centred on
 * the rotated canvas. Touches go first to a scale detector and then, outside a pinch, to a gesture
 * detector whose callbacks request focus and forward events to an ExternalGestureListener.
 * Captured JPEGs are decoded to RGB Mats and handed to a PictureTakenListener once the preview has
 * been restarted.
 */
package com.dallaro.art.bonsaikam.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.ArrayList;
import java.util.List;

import com.dallaro.art.bonsaikam.other.MyUtils;

import org.opencv.android.JavaCameraView;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Registers itself as the picture callback, so the JPEG data from takePicture comes back to
 * onPictureTaken.
 */
public class TouchCameraView extends JavaCameraView implements Camera.PictureCallback {

    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;
    /**
     * Set when a pinch starts and cleared only by a single-pointer ACTION_UP, so the tail of a
     * pinch never reaches the gesture detector.
     */
    private boolean mScaleInProgress;

    private ExternalGestureListener mExternalGestureListener;

    /**
     * Optional; when it is null, the mirrored frame is drawn as it is.
     */
    private FrameReadyListener mFrameReadyListener = null;
    private PictureTakenListener mPictureTakenListener = null;

    /**
     * Index passed to setCameraIndex. swapCamera toggles it between 0 and 1, and 1 is treated as
     * the mirrored front camera.
     */
    private int mCameraId = 0;
    /**
     * Height divided by width, so 4:3 landscape sizes. It is used for the picture size, the
     * preview size and the touch-focus mapping, and sizes are matched to it within 0.00001.
     */
    private static final double ASPECT_RATIO = 0.75d;
    /**
     * Upper bounds for the saved picture size; sizes above either bound are skipped.
     */
    private static final int CAPTURE_MAX_WIDTH = 2600;
    private static final int CAPTURE_MAX_HEIGHT = 2600;
    /**
     * The constructor passes these to setMaxFrameSize, so calculateCameraFrameSize caps the
     * preview at 750 by 750.
     */
    private static final int PREVIEW_MAX_WIDTH = 750;
    private static final int PREVIEW_MAX_HEIGHT = 750;

    /**
     * Degrees the preview canvas is turned before each frame is drawn.
     */
    private static final int ROTATION = 90;
    /**
     * -1 means no zoom has been read yet. After the first camera setup it holds the zoom to
     * reapply each time the camera is set up again, for example after swapCamera.
     */
    private int mCurrentZoom = -1;

    public TouchCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleInProgress = false;
        mScaleGestureDetector = new ScaleGestureDetector(context, new MyScaleGestureListener());
        mGestureDetector = new GestureDetector(context, new MyGestureListener());
        setMaxFrameSize(PREVIEW_MAX_WIDTH, PREVIEW_MAX_HEIGHT);
    }

    @Override
    protected void AllocateCache() {
        // The base allocation of mCacheBitmap runs first, and then the camera parameters are
        // rewritten.
        super.AllocateCache();
        initializeCameraSettings();
    }

    private void initializeCameraSettings() {
        Camera.Parameters cameraParameters = mCamera.getParameters();
        // The first setup records the camera's own zoom; later setups push the stored zoom back.
        if (mCurrentZoom == -1) {
            mCurrentZoom = cameraParameters.getZoom();
        } else {
            cameraParameters.setZoom(mCurrentZoom);
        }

        List<Camera.Size> pictureSizeList = cameraParameters.getSupportedPictureSizes();
        // Takes the first size, in the camera's list order, that fits within 2600 by 2600 and is
        // 4:3. For example, 3264x2448 is skipped and 2592x1944 (1944/2592 = 0.75) is taken. If no
        // size matches, the picture size stays as the camera had it.
        for (int i = 0; i < pictureSizeList.size(); i++) {
            int width = pictureSizeList.get(i).width;
            int height = pictureSizeList.get(i).height;
            double aspectRatio = (double) height / width;

            if (width <= CAPTURE_MAX_WIDTH && height <= CAPTURE_MAX_HEIGHT && Math.abs(ASPECT_RATIO - aspectRatio) < 0.00001) {
                cameraParameters.setPictureSize(width, height);
                break;
            }
        }

        List<String> FocusModes = cameraParameters.getSupportedFocusModes();
        // Auto focus is set only when the camera supports it; otherwise the current mode is left
        // in place.
        if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // None of the changes above reach the camera until this single setParameters call.
        mCamera.setParameters(cameraParameters);
    }

    @Override
    protected Size calculateCameraFrameSize(List<?> supportedSizes, ListItemAccessor accessor, int surfaceWidth, int surfaceHeight) {
        // Each target is the max frame size when one is set and smaller than the surface, and the
        // surface size otherwise.
        int TargetWidth = (mMaxWidth != MAX_UNSPECIFIED && mMaxWidth < surfaceWidth)? mMaxWidth : surfaceWidth;
        int TargetHeight = (mMaxHeight != MAX_UNSPECIFIED && mMaxHeight < surfaceHeight)? mMaxHeight : surfaceHeight;

        int calculatedWidth = 0;
        int calculatedHeight = 0;
        // Keeps the largest 4:3 size within the targets. With a 750 by 750 cap and the sizes
        // 640x480, 720x540 and 800x600, the last is too wide, and 720x540 replaces 640x480.
        for (Object size : supportedSizes) {

            int width = accessor.getWidth(size);
            int height = accessor.getHeight(size);
            double aspectRatio = (double) height / width;

            if (height <= TargetHeight && width <= TargetWidth && Math.abs(ASPECT_RATIO - aspectRatio) < 0.00001) {
                if (height >= calculatedHeight && width >= calculatedWidth) {
                    calculatedHeight = height;
                    calculatedWidth = width;
                }
            }
        }

        // When no supported size matches, 0 by 0 is returned.
        return new Size(calculatedWidth, calculatedHeight);

    }

    public void setFrameReadyListener(FrameReadyListener listener) {
        mFrameReadyListener = listener;
    }

    @Override
    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        Mat frameRgba = frame.rgba();
        boolean draw = true;

        // Frames from camera 1 are mirrored horizontally in place before the listener sees them.
        if (mCameraId == 1) {
            Core.flip(frameRgba, frameRgba, 1);
        }

        if (mFrameReadyListener != null) {
            // The listener may return a different Mat. A null return skips the bitmap update, but
            // the earlier bitmap contents are still drawn.
            frameRgba = mFrameReadyListener.onCameraFrame(frameRgba);
        }

        if (frameRgba != null) {
            // A failed conversion, such as a returned Mat whose size differs from the bitmap, is
            // logged, and that frame is not drawn.
            try {
                Utils.matToBitmap(frameRgba, mCacheBitmap);
            } catch (Exception e) {
                Log.e(MyUtils.TAG, "Mat type: " + frameRgba);
                Log.e(MyUtils.TAG, "Bitmap type: " + mCacheBitmap.getWidth() + "*" + mCacheBitmap.getHeight());
                Log.e(MyUtils.TAG, "Utils.matToBitmap() throws an exception: " + e.getMessage());
                draw = false;
            }
        }

        if(draw && mCacheBitmap != null) {
            Canvas canvas = getHolder().lockCanvas();
            if (canvas != null) {
                canvas.save();
                // Turning 90 degrees about the origin puts the visible area at x from 0 to the
                // canvas height and y from minus the canvas width to 0, which is why the
                // destination rectangle uses negative y.
                canvas.rotate(ROTATION, 0, 0);

                // Length along the screen's long side that the frame takes when its height fills
                // the screen width. For a 1080x1920 canvas and a 720x540 bitmap, frameHeight =
                // 1080*720/540 = 1440 and offset = (1920-1440)/2 = 240. That gives the rectangle
                // (240, -1080, 1680, 0), centred with 240 pixels free at each end.
                int frameHeight = (canvas.getWidth() * mCacheBitmap.getWidth()) / mCacheBitmap.getHeight();
                int offset = (canvas.getHeight() - frameHeight) / 2;

                canvas.drawBitmap(mCacheBitmap, null, new Rect(offset, -canvas.getWidth(), canvas.getHeight() - offset, 0), null);
                canvas.restore();
                getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }

    public void takePicture() {
        // Preview frames are detached during the capture; onPictureTaken attaches them again.
        mCamera.setPreviewCallback(null);
        mCamera.takePicture(null, null, this);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Android stops the preview when it takes a picture, so the preview is restarted and this
        // view reattached as the preview callback before the JPEG is processed.
        mCamera.startPreview();
        mCamera.setPreviewCallback(this);

        MatOfByte buf = new MatOfByte(data);
        // The JPEG bytes decode to a BGR Mat, which is then converted in place to RGB order.
        Mat rgbMat = Imgcodecs.imdecode(buf, Imgcodecs.IMREAD_COLOR);
        Imgproc.cvtColor(rgbMat, rgbMat, Imgproc.COLOR_BGR2RGB);

        if (mCameraId == 1) {
            // Mirrored for camera 1, as the preview is, so the picture matches what was shown.
            Core.flip(rgbMat, rgbMat, 1);
        }

        if(mPictureTakenListener != null) mPictureTakenListener.receivePicture(rgbMat);
    }

    public void setPictureTakenListener(PictureTakenListener listener) {
        mPictureTakenListener = listener;
    }

    public void swapCamera() {
        // XOR flips the index between 0 and 1. Disabling and enabling the view makes the base
        // class reconnect to the new index, which runs AllocateCache again and reapplies
        // mCurrentZoom.
        mCameraId = mCameraId ^ 1;
        disableView();
        setCameraIndex(mCameraId);
        enableView();
    }

    public void zoomIn() {

        Camera.Parameters parameters = mCamera.getParameters();
        // Camera 0 steps two zoom units per call and camera 1 steps one. The result is clamped to
        // getMaxZoom, so zoom 29 with a max of 30 becomes 30.
        int zoomIncrement = (mCameraId == 0)? 2 : 1;
        mCurrentZoom = Math.min(parameters.getZoom() + zoomIncrement, parameters.getMaxZoom());
        parameters.setZoom(mCurrentZoom);
        mCamera.setParameters(parameters);
    }

    public void zoomOut() {
        Camera.Parameters parameters = mCamera.getParameters();
        int zoomIncrement = (mCameraId == 0)? 2 : 1;
        // Clamped at 0, so zoom 1 on camera 0 becomes 0 rather than -1.
        mCurrentZoom = Math.max(parameters.getZoom() - zoomIncrement, 0);
        parameters.setZoom(mCurrentZoom);
        mCamera.setParameters(parameters);
    }

    public void resetZoom() {
        Camera.Parameters parameters = mCamera.getParameters();
        // Reapplies the stored zoom without changing it.
        parameters.setZoom(mCurrentZoom);
        mCamera.setParameters(parameters);
    }


    public void touchFocus(Rect tfocusRect) {

        Camera.Parameters params = mCamera.getParameters();

        List<Camera.Area> areas = new ArrayList<>();
        // A single area with the largest weight, 1000, used for both focus and metering.
        areas.add(new Camera.Area(tfocusRect, 1000));

        // Cameras that report no focus areas are left untouched.
        if (params.getMaxNumFocusAreas() > 0) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            params.setFocusAreas(areas);
            params.setMeteringAreas(areas);

            // Any failure from setParameters or autoFocus is swallowed, and the tap then has no
            // effect.
            try {
                mCamera.setParameters(params);

                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        if (success) {
                            mCamera.cancelAutoFocus();
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    public void toggleTorch() {
        Camera.Parameters camParams = mCamera.getParameters();

        // if camera has flashlight and it can be turned off and on
        List<String> f_modes = camParams.getSupportedFlashModes();
        if (f_modes != null && f_modes.contains(Camera.Parameters.FLASH_MODE_TORCH) && f_modes.contains(Camera.Parameters.FLASH_MODE_OFF)) {

            // flashlight is on
            if (camParams.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                //turn it off
                camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else {    //flashlight is off
                // turn it on
                camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
        }
        // Written back even when the torch modes are not supported, in which case nothing has
        // changed.
        mCamera.setParameters(camParams);
    }

    public boolean isCameraFront() {
        return mCameraId == 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, and while a pinch is running the event stops
        // here.
        mScaleGestureDetector.onTouchEvent(event);

        if (mScaleGestureDetector.isInProgress()) {
            mScaleInProgress = true;
            return true;
        }

        int action = event.getActionMasked();

        // ACTION_UP comes when the last finger lifts. It always notifies the external listener,
        // and after a pinch it clears the flag without passing the event on.
        if (action == MotionEvent.ACTION_UP) {

            if (mExternalGestureListener != null) {
                mExternalGestureListener.onTouchReleased();
            }

            if (mScaleInProgress && event.getPointerCount() == 1) {
                mScaleInProgress = false;
                return true;
            }
        }

        // Only events outside a pinch reach the gesture detector, so a zoom gesture never reports
        // taps, scrolls or long presses.
        if (!mScaleInProgress) {
            if (mGestureDetector != null) mGestureDetector.onTouchEvent(event);
        }

        // Returning true for every event keeps the whole gesture stream coming to this view.
        return true;
    }

    public void setExternalGestureListener(ExternalGestureListener listener) {
        mExternalGestureListener = listener;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private class MyScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false while there is no camera lets the detector keep accumulating the
            // scale factor.
            if (mCamera == null) {
                return false;
            }

            // Each scale event moves the zoom one step in the pinch direction, however large the
            // factor; a factor of exactly 1 changes nothing.
            if (detector.getScaleFactor() > 1.0f) {
                zoomIn();
            } else if (detector.getScaleFactor() < 1.0f) {
                zoomOut();
            }
            return true;
        }
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            if (mCamera != null) {
                // The context must be an Activity for the display metrics lookup below.
                Context ctx = getContext();
                double x, y;
                x = e.getX();
                y = e.getY();

                DisplayMetrics displaymetrics = new DisplayMetrics();
                ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int height = displaymetrics.heightPixels;
                int width = displaymetrics.widthPixels;
                // i and j bound the strip of screen the 4:3 preview occupies. For a 1080x1920
                // screen, i = (1920-1440)/2 = 240 and j = 1680. Touch x maps into that strip and
                // touch y into 0..width, swapped to match the 90 degree drawing. Camera 1 reverses
                // the x range because its preview is mirrored.
                int i = (height - (int) (width / ASPECT_RATIO)) / 2;
                int j = height - i;

                int x_coord;
                int y_coord;

                if (mCameraId == 0){
                    x_coord = map((int) x, 0, width, i, j);
                } else {
                    x_coord = map((int) x, 0, width, j, i);
                }
                // y_coord maps touch y from the screen height onto 0..width, the axis swap that
                // matches the 90 degree drawing.
                y_coord = map((int) y, 0, height, 0, width);
                // A 200-unit square centred on the mapped point, with the axes swapped. For a
                // 1080x1920 screen and a tap at (540, 960) on camera 0, x_coord = 960 and y_coord
                // = 540, which gives (440, 860, 640, 1060).
                Rect focusRect = new Rect(y_coord - 100, x_coord - 100, y_coord + 100, x_coord + 100);

                // convert to the camera's focus area range of -1000..1000
                focusRect.left = focusRect.left * 2000 / getWidth() - 1000;
                // On a 1080x1920 view the example becomes (-186, -105, 185, 104), because integer
                // division truncates toward zero; for example, 880000/1080 = 814, and 814 - 1000 =
                // -186.
                focusRect.top = focusRect.top * 2000 / getHeight() - 1000;
                focusRect.right = focusRect.right * 2000 / getWidth() - 1000;
                focusRect.bottom = focusRect.bottom * 2000 / getHeight() - 1000;

                // Clips the rectangle to the valid range. A tap at the top edge gives y_coord 0
                // and left -100, then -100*2000/1080 - 1000 = -1185, which is clipped to -1000. If
                // the two rectangles do not overlap, intersect leaves the rectangle unchanged.
                focusRect.intersect(-1000, -1000, 1000, 1000);

                touchFocus(focusRect);

                // The listener is told only after the focus request has been issued.
                if (mCamera != null && mExternalGestureListener != null) {
                    mExternalGestureListener.onTouchViewSingleTapConfirmed();
                }
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double tap, long press and scroll are forwarded only while a camera is open, and
            // they never change camera settings.
            if (mCamera != null && mExternalGestureListener != null) {
                mExternalGestureListener.onTouchViewDoubleTap();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mCamera != null && mExternalGestureListener != null) {
                mExternalGestureListener.onTouchViewLongPress();
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mCamera != null && mExternalGestureListener != null) {
                // Passes on the detector's distances for the latest move, unchanged.
                mExternalGestureListener.onTouchViewScroll(distanceX,distanceY);
            }
            return true;
        }
    }

    // linearly maps x from the range [in_min, in_max] to [out_min, out_max]
    int map(int x, int in_min, int in_max, int out_min, int out_max) {
        // Result is truncated toward zero, and a reversed output range is allowed. For example,
        // map(540, 0, 1080, 240, 1680) = 240 + 1440*0.5 = 960, and map(0, 0, 1080, 1680, 240) =
        // 1680.
        return (int) (out_min + (double) (out_max - out_min) / (in_max - in_min) * (x - in_min));
    }

    /**
     * Receives each preview frame, already mirrored for camera 1. The Mat it returns is what gets
     * drawn, and null keeps the last bitmap.
     */
    public interface FrameReadyListener {
        Mat onCameraFrame(Mat modifiedFrame);
    }

    /**
     * Receives the captured picture as an RGB Mat decoded from the JPEG.
     */
    public interface PictureTakenListener {
        void receivePicture(Mat picture);
    }

    /**
     * onTouchReleased comes straight from onTouchEvent on a finger lift and does not check for a
     * camera; the other callbacks fire only while mCamera is non-null.
     */
    public interface ExternalGestureListener {
        void onTouchViewSingleTapConfirmed();

        void onTouchViewDoubleTap();

        void onTouchViewLongPress();

        void onTouchViewScroll(float distanceX, float distanceY);

        void onTouchReleased();
    }
}
