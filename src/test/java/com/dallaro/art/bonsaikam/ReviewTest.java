/*
 * Opens the capture review by holding the capture button. It then checks that a pinch zoom hides
 * the review controls and zooming back shows them, and that Back closes the review. The review
 * buttons toggle the options bar and either stack the capture as the base or clear it. The review
 * and blend buttons open the last capture again.
 */
package com.dallaro.art.bonsaikam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class ReviewTest extends CaptureTestSupport {
    /**
     * A frame is fed first so there is something to capture; the assertion makes each test start
     * from a shown review.
     */
    private void openByLongPressCapture() throws Exception {
        feed(solid(200, 40, 40));
        view(R.id.button_capture).performLongClick();
        idle();
        assertEquals(View.VISIBLE, view(R.id.capture_review).getVisibility());
    }

    @Test
    public void aPinchZoomHidesTheReviewControlsAndZoomBackToOneShowsThem() throws Exception {
        launch();
        openByLongPressCapture();
        View review = view(R.id.imageview_review);
        pinch(review, 200, 300);
        assertEquals(View.GONE, view(R.id.reviewBottomBar).getVisibility());
        assertEquals(View.GONE, view(R.id.button_reviewOptions).getVisibility());
        pinch(review, 300, 180);
        assertEquals(View.VISIBLE, view(R.id.reviewBottomBar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.button_reviewOptions).getVisibility());

        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.capture_review).getVisibility());
    }

    @Test
    public void theReviewButtonsStackOrClearTheBaseAndShowTheOptions() throws Exception {
        launch();
        openByLongPressCapture();
        view(R.id.button_reviewOptions).performClick();
        // The options button toggles the bar: the first click shows it and the second hides it.
        assertEquals(View.VISIBLE, view(R.id.reviewbar).getVisibility());
        view(R.id.button_reviewOptions).performClick();
        assertEquals(View.GONE, view(R.id.reviewbar).getVisibility());
        view(R.id.button_reviewStack).performClick();
        assertEquals(View.GONE, view(R.id.capture_review).getVisibility());
        // Stacking closes the review and leaves a blend image in the calculator.
        assertFalse(calculator().getCurrentBlendImageIsNull());

        // the review button and a hold on blend open the last capture again
        view(R.id.button_goToReview).performClick();
        assertEquals(View.VISIBLE, view(R.id.capture_review).getVisibility());
        view(R.id.button_reviewNewBase).performClick();
        assertEquals(View.GONE, view(R.id.capture_review).getVisibility());
        // New base closes the review and clears the blend image.
        assertTrue(calculator().getCurrentBlendImageIsNull());
        // Holding blend opens the review even after the base was cleared.
        view(R.id.button_blend).performLongClick();
        assertEquals(View.VISIBLE, view(R.id.capture_review).getVisibility());
    }
}
