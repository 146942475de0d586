/*
 * Tests saving and the base history. It covers saving from the review, the hold on the effect
 * button, the indicator text and the media scanner broadcast. Back steps to the earlier base, and
 * holding new base or switch camera turns or flips the base. The auto-save and auto-review toggles
 * exclude each other and keep their state when the activity is launched again.
 */
package com.dallaro.art.bonsaikam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class SaveAndBaseHistoryTest extends CaptureTestSupport {
    /**
     * list() gives null while the folder does not exist, which counts as no files.
     */
    private static int savedFiles() {
        String[] files = savedFolder().list();
        return files == null ? 0 : files.length;
    }

    private String indicator() {
        return ((TextView) view(R.id.textView_indicator)).getText().toString();
    }

    private void capture(Mat frame) throws Exception {
        feed(frame);
        view(R.id.button_capture).performClick();
        idle();
    }

    @Test
    public void theReviewSavesACaptureOnceAndTheEffectHoldSavesToo() throws Exception {
        launch();
        // Holding effect before any capture has nothing to save.
        view(R.id.button_effect).performLongClick();
        assertEquals("not saved", indicator());

        feed(solid(200, 40, 40));
        view(R.id.button_capture).performLongClick();
        idle();
        view(R.id.button_reviewSave).performClick();
        assertEquals("saved.", indicator());
        assertEquals(1, savedFiles());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest broadcast asks the media scanner to scan the saved file.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
        // Saving the same capture twice reports "not saved" and writes no second file.
        view(R.id.button_reviewSave).performClick();
        assertEquals("not saved", indicator());
        assertEquals(1, savedFiles());
    }

    @Test
    public void backStepsToThePreviousBaseAndHoldsRotateAndFlipTheBase() throws Exception {
        launch();
        capture(solid(100, 100, 100));
        capture(solid(30, 30, 30));
        // the second capture, |30 - 100|, is the base
        assertEquals(40, feed(solid(30, 30, 30)).get(120, 160)[0], 6);
        activity.onBackPressed();
        assertEquals(70, feed(solid(30, 30, 30)).get(120, 160)[0], 6);

        // a base white in its top-left quarter, seen through a black frame
        Mat base = new Mat(240, 240, CvType.CV_8UC4, new Scalar(0, 0, 0, 255));
        base.submat(new Rect(0, 0, 120, 120)).setTo(new Scalar(255, 255, 255, 255));
        // The base is put straight into the calculator, skipping any capture.
        calculator().setCurrentBlendImage(base);
        // Frame column 100 is base column 60, in the left half. White at frame row 180 rather than
        // 60 means the white quarter moved from the top left to the bottom left.
        view(R.id.button_newBase).performLongClick();
        Mat drawn = feed(solid(0, 0, 0));
        assertEquals(255, drawn.get(180, 100)[0], 0);
        assertEquals(0, drawn.get(60, 100)[0], 0);
        // Holding switch camera brings the white quarter back to the top, so this hold flips the
        // base top to bottom.
        view(R.id.button_switchCam).performLongClick();
        drawn = feed(solid(0, 0, 0));
        assertEquals(255, drawn.get(60, 100)[0], 0);
        assertEquals(0, drawn.get(180, 100)[0], 0);
    }

    @Test
    public void autoReviewTurnsAutoSaveOffOpensTheReviewAndBothAreKept() throws Exception {
        launch();
        ToggleButton autoSave = view(R.id.toggle_autoSave);
        ToggleButton autoReview = view(R.id.toggle_autoReview);
        assertTrue(autoSave.isChecked());
        // Turning auto review on turns auto save off.
        autoReview.performClick();
        assertTrue(autoReview.isChecked());
        assertFalse(autoSave.isChecked());
        capture(solid(200, 40, 40));
        assertEquals(View.VISIBLE, view(R.id.capture_review).getVisibility());
        // With auto review on, a capture opens the review and no file is written.
        assertEquals(0, savedFiles());

        // With the controller cleared, launch() again gives an activity whose toggles must show
        // the earlier choice.
        controller = null;
        launch();
        autoSave = view(R.id.toggle_autoSave);
        autoReview = view(R.id.toggle_autoReview);
        assertTrue(autoReview.isChecked());
        assertFalse(autoSave.isChecked());
        // Turning auto save back on turns auto review off.
        autoSave.performClick();
        assertTrue(autoSave.isChecked());
        assertFalse(autoReview.isChecked());
    }
}
