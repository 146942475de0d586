package com.dallaro.art.bonsaikam;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class ReviewTest extends CaptureTestSupport {
    @Test
    public void aPinchZoomHidesTheReviewControlsAndZoomBackToOneShowsThem() throws Exception {
        launch();
        feed(solid(200, 40, 40));
        view(R.id.button_capture).performLongClick();
        idle();
        assertEquals(View.VISIBLE, view(R.id.capture_review).getVisibility());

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
}
