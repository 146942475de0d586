/*
 * Drives BashCalculator.processFrame on tiny Mats built in code and checks exact pixel values for
 * each blend mode, effect, adjustment, cropped region, grid lines and base fitting. The calculator
 * is a field, so JUnit gives every test a fresh one. Within a test, settings persist, which is why
 * each loop case sets its mode or effect before processing. The superclass supplies the
 * Robolectric runner and loads OpenCV before each test.
 */
package com.dallaro.art.bonsaikam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dallaro.art.bonsaikam.calculators.BashCalculator;
import com.dallaro.art.bonsaikam.calculators.BashCalculator.BlendMode;
import com.dallaro.art.bonsaikam.calculators.BashCalculator.Effect;

import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RuntimeEnvironment;

/** The native blending engine, through BashCalculator's calls as the app makes them. */
public class BlendingTest extends CaptureTestSupport {
    private final BashCalculator calculator = new BashCalculator(RuntimeEnvironment.getApplication());

    private static Mat rgba(int rows, int cols, double r, double g, double b) {
        // Four-channel RGBA with alpha 255, so every expected pixel below ends in 255.
        return new Mat(rows, cols, CvType.CV_8UC4, new Scalar(r, g, b, 255));
    }

    private static double[] pixel(Mat mat, int row, int col) {
        return mat.get(row, col);
    }

    // one RGBA pixel processed as a list picture (the whole frame, no grid)
    private double[] process(double r, double g, double b) {
        Mat frame = rgba(1, 1, r, g, b);
        calculator.processFrame(frame, true, false);
        return pixel(frame, 0, 0);
    }

    @Test
    public void theArithmeticModesMixFrameAndBasePerChannel() {
        // The 3x3 base is larger than the 1x1 frame; it is fitted to the frame's region.
        calculator.setCurrentBlendImage(rgba(3, 3, 150, 100, 50));
        // Frame (100, 150, 200) against base (150, 100, 50): LIGHT takes the larger value per
        // channel, DARK the smaller, DIFF the absolute difference (50, 50, 150), and FF gives 125
        // in every channel.
        Object[][] cases = {
                {BlendMode.LIGHT, new double[]{150, 150, 200, 255}},
                {BlendMode.DARK, new double[]{100, 100, 50, 255}},
                {BlendMode.DIFF, new double[]{50, 50, 150, 255}},
                {BlendMode.FF, new double[]{125, 125, 125, 255}},
        };
        for (Object[] c : cases) {
            calculator.setBlendMode((BlendMode) c[0]);
            assertArrayEquals(c[0].toString(), (double[]) c[1], process(100, 150, 200), 1);
        }
    }

    @Test
    public void theKeyedModesChooseByTheFramesLuminance() {
        // A pure blue base, so a pixel showing it is recognisable as red 0 and blue 255, which
        // none of the frame pixels are.
        calculator.setCurrentBlendImage(rgba(1, 3, 0, 0, 255));
        Mat frame = new Mat(1, 3, CvType.CV_8UC4);
        // Three greys standing for light (220), mid (128) and shadow (30) luminance.
        frame.put(0, 0, 220, 220, 220, 255, 128, 128, 128, 255, 30, 30, 30, 255);
        // which of light, mid, shadow show the base
        Object[][] cases = {
                {BlendMode.LKEEP, "-BB"}, {BlendMode.LCUT, "B--"},
                {BlendMode.MKEEP, "B-B"}, {BlendMode.MCUT, "-B-"},
                {BlendMode.SKEEP, "BB-"}, {BlendMode.SCUT, "--B"},
        };
        for (Object[] c : cases) {
            calculator.setBlendMode((BlendMode) c[0]);
            Mat out = frame.clone();
            calculator.processFrame(out, true, false);
            StringBuilder shown = new StringBuilder();
            for (int col = 0; col < 3; col++) {
                shown.append(pixel(out, 0, col)[2] == 255 && pixel(out, 0, col)[0] == 0 ? 'B' : '-');
            }
            assertEquals(c[0].toString(), c[1], shown.toString());
        }
    }

    @Test
    public void effectsApplyAfterTheBlendAndInvertOnlyTheColours() {
        // All expected values come from (200, 100, 50). Its luminance 0.299*200 + 0.587*100 +
        // 0.114*50 ≈ 124 gives GREY 124, inverted to 131. NONE inverted gives 255 minus each
        // colour, and alpha stays 255 in every case.
        Object[][] cases = {
                {Effect.NONE, false, new double[]{200, 100, 50, 255}},
                {Effect.NONE, true, new double[]{55, 155, 205, 255}},
                {Effect.GREY, false, new double[]{124, 124, 124, 255}},
                {Effect.GREY, true, new double[]{131, 131, 131, 255}},
                {Effect.BOW, false, new double[]{0, 0, 0, 255}},
                {Effect.BOW, true, new double[]{255, 255, 255, 255}},
                {Effect.MONO, false, new double[]{124, 99, 74, 255}},
        };
        for (Object[] c : cases) {
            calculator.setEffect((Effect) c[0], (Boolean) c[1]);
            assertArrayEquals(c[0] + " " + c[1], (double[]) c[2], process(200, 100, 50), 1);
        }
        calculator.setEffect(Effect.BOW, false);
        // Grey 150 turns white where the luminance of 124 turned black, so the BOW cut-off lies
        // between the two.
        assertArrayEquals(new double[]{255, 255, 255, 255}, process(150, 150, 150), 0);
    }

    @Test
    public void adjustmentsChangeContrastBrightnessHueAndSaturation() {
        calculator.setContrastAdjustment(2);
        calculator.setBrightnessAdjustment(-50);
        // With contrast 2 and brightness -50: 100 gives 150, 150 gives 250, and 20 gives -10,
        // which is clamped to 0.
        assertArrayEquals(new double[]{150, 250, 0, 255}, process(100, 150, 20), 0);
        calculator.setContrastAdjustment(1);
        calculator.setBrightnessAdjustment(0);
        calculator.setHueAdjustment(60);
        // A hue shift of 60 turns red-dominant (200, 100, 100) into green-dominant (100, 200,
        // 100).
        assertArrayEquals(new double[]{100, 200, 100, 255}, process(200, 100, 100), 2);
        calculator.setHueAdjustment(0);
        calculator.setSaturationAdjustment(-255);
        // Full desaturation keeps the largest channel, 200, in every channel.
        assertArrayEquals(new double[]{200, 200, 200, 255}, process(200, 100, 100), 2);
    }

    // the columns and rows that processing changed (invert marks them)
    private String changedRegion(Mat frame, boolean cropToAspectRatio) {
        // Invert turns the black test frames white wherever processing reached, so the white
        // pixels mark the region.
        calculator.setEffect(Effect.NONE, true);
        Mat out = frame.clone();
        calculator.processFrame(out, true, cropToAspectRatio);
        int top = -1, left = -1, bottom = -1, right = -1;
        for (int row = 0; row < out.rows(); row++) {
            for (int col = 0; col < out.cols(); col++) {
                if (pixel(out, row, col)[0] == 255) {
                    top = top < 0 ? row : top;
                    left = left < 0 || col < left ? col : left;
                    bottom = row;
                    right = Math.max(right, col);
                }
            }
        }
        // The result reads "left,top-right,bottom". It is "-1,-1--1,-1" if no pixel changed.
        return left + "," + top + "-" + right + "," + bottom;
    }

    @Test
    public void theRegionIsTheCentredCropOfTheAspectRatioOrTheWholeFrameWithoutRedraw() {
        Mat landscape = rgba(6, 8, 0, 0, 0);
        Mat portrait = rgba(8, 6, 0, 0, 0);
        // With cropping, an 8x6 landscape and a 6x8 portrait frame both give a 6x6 centred region.
        // Without cropping, the whole frame changes.
        assertEquals("1,0-6,5", changedRegion(landscape, true));
        assertEquals("0,1-5,6", changedRegion(portrait, true));
        assertEquals("0,0-7,5", changedRegion(landscape, false));
        calculator.toggleAspectRatio();
        // After the toggle, the landscape 8x6 frame is used whole, while the portrait frame is cut
        // to rows 2..5, a 6x4 region.
        assertEquals("0,0-7,5", changedRegion(landscape, true));
        assertEquals("0,2-5,5", changedRegion(portrait, true));
        assertEquals("0,0-5,7", changedRegion(portrait, false));
    }

    @Test
    public void gridLinesOutlineTheRegionInThirdsOnPreviewFramesOnly() {
        calculator.toggleDrawGridLines();
        Mat preview = rgba(9, 13, 0, 0, 0);
        // false marks a preview frame, which gets grid lines. true marks a capture, which does
        // not.
        calculator.processFrame(preview, false, true);
        // the square region spans columns 2..10
        for (int[] white : new int[][]{{0, 2}, {8, 10}, {4, 2}, {4, 5}, {4, 8}, {3, 6}, {6, 6}}) {
            // The corners (0,2) and (8,10), the left edge at (4,2), the column thirds at 5 and 8,
            // and the row thirds at 3 and 6.
            assertArrayEquals(new double[]{255, 255, 255, 255}, pixel(preview, white[0], white[1]), 0);
        }
        // Column 1 lies outside the 9-wide region, and (1,3) lies inside it but on no line.
        assertArrayEquals(new double[]{0, 0, 0, 255}, pixel(preview, 4, 1), 0);
        assertArrayEquals(new double[]{0, 0, 0, 255}, pixel(preview, 1, 3), 0);

        Mat capture = rgba(9, 13, 0, 0, 0);
        calculator.processFrame(capture, true, true);
        // With default settings, a black capture is left exactly as it was.
        assertEquals(rgba(9, 13, 0, 0, 0).dump(), capture.dump());
    }

    @Test
    public void aBaseOfAnotherChannelCountAndSizeIsFittedToTheRegion() {
        Mat base = rgba(10, 10, 0, 0, 0);
        // The base is black on top and 250 grey on its bottom half.
        rgba(5, 10, 250, 250, 250).copyTo(base.rowRange(5, 10));
        calculator.setCurrentBlendImage(base);
        Mat capture = new Mat(4, 4, CvType.CV_8UC3, new Scalar(100, 100, 100));
        calculator.processFrame(capture, true, false);
        // The frame keeps its three channels even though the base has four.
        assertEquals(3, capture.channels());
        assertArrayEquals(new double[]{100, 100, 100}, pixel(capture, 0, 0), 0);
        // Scaled to 4x4, the top row blends frame 100 with base 0 and the bottom row blends it
        // with 250.
        assertArrayEquals(new double[]{150, 150, 150}, pixel(capture, 3, 3), 0);
        // the base itself stays as it was
        assertEquals(4, base.channels());
        assertEquals(10, base.rows());
    }
}
