// Stand-in for the camera device under Robolectric: like a camera, it delivers the picture later,
// on the main looper, as a JPEG of the last preview frame it handed on (black before any frame).
package com.dallaro.art.bonsaikam.shadows;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    @RealObject
    private Camera mRealCamera;
    private byte[] mLastFrame;

    @Override
    public void invokePreviewCallback(byte[] data) {
        mLastFrame = data;
        super.invokePreviewCallback(data);
    }

    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
        // The JPEG takes the preview size rather than the picture size a real camera uses, and the
        // raw callback is never called, though a real camera calls it.
        Camera.Size size = getParameters().getPreviewSize();
        Mat picture = Mat.zeros(size.height, size.width, CvType.CV_8UC3);
        if (mLastFrame != null) {
            Mat nv21 = new Mat(size.height + size.height / 2, size.width, CvType.CV_8UC1);
            nv21.put(0, 0, mLastFrame);
            Imgproc.cvtColor(nv21, picture, Imgproc.COLOR_YUV2BGR_NV21);
        }
        MatOfByte encoded = new MatOfByte();
        Imgcodecs.imencode(".jpg", picture, encoded);
        final byte[] bytes = encoded.toArray();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(bytes, mRealCamera);
                }
            }
        });
    }
}
