/*
 * Launches the capture activity with the camera and storage permissions granted. It checks that
 * the activity resumes and the camera previews. A frame must be drawn 320 wide with its own colour
 * outside the square, and the review, the three drawers and the review bar must be hidden. A
 * launch with nothing granted shows the denied message as a toast.
 */
package com.dallaro.art.bonsaikam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.arch.lifecycle.Lifecycle;
import android.view.View;

import org.junit.Test;
import org.opencv.core.Mat;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends CaptureTestSupport {
    /**
     * Must match the activity's message word for word.
     */
    private static final String DENIED = "please grant permissions required in Settings > Permissions";

    @Test
    public void opensWithThePreviewRunningTheReviewHiddenAndTheDrawersClosed() throws Exception {
        // Granted before launch(), since the permission check runs when the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();

        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertTrue(shadowOf(camera()).isPreviewing());
        Mat drawn = feed(solid(200, 40, 40));
        assertEquals(320, drawn.cols());
        // Column 10 lies outside the square of columns 40 to 279, so the frame's 200 shows there,
        // within 6.
        assertEquals(200, drawn.get(120, 10)[0], 6);
        assertEquals(View.GONE, view(R.id.capture_review).getVisibility());
        for (int id : new int[]{R.id.recycler_newBase, R.id.recycler_blend, R.id.recycler_effect, R.id.reviewbar}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
        // Passes whether no toast or another one was shown.
        assertNotEquals(DENIED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutThePermissionsTheDeniedMessageShows() {
        // Nothing is granted in this test, so the check reports a denial and the message appears.
        launch();
        assertEquals(DENIED, ShadowToast.getTextOfLatestToast());
    }
}
