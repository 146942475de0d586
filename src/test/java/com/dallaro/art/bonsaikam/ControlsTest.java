/*
 * End-to-end tests through the launched CaptureActivity. Drawer taps pick blend modes and effects.
 * Vertical drags on the camera view change adjustments shown in the readouts, a double tap
 * switches the adjusted pair, and a hold resets them. Other tests cover torch, zoom, focus and
 * camera switching in the camera parameters, how aspect ratio and grid lines change the preview
 * and a saved capture, and the guide dialog. Frames go in through feed and are read back at chosen
 * pixels. Delays in gestures are stepped with the main looper's idleFor.
 */
package com.dallaro.art.bonsaikam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dallaro.art.bonsaikam.calculators.BashCalculator;

import org.junit.Test;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Scanner;

public class ControlsTest extends CaptureTestSupport {
    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void touch(View view, int action, float x, float y, long time) {
        // A single-pointer event whose down time and event time are both time, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    @Test
    public void aDrawerTapPicksTheBlendModeAndAnEffectHeldIsInverted() throws Exception {
        launch();
        // The base is set after launch, because calculator() reads the instance from the live
        // activity.
        setGreyBase();
        view(R.id.button_blend).performClick();
        idle();
        RecyclerView blends = view(R.id.recycler_blend);
        assertEquals(View.VISIBLE, blends.getVisibility());
        assertEquals(BashCalculator.BlendMode.values().length, blends.getAdapter().getItemCount());
        Button light = (Button) blends.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("LIGHT", light.getText().toString());
        light.performClick();
        assertEquals(View.GONE, blends.getVisibility());
        // LIGHT of (200, 40, 40) against the grey 50 base is (200, 50, 50). The tolerance of 8
        // covers the loss from the NV21 round trip.
        assertArrayEquals(new double[]{200, 50, 50, 255}, feed(solid(200, 40, 40)).get(120, 160), 8);

        view(R.id.button_effect).performClick();
        idle();
        RecyclerView effects = view(R.id.recycler_effect);
        effects.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        assertEquals(View.GONE, effects.getVisibility());
        // GREY of LIGHT's (200, 50, 50), inverted
        assertEquals(255 - 95, feed(solid(200, 40, 40)).get(120, 160)[1], 8);
    }

    @Test
    public void scrollsAdjustTheFrameADoubleTapSwitchesTheModeAndAHoldResets() throws Exception {
        launch();
        View camera = view(R.id.camera_view);
        long time = SystemClock.uptimeMillis();
        touch(camera, MotionEvent.ACTION_DOWN, 160, 300, time);
        touch(camera, MotionEvent.ACTION_MOVE, 160, 200, time + 50);
        // 100 px of a 320 px screen: 100 / 320 * 510
        assertEquals("brightness 159", text(R.id.textView_adjustTop));
        assertEquals("contrast 1.00", text(R.id.textView_adjustBottom));
        assertEquals(View.VISIBLE, view(R.id.textView_adjustTop).getVisibility());
        touch(camera, MotionEvent.ACTION_UP, 160, 200, time + 60);
        // Lifting the finger hides the readout again.
        assertEquals(View.GONE, view(R.id.textView_adjustTop).getVisibility());
        // Brightness 159 pushes 100 past the top, so the pixel is clamped to 255.
        assertEquals(255, feed(solid(100, 100, 100)).get(120, 160)[0], 0);

        time = SystemClock.uptimeMillis();
        touch(camera, MotionEvent.ACTION_DOWN, 160, 300, time);
        // Two taps 60 ms apart count as a double tap, which switches the adjustment mode.
        touch(camera, MotionEvent.ACTION_UP, 160, 300, time + 20);
        touch(camera, MotionEvent.ACTION_DOWN, 160, 300, time + 60);
        touch(camera, MotionEvent.ACTION_UP, 160, 300, time + 80);
        assertEquals("SATURATION_HUE", text(R.id.textView_indicator));
        // 500 ms later is outside the double-tap window, so this begins a fresh drag.
        touch(camera, MotionEvent.ACTION_DOWN, 160, 300, time + 500);
        touch(camera, MotionEvent.ACTION_MOVE, 160, 200, time + 550);
        assertEquals("saturation 159", text(R.id.textView_adjustTop));
        // The drag has no horizontal movement, so hue stays at zero.
        assertEquals("hue 000", text(R.id.textView_adjustBottom));
        touch(camera, MotionEvent.ACTION_UP, 160, 200, time + 560);

        touch(camera, MotionEvent.ACTION_DOWN, 160, 300, SystemClock.uptimeMillis());
        // A press held still for a second is a long press. idleFor moves the clock forward so the
        // timeout fires and both adjustments reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, calculator().getBrightnessAdjustment());
        assertEquals(0, calculator().getSaturationAdjustment());
        assertArrayEquals(new double[]{100, 100, 100, 255}, feed(solid(100, 100, 100)).get(120, 160), 3);
    }

    @Test
    public void cameraControlsSwapTorchZoomAndFocus() throws Exception {
        launch();
        Camera.Parameters parameters = camera().getParameters();
        // Declares torch, a zoom range and one focus area as supported, so the controls have
        // something to switch.
        parameters.set("flash-mode-values", "off,torch");
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        parameters.set("max-zoom", "10");
        parameters.set("max-num-focus-areas", "1");
        view(R.id.toggle_toggleTorch).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());

        pinch(view(R.id.camera_view), 200, 300);
        // Widening the pinch from 200 to 300 zooms in, so the camera zoom leaves 0.
        assertTrue(camera().getParameters().getZoom() > 0);

        long time = SystemClock.uptimeMillis();
        touch(view(R.id.camera_view), MotionEvent.ACTION_DOWN, 80, 235, time);
        touch(view(R.id.camera_view), MotionEvent.ACTION_UP, 80, 235, time + 20);
        // Advancing 400 ms lets the delayed handling of a single tap run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, camera().getParameters().getFocusAreas().size());
        // the 320x470 screen draws the frame 426 px long from 22: a tap a quarter across lands a quarter along it
        assertEquals((22 + 426 / 4) * 2000 / 470 - 1000, camera().getParameters().getFocusAreas().get(0).rect.centerY(), 3);
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());

        view(R.id.button_switchCam).performClick();
        // The switch opens camera 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Mat halves = solid(200, 40, 40);
        halves.colRange(160, 320).setTo(new Scalar(40, 40, 200));
        // The left half of the frame is red and the right half blue. After the switch, the left
        // column shows blue, so this preview is mirrored.
        assertTrue(feed(halves).get(120, 20)[2] > 150);
        view(R.id.toggle_toggleTorch).performClick();
        // After the switch, pressing the torch leaves the toggle unchecked and the flash off
        // torch.
        assertFalse(((android.widget.ToggleButton) view(R.id.toggle_toggleTorch)).isChecked());
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
    }

    @Test
    public void theAspectRatioSetsTheBlendedRegionAndCaptureAndGridLinesShowInThePreviewOnly() throws Exception {
        launch();
        setGreyBase();
        // Before the toggle, column 20 lies outside the region and the black frame stays 0.
        double outside = feed(solid(0, 0, 0)).get(120, 20)[0];
        view(R.id.toggle_aspectRatio).performClick();
        view(R.id.toggle_gridLines).performClick();
        Mat drawn = feed(solid(0, 0, 0));
        assertEquals(0, outside, 3);
        // After the toggle, column 20 is blended with the grey base, and row 0 carries a white
        // grid line on the region's edge.
        assertEquals(50, drawn.get(120, 20)[0], 3);
        assertEquals(255, drawn.get(0, 20)[0], 0);

        view(R.id.button_capture).performClick();
        idle();
        File[] saved = savedFolder().listFiles();
        // Takes the first file in the folder, so the folder is expected to hold only this capture.
        Mat png = Imgcodecs.imread(saved[0].getPath());
        // The saved image is 320 rows by 240 columns, the 320x240 preview turned upright.
        assertEquals(320, png.rows());
        assertEquals(240, png.cols());
        // Row 0 of the capture shows the blended grey, not a white grid line.
        assertEquals(50, png.get(0, 120)[0], 8);

        view(R.id.toggle_gridLines).performClick();
        // With grid lines off, row 0 of the preview shows the blended 50 again.
        assertEquals(50, feed(solid(0, 0, 0)).get(0, 20)[0], 3);
    }

    @Test
    public void theGuideShowsTheGuideText() throws Exception {
        launch();
        view(R.id.button_guide).performClick();
        idle();
        InputStream guide = activity.getResources().openRawResource(R.raw.guide_full);
        // The "\A" delimiter makes the whole stream one token, so next() returns the entire guide
        // text.
        String expected = new Scanner(guide, "UTF-8").useDelimiter("\\A").next();
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), expected));
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given text exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
