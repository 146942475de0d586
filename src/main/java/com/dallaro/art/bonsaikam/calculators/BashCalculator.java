/*
 * Wraps a native routine that blends each camera frame with a stored blend image, applies effects
 * and colour adjustments, and receives all settings as scalars and enum ordinals on every call.
 * Blend images sit in a bounded history list whose last entry is the current one, and a null
 * bottom entry means "no blend image". A capture runs the same native pass, keeps the result
 * (optionally centre-cropped) as the last capture, and saveLastCapture undoes its rotation, swaps
 * channel order, writes a PNG and asks the media scanner to index it. mWorkingBlendImage is a
 * cached Mat handed to native code, and it is reset to null whenever the blend image, aspect ratio
 * or frame changes.
 */
package com.dallaro.art.bonsaikam.calculators;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class BashCalculator
{
    // Loads the native 'bash-calculator' library.
    static {
        System.loadLibrary("bash-calculator");
    }



    /**
     * Published bounds for callers; the setters below store values without checking them against
     * these.
     */
    public static final int SATURATION_MIN = -255;
    public static final int SATURATION_MAX = 255;
    public static final int BRIGHTNESS_MIN = -255;
    public static final int BRIGHTNESS_MAX = 255;
    public static final int HUE_MIN = 0;
    public static final int HUE_MAX = 180;
    public static final float CONTRAST_MIN = 0.0f;
    public static final float CONTRAST_MAX = 5.0f;

    /**
     * Counts the null placeholder too, so with it present eight real images fit; once full, the
     * shift in setCurrentBlendImage drops index 0, e.g. [null,a..h] plus i becomes [a..h,i], and
     * the placeholder is gone.
     */
    private final int HISTORY_MAX = 9;

    /**
     * Used only to send the media-scan broadcast after a save.
     */
    private Context mContext;

    /**
     * Never emptied by the shown code: removal stops at one entry, and the last entry is the
     * current blend image.
     */
    private ArrayList<Mat> mBlendImageHistoryList;
    /**
     * Null means the next processFrame allocates a fresh empty Mat for the native side.
     */
    private Mat mWorkingBlendImage;

    private BlendMode mBlendMode;
    private Effect mEffect;
    private Boolean mInvertEffect;
    private AspectRatio mAspectRatio;
    private boolean mDrawGridLines;
    private float mContrastAdjustment;
    private int mBrightnessAdjustment;
    private int mSaturationAdjustment;
    private int mHueAdjustment;

    /**
     * Blocks writing the same capture twice; cleared by each new capture.
     */
    private boolean mLastCaptureSaved;
    private String mSaveTag;

    private Mat mLastCapture;
    private ScreenOrientation mLastScreenOrientation;



    /**
     * The ordinal is what the native code receives, so constant order is significant.
     */
    public enum Effect
    {
        NONE   ,
        GREY   ,
        BOW    ,
        MONO   ,

    }

    /**
     * The ordinals in the trailing comments are what the native side receives, so reordering or
     * inserting constants changes which blend is applied.
     */
    public enum BlendMode
    {
        LIGHT  , // 0
        DARK   , // 1
        DIFF   , // 2
        FF     , // 3

        LKEEP  , // 4
        LCUT   , // 5
        MKEEP  , // 6
        MCUT   , // 7
        SKEEP  , // 8
        SCUT   , // 9

    }

    /**
     * Passed to native code by ordinal and also read by getCenterByAspectRatio for the crop
     * rectangle.
     */
    public enum AspectRatio
    {
        SQUARE      ,
        THREE_FOUR  ,

    }
    /**
     * Used only on the Java side to pick the rotation applied on capture and undone on save.
     */
    public enum ScreenOrientation
    {
        ZERO      ,
        NINETY    ,
        ONEEIGHTY ,
        TWOSEVENTY,

    }

    public BashCalculator(Context context)
    {
        mContext = context;
        mBlendImageHistoryList = new ArrayList<>();
        mBlendImageHistoryList.add(null); // placeholder entry meaning "no blend image"
        mBlendMode = BlendMode.DIFF;
        mEffect = Effect.NONE;
        mInvertEffect = false;
        mAspectRatio = AspectRatio.SQUARE;
        mDrawGridLines = false;
        mContrastAdjustment = 1.0f;
        mBrightnessAdjustment = 0;
        mSaturationAdjustment = 0;
        mHueAdjustment = 0;
        mLastCaptureSaved = false;
        mSaveTag = "";
    }

    // Rotates the bitmap according to the screen orientation, then processes it as a capture.
    public void processCapture(Bitmap bmp, ScreenOrientation so, boolean cropToAspectRatio)
    {
        // bitmapToMat produces four-channel RGBA, matching this type.
        Mat bmpMat = new Mat(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC4);
        Utils.bitmapToMat(bmp, bmpMat);

        // ZERO turns 90 degrees counter-clockwise, NINETY 180, ONEEIGHTY 90 clockwise, and
        // TWOSEVENTY is left as is; saveLastCapture applies the inverse of each.
        if(so == ScreenOrientation.ZERO)
        {
            Core.rotate(bmpMat, bmpMat, Core.ROTATE_90_COUNTERCLOCKWISE);
        }
        else if(so == ScreenOrientation.NINETY)
        {
            Core.rotate(bmpMat, bmpMat, Core.ROTATE_180);
        }
        else if(so == ScreenOrientation.ONEEIGHTY)
        {
            Core.rotate(bmpMat, bmpMat, Core.ROTATE_90_CLOCKWISE);
        }

        processCapture(bmpMat, so, cropToAspectRatio);
    }
    public void processCapture(Mat mat, ScreenOrientation so, boolean cropToAspectRatio)
    {
        // Forces a new empty working Mat for the capture pass.
        mWorkingBlendImage = null;
        processFrame(mat, true, cropToAspectRatio);
        // The crop is taken from mat after native processing, using the current aspect ratio;
        // submat returns a view sharing mat's pixel data.
        mLastCapture = cropToAspectRatio ? mat.submat(getCenterByAspectRatio(mat)) : mat;
        mLastCaptureSaved = false;
        mLastScreenOrientation = so;
    }

    public void processFrame(Mat mat, boolean forJustCapturePurposes, boolean cropToAspectRatio)
    {
        // The null placeholder is replaced by an empty local Mat so the native side always
        // receives a valid address.
        Mat blendImage = mBlendImageHistoryList.get(mBlendImageHistoryList.size() - 1);
        if(blendImage == null)
        {
            blendImage = new Mat();
        }

        if(mWorkingBlendImage == null)
        {
            mWorkingBlendImage = new Mat();
        }

        // grid lines are only drawn on preview frames, never on captures
        processFrame(mat.getNativeObjAddr(), blendImage.getNativeObjAddr(), mWorkingBlendImage.getNativeObjAddr(),
            mDrawGridLines && !forJustCapturePurposes,
            mEffect.ordinal(),
            mInvertEffect,
            mBlendMode.ordinal(),
            mContrastAdjustment,
            mBrightnessAdjustment,
            mSaturationAdjustment,
            mHueAdjustment,
            mAspectRatio.ordinal(),
            cropToAspectRatio);

        // Run after every frame so Mats dropped on the Java side are finalized and their native
        // memory released.
        System.gc();
        System.runFinalization();
    }

    /**
     * Callers use this when frame geometry changes so the cached working image is rebuilt.
     */
    public void notifyOfFrameChange()
    {
        mWorkingBlendImage = null;
    }

    public void setCurrentBlendImage(Mat mat)
    {
        // When full, entries slide down one slot, dropping the oldest, and the new image takes the
        // last slot, keeping the size at HISTORY_MAX.
        if(mBlendImageHistoryList.size() == HISTORY_MAX)
        {
            for(int i = 0; i < mBlendImageHistoryList.size() - 1; i++)
            {
                mBlendImageHistoryList.set(i, mBlendImageHistoryList.get(i+1));
            }
            mBlendImageHistoryList.set(mBlendImageHistoryList.size() - 1, mat);
        }
        else
        {
            mBlendImageHistoryList.add(mat);
        }

        mWorkingBlendImage = null;
    }
    public void setCurrentBlendImage(Bitmap bmp)
    {
        Mat bmpMat = new Mat(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC4);
        Utils.bitmapToMat(bmp, bmpMat);
        // Always turned 90 degrees counter-clockwise, the same rotation processCapture gives a
        // ZERO orientation.
        Core.rotate(bmpMat, bmpMat, Core.ROTATE_90_COUNTERCLOCKWISE);
        setCurrentBlendImage(bmpMat);
    }

    /**
     * The size check keeps at least one entry so the current-image lookups by size minus one stay
     * in range.
     */
    public void goToPreviousBlendImage()
    {
        if(mBlendImageHistoryList.size() > 1)
        {
            mBlendImageHistoryList.remove(mBlendImageHistoryList.size() - 1);
            mWorkingBlendImage = null;
        }
    }

    public void rotateCurrentBlendImage()
    {
        // Skipped when the current entry is the null placeholder.
        if(mBlendImageHistoryList.get(mBlendImageHistoryList.size() - 1) != null)
        {
            Core.rotate(mBlendImageHistoryList.get(mBlendImageHistoryList.size() - 1), mBlendImageHistoryList.get(mBlendImageHistoryList.size() - 1), Core.ROTATE_90_COUNTERCLOCKWISE);
            mWorkingBlendImage = null;
        }
    }

    public void flipCurrentBlendImage()
    {
        if(mBlendImageHistoryList.get(mBlendImageHistoryList.size() - 1) != null)
        {
            // Flip code 0 mirrors around the horizontal axis, turning the image upside down.
            Core.flip(mBlendImageHistoryList.get(mBlendImageHistoryList.size() - 1), mBlendImageHistoryList.get(mBlendImageHistoryList.size() - 1), 0);
            mWorkingBlendImage = null;
        }
    }

    public boolean getCurrentBlendImageIsNull()
    {
        // Reports true for both an empty list and a null current entry.
        return !mBlendImageHistoryList.isEmpty() ? mBlendImageHistoryList.get(mBlendImageHistoryList.size() - 1) == null : true;
    }

    public void setBlendMode(BlendMode mode)
    {
        mBlendMode = mode;
    }

    public void setEffect(Effect effect, boolean invertEffect)
    {
        mEffect = effect;
        mInvertEffect = invertEffect;
    }

    public AspectRatio getAspectRatio()
    {
        return mAspectRatio;
    }
    /**
     * Changing the ratio changes the crop geometry, so the working image is reset.
     */
    public void toggleAspectRatio()
    {
        if(mAspectRatio == AspectRatio.SQUARE)
        {
            mAspectRatio = AspectRatio.THREE_FOUR;
        }
        else
        {
            mAspectRatio = AspectRatio.SQUARE;
        }
        notifyOfFrameChange();
    }

    public boolean getDrawGridLines()
    {
        return mDrawGridLines;
    }
    /**
     * Not resetting the working image here; grid lines are passed to native code per frame.
     */
    public void toggleDrawGridLines()
    {
        mDrawGridLines = !mDrawGridLines;
    }

    public float getContrastAdjustment()
    {
        return mContrastAdjustment;
    }
    /**
     * Stored as given; CONTRAST_MIN and CONTRAST_MAX are not applied here.
     */
    public void setContrastAdjustment(float val)
    {
        mContrastAdjustment = val;
    }

    public int getBrightnessAdjustment()
    {
        return mBrightnessAdjustment;
    }
    public void setBrightnessAdjustment(int val)
    {
        mBrightnessAdjustment = val;
    }

    public int getSaturationAdjustment()
    {
        return mSaturationAdjustment;
    }
    public void setSaturationAdjustment(int val)
    {
        mSaturationAdjustment = val;
    }

    public int getHueAdjustment()
    {
        return mHueAdjustment;
    }
    public void setHueAdjustment(int val)
    {
        mHueAdjustment = val;
    }

    public String getSaveTag()
    {
        return mSaveTag;
    }
    public void setSaveTag(String val)
    {
        mSaveTag = val;
    }

    public Mat getLastCapture()
    {
        return mLastCapture;
    }
    /**
     * Returns a new Mat; rotate gives the output swapped rows and columns, so the preallocated
     * size does not matter.
     */
    public Mat getLastCaptureRotated()
    {
        if(mLastCapture != null)
        {
            Mat outputMat = new Mat(mLastCapture.rows(), mLastCapture.cols(), mLastCapture.type());
            Core.rotate(mLastCapture, outputMat, Core.ROTATE_90_CLOCKWISE);
            return outputMat;
        }
        else
        {
            return null;
        }
    }
    public boolean saveLastCapture()
    {
        // Needs a non-empty capture not yet saved; otherwise false without touching disk.
        if(mLastCapture != null && !mLastCapture.empty() && !mLastCaptureSaved)
        {
            Mat colConvertedMat = new Mat(mLastCapture.rows(), mLastCapture.cols(), mLastCapture.type());
            Mat colConvertedMat2 = new Mat(mLastCapture.rows(), mLastCapture.cols(), mLastCapture.type());

            // imwrite expects BGR channel order, so RGB or RGBA data is swapped before writing.
            if(mLastCapture.channels() == 3)
            {
                Imgproc.cvtColor(mLastCapture, colConvertedMat, Imgproc.COLOR_RGB2BGR);
            }

            if(mLastCapture.channels() == 4)
            {
                Imgproc.cvtColor(mLastCapture, colConvertedMat, Imgproc.COLOR_RGBA2BGRA);
            }


            // Undoes the rotation from processCapture; TWOSEVENTY had none, so the converted Mat
            // is written directly.
            if(mLastScreenOrientation == ScreenOrientation.ZERO)
            {
                Core.rotate(colConvertedMat, colConvertedMat2, Core.ROTATE_90_CLOCKWISE);
            }
            else if(mLastScreenOrientation == ScreenOrientation.NINETY)
            {
                Core.rotate(colConvertedMat, colConvertedMat2, Core.ROTATE_180);
            }
            else if(mLastScreenOrientation == ScreenOrientation.ONEEIGHTY)
            {
                Core.rotate(colConvertedMat, colConvertedMat2, Core.ROTATE_90_COUNTERCLOCKWISE);
            }
            else if(mLastScreenOrientation == ScreenOrientation.TWOSEVENTY)
            {
                colConvertedMat2 = colConvertedMat;
            }

            String mediaFolderLocation = Environment.getExternalStorageDirectory() + "/bonsai-kam/";
            File folder = new File(mediaFolderLocation);
            folder.mkdirs();
            // Name is the current time in milliseconds followed by the save tag, e.g.
            // "<millis><tag>.png".
            File saveFile = new File(folder, System.currentTimeMillis() + mSaveTag + ".png");

            // On a failed write mLastCaptureSaved stays false, so the save can be retried.
            if(Imgcodecs.imwrite(saveFile.toString(), colConvertedMat2))
            {
                mLastCaptureSaved = true;
                // let the media scanner pick up the new file
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(saveFile);
                mediaScanIntent.setData(contentUri);
                mContext.sendBroadcast(mediaScanIntent);
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps the full short side and centres the other side; for 480x640 with THREE_FOUR, height
     * becomes 360 and y is 320-180=140, giving Rect(0,140,480,360); for 640x480 with SQUARE, width
     * becomes 480 and x is 320-240=80.
     */
    private Rect getCenterByAspectRatio(Mat inputMat)
    {
        double aspectRatio;
        switch(mAspectRatio)
        {
            case THREE_FOUR:
                aspectRatio = 0.75;
                break;
            case SQUARE:
            default:
                aspectRatio = 1.00;
                break;
        }

        Rect roi;

        // A square input takes this branch, giving full width and a centred height.
        boolean heightIsAdjustableToGetAspectRatio = (inputMat.width() <= inputMat.height());

        if (heightIsAdjustableToGetAspectRatio) // i.e. the center point will be the same, but only the height will need adjusting to get the intended aspect ratio.
        {
            int adjW;
            int adjH;
            adjW = inputMat.width();
            adjH = (int)(adjW * aspectRatio);

            int yTopLeftVert = (inputMat.height()/2) - (adjH/2);

            roi = new Rect(0, yTopLeftVert, adjW, adjH);
        }
        else
        {
            int adjW;
            int adjH;
            adjH = inputMat.height();
            // Dividing by the ratio for wide input, e.g. height 480 with THREE_FOUR gives width
            // 640 and x 0.
            adjW = (int)(adjH /(aspectRatio));

            int xTopLeftHorz = (inputMat.width()/2) - (adjW/2);

            roi = new Rect(xTopLeftHorz, 0, adjW, adjH);
        }

        return roi;
    }

    /**
     * Receives Mats as native addresses, so every Mat passed must stay referenced on the Java side
     * for the duration of the call.
     */
    private native void processFrame(
            long matAddr,
            long blendImageAddr,
            long workingBlendImageAddr,
            boolean drawGridLines,
            int effect,
            boolean invertEffect,
            int blendMode,
            float contrastMod,
            int brightnessMod,
            int saturationMod,
            int hueMod,
            int aspectRatio,
            boolean cropToAspectRatio);
}
