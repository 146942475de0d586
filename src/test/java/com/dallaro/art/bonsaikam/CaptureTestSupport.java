package com.dallaro.art.bonsaikam;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.dallaro.art.bonsaikam.activities.CaptureActivity;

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

/** Launches CaptureActivity as the app does and feeds its camera. */
@RunWith(RobolectricTestRunner.class)
public abstract class CaptureTestSupport {
    protected ActivityController<CaptureActivity> controller;
    protected CaptureActivity activity;

    @Before
    public void loadOpenCv() {
        OpenCVLoader.initDebug();
    }

    protected CaptureActivity launch() {
        controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected Object cameraViewField(String name) throws Exception {
        java.lang.reflect.Field field = JavaCameraView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view(R.id.camera_view));
    }

    protected Camera camera() throws Exception {
        return (Camera) cameraViewField("mCamera");
    }

    /** Hands the camera one preview frame of the RGB image and returns what the preview drew, as RGBA. */
    protected Mat feed(Mat rgb) throws Exception {
        shadowOf(camera()).invokePreviewCallback(nv21(rgb));
        idle();
        Mat drawn = new Mat();
        Utils.bitmapToMat((Bitmap) cameraViewField("mCacheBitmap"), drawn);
        return drawn;
    }

    /** An RGB image of the preview size (320x240) in one colour. */
    protected static Mat solid(double r, double g, double b) {
        return new Mat(240, 320, CvType.CV_8UC3, new Scalar(r, g, b));
    }

    /** NV21, as a camera delivers preview frames: the Y plane, then V and U interleaved. */
    public static byte[] nv21(Mat rgb) {
        Mat yv12 = new Mat();
        Imgproc.cvtColor(rgb, yv12, Imgproc.COLOR_RGB2YUV_YV12);
        byte[] planes = new byte[(int) yv12.total()];
        yv12.get(0, 0, planes);
        byte[] nv21 = planes.clone();
        int ySize = rgb.rows() * rgb.cols();
        int quarter = ySize / 4;
        for (int i = 0; i < quarter; i++) {
            nv21[ySize + 2 * i] = planes[ySize + i];
            nv21[ySize + 2 * i + 1] = planes[ySize + quarter + i];
        }
        return nv21;
    }
}
