/*
 * Base for the Robolectric tests: it loads OpenCV before each test and builds or launches
 * CaptureActivity. It reads private fields by reflection: the JavaCameraView's camera and drawn
 * bitmap, and the activity's mBashCalculator. It also synthesises camera preview frames in NV21
 * and two-finger touch sequences. Any helper that reads the activity (view, camera, feed,
 * calculator) needs launch, or build then launch, to have run first.
 */
package com.dallaro.art.bonsaikam;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.dallaro.art.bonsaikam.activities.CaptureActivity;
import com.dallaro.art.bonsaikam.calculators.BashCalculator;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.opencv.android.JavaCameraView;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Launches CaptureActivity as the app does and feeds its camera. */
@RunWith(RobolectricTestRunner.class)
public abstract class CaptureTestSupport {
    protected ActivityController<CaptureActivity> controller;
    protected CaptureActivity activity;

    @Before
    public void loadOpenCv() {
        // The native library must be loaded before any Mat is created, in this class or in a test.
        OpenCVLoader.initDebug();
    }

    /** Creates the activity without starting it; launch() then starts it. */
    protected CaptureActivity build() {
        controller = Robolectric.buildActivity(CaptureActivity.class);
        // Storing the controller lets a test adjust the activity after build and still have launch
        // start that same instance.
        return activity = controller.get();
    }

    protected CaptureActivity launch() {
        if (controller == null) {
            build();
        }
        // setup takes the activity through create, start, resume and visible.
        controller.setup();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs everything queued on the main looper, so posted UI work has happened before a test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected Object cameraViewField(String name) throws Exception {
        // getDeclaredField sees only fields declared directly by JavaCameraView and throws
        // NoSuchFieldException for any other name.
        java.lang.reflect.Field field = JavaCameraView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view(R.id.camera_view));
    }

    protected BashCalculator calculator() throws Exception {
        java.lang.reflect.Field field = CaptureActivity.class.getDeclaredField("mBashCalculator");
        // This is the instance the activity itself uses, so settings changed through it reach the
        // live preview.
        field.setAccessible(true);
        return (BashCalculator) field.get(activity);
    }

    /** A grey (50) base image, set as the app sets one. */
    protected void setGreyBase() throws Exception {
        calculator().setCurrentBlendImage(new Mat(50, 50, CvType.CV_8UC4, new Scalar(50, 50, 50, 255)));
    }

    /** The folder that captures are saved to. */
    protected static File savedFolder() {
        return new File(Environment.getExternalStorageDirectory(), "bonsai-kam");
    }

    protected Camera camera() throws Exception {
        return (Camera) cameraViewField("mCamera");
    }

    /** Hands the camera one preview frame of the RGB image and returns what the preview drew, as RGBA. */
    protected Mat feed(Mat rgb) throws Exception {
        // The shadow camera hands the bytes to the registered preview callback, and idling lets
        // the resulting draw run.
        shadowOf(camera()).invokePreviewCallback(nv21(rgb));
        idle();
        Mat drawn = new Mat();
        // The bitmap that the camera view last drew, converted to a four-channel Mat.
        Utils.bitmapToMat((Bitmap) cameraViewField("mCacheBitmap"), drawn);
        return drawn;
    }

    /** An RGB image of the preview size (320x240) in one colour. */
    protected static Mat solid(double r, double g, double b) {
        // Mat takes rows first: 240 rows by 320 columns.
        return new Mat(240, 320, CvType.CV_8UC3, new Scalar(r, g, b));
    }

    /** Two fingers pinching across the view's centre from one span to another. */
    protected static void pinch(View view, float fromSpan, float toSpan) {
        long downTime = SystemClock.uptimeMillis();
        touch(view, downTime, MotionEvent.ACTION_DOWN, 1, fromSpan);
        // The pointer index, 1, is packed into the action bits to mark the second finger going
        // down.
        touch(view, downTime, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, fromSpan);
        for (int step = 1; step <= 10; step++) {
            // Ten even steps, e.g. from 200 to 300 the fifth move has a span of 250.
            touch(view, downTime, MotionEvent.ACTION_MOVE, 2, fromSpan + (toSpan - fromSpan) * step / 10);
        }
        touch(view, downTime, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, toSpan);
        touch(view, downTime, MotionEvent.ACTION_UP, 1, toSpan);
    }

    private static void touch(View view, long downTime, int action, int pointers, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits span/2 left of the centre and finger 1 span/2 right of it, so they are
            // exactly span apart.
            coords[i].x = view.getWidth() / 2f + (i == 0 ? -span : span) / 2;
            coords[i].y = view.getHeight() / 2f;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointers,
                properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** NV21, as a camera delivers preview frames: the Y plane, then V and U interleaved. */
    public static byte[] nv21(Mat rgb) {
        Mat yv12 = new Mat();
        // YV12 lays out the full Y plane, then the quarter-size V plane, then the U plane, in one
        // single-channel Mat.
        Imgproc.cvtColor(rgb, yv12, Imgproc.COLOR_RGB2YUV_YV12);
        byte[] planes = new byte[(int) yv12.total()];
        yv12.get(0, 0, planes);
        // The clone keeps the Y plane; only the chroma part is rewritten below.
        byte[] nv21 = planes.clone();
        int ySize = rgb.rows() * rgb.cols();
        // Each chroma plane has a quarter of the pixels. At 320x240, ySize is 76800 and quarter is
        // 19200, for 115200 bytes in all.
        int quarter = ySize / 4;
        for (int i = 0; i < quarter; i++) {
            nv21[ySize + 2 * i] = planes[ySize + i];
            nv21[ySize + 2 * i + 1] = planes[ySize + quarter + i];
        }
        return nv21;
    }
}
