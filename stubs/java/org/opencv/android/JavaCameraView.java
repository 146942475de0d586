// Stand-in for OpenCV's Android layer (not served for the JVM): a SurfaceView that drives
// android.hardware.Camera and hands each preview frame on as an RGBA Mat.
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.List;

public class JavaCameraView extends SurfaceView implements Camera.PreviewCallback {
    public static final int MAX_UNSPECIFIED = -1;

    protected Camera mCamera;
    protected Bitmap mCacheBitmap;
    protected int mMaxWidth = MAX_UNSPECIFIED;
    protected int mMaxHeight = MAX_UNSPECIFIED;
    protected int mFrameWidth;
    protected int mFrameHeight;
    protected int mCameraIndex = 0;
    private boolean mEnabled;
    private Mat mYuvFrame;
    private Mat mRgbaFrame;

    public interface ListItemAccessor {
        int getWidth(Object obj);

        int getHeight(Object obj);
    }

    /**
     * Only rgba() here; OpenCV's frame also offers gray().
     */
    public interface CvCameraViewFrame {
        Mat rgba();
    }

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraIndex(int cameraIndex) {
        mCameraIndex = cameraIndex;
    }

    public void setMaxFrameSize(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    public void enableView() {
        mEnabled = true;
        connectCamera();
    }

    public void disableView() {
        mEnabled = false;
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        connectCamera();
    }

    // opens the camera once the view is enabled and has a size
    private void connectCamera() {
        if (!mEnabled || mCamera != null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        mCamera = Camera.open(mCameraIndex);
        Camera.Parameters parameters = mCamera.getParameters();
        Size frameSize = calculateCameraFrameSize(parameters.getSupportedPreviewSizes(), new ListItemAccessor() {
            @Override
            public int getWidth(Object obj) {
                return ((Camera.Size) obj).width;
            }

            @Override
            public int getHeight(Object obj) {
                return ((Camera.Size) obj).height;
            }
        }, getWidth(), getHeight());
        mFrameWidth = (int) frameSize.width;
        mFrameHeight = (int) frameSize.height;
        parameters.setPreviewSize(mFrameWidth, mFrameHeight);
        mCamera.setParameters(parameters);
        AllocateCache();
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    /** The largest supported size that fits the surface and the maximum frame size. */
    protected Size calculateCameraFrameSize(List<?> supportedSizes, ListItemAccessor accessor, int surfaceWidth, int surfaceHeight) {
        int maxWidth = (mMaxWidth != MAX_UNSPECIFIED) ? Math.min(mMaxWidth, surfaceWidth) : surfaceWidth;
        int maxHeight = (mMaxHeight != MAX_UNSPECIFIED) ? Math.min(mMaxHeight, surfaceHeight) : surfaceHeight;
        Size best = new Size(0, 0);
        for (Object size : supportedSizes) {
            int width = accessor.getWidth(size);
            int height = accessor.getHeight(size);
            if (width <= maxWidth && height <= maxHeight && width * height > best.area()) {
                best = new Size(width, height);
            }
        }
        return best;
    }

    protected void AllocateCache() {
        mCacheBitmap = Bitmap.createBitmap(mFrameWidth, mFrameHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * Converts the NV21 bytes right on the camera callback; OpenCV's view hands them to a worker
     * thread that converts and delivers the frame.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mYuvFrame == null) {
            mYuvFrame = new Mat();
            mRgbaFrame = new Mat();
        }
        mYuvFrame.create(mFrameHeight + mFrameHeight / 2, mFrameWidth, CvType.CV_8UC1);
        mYuvFrame.put(0, 0, data);
        Imgproc.cvtColor(mYuvFrame, mRgbaFrame, Imgproc.COLOR_YUV2RGBA_NV21, 4);
        deliverAndDrawFrame(new CvCameraViewFrame() {
            @Override
            public Mat rgba() {
                return mRgbaFrame;
            }
        });
    }

    /**
     * Draws the RGBA frame as it is at the top left corner. OpenCV's version first passes the
     * frame to the CvCameraViewListener2 set on the view and draws the Mat that onCameraFrame
     * returns, centred on the canvas.
     */
    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        Utils.matToBitmap(frame.rgba(), mCacheBitmap);
        Canvas canvas = getHolder().lockCanvas();
        if (canvas != null) {
            canvas.drawBitmap(mCacheBitmap, 0, 0, null);
            getHolder().unlockCanvasAndPost(canvas);
        }
    }
}
