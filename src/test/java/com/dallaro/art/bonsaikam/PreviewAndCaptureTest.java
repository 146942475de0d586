/*
 * Tests the live preview and the capture button. With a grey base set, the preview shows the
 * frame's difference from the base inside the centred square and the plain frame outside it. A
 * click captures, saves a cropped PNG and makes that capture the base. A full press of volume down
 * or Enter captures as well, while a long press opens the review and saves nothing.
 */
package com.dallaro.art.bonsaikam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;


import org.junit.Test;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

import java.io.File;

public class PreviewAndCaptureTest extends CaptureTestSupport {
    /**
     * Per-channel slack where a pixel is blended; untouched pixels are compared with zero slack.
     */
    private static final int TOLERANCE = 8;

    @Test
    public void thePreviewShowsTheDiffOfFrameAndBaseInsideTheRegionOnly() throws Exception {
        launch();
        // Taken from what the preview draws before any base is set, so the expected diff starts
        // from the drawn colour rather than the input values.
        double[] frameColour = feed(solid(200, 40, 40)).get(120, 160);
        setGreyBase();
        Mat drawn = feed(solid(200, 40, 40));
        // the square region of a 320x240 frame spans columns 40..279
        double[] diff = {frameColour[0] - 50, 50 - frameColour[1], 50 - frameColour[2], 255};
        assertArrayEquals(diff, drawn.get(120, 40), TOLERANCE);
        assertArrayEquals(diff, drawn.get(0, 279), TOLERANCE);
        // Columns 39 and 280 lie just outside the square and keep the frame colour exactly.
        assertArrayEquals(frameColour, drawn.get(120, 39), 0);
        assertArrayEquals(frameColour, drawn.get(239, 280), 0);
    }

    @Test
    public void aCaptureIsBlendedSavedCroppedAndStackedAsTheBase() throws Exception {
        launch();
        setGreyBase();
        feed(solid(200, 40, 40));
        view(R.id.button_capture).performClick();
        // The button is off while the capture is handled, and on again once the looper has run.
        assertFalse(view(R.id.button_capture).isEnabled());
        idle();
        assertTrue(view(R.id.button_capture).isEnabled());

        File[] saved = savedFolder().listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("\\d+\\.png"));
        Mat png = Imgcodecs.imread(saved[0].getPath());
        assertEquals(240, png.rows());
        assertEquals(240, png.cols());
        // imread returns BGR, so 10, 10, 150 is the diff 150, 10, 10 in reverse order; 240x240 is
        // the cropped square.
        assertArrayEquals(new double[]{10, 10, 150}, png.get(120, 120), TOLERANCE);

        // the capture (200-50, 50-40, 50-40) is the base now
        assertArrayEquals(new double[]{50, 30, 30, 255}, feed(solid(200, 40, 40)).get(120, 160), TOLERANCE);
        assertEquals(View.GONE, view(R.id.capture_review).getVisibility());

        // a full press of a volume key or Enter captures once
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(2, savedFolder().list().length);
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals(3, savedFolder().list().length);
    }

    private void press(int keyCode) {
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        idle();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
        idle();
    }

    @Test
    public void aLongPressOnCaptureOpensTheReviewInstead() throws Exception {
        launch();
        feed(solid(200, 40, 40));
        view(R.id.button_capture).performLongClick();
        idle();
        assertEquals(View.VISIBLE, view(R.id.capture_review).getVisibility());
        // listFiles gives null when the folder does not exist, so a long press does not even
        // create it.
        assertEquals(null, savedFolder().listFiles());
    }
}
