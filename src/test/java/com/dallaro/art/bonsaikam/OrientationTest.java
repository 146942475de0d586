/*
 * Feeds accelerometer readings to the activity through Robolectric's SensorManager shadow. It
 * checks that four controls turn against the device's turn, and that no listener is left once the
 * activity is destroyed.
 */
package com.dallaro.art.bonsaikam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class OrientationTest extends CaptureTestSupport {
    @Test
    public void turningTheDeviceTurnsTheControlsTheOtherWay() {
        // The accelerometer is added before launch(), so the sensor already exists when the
        // activity starts.
        SensorManager sensors = (SensorManager) build().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        launch();

        int[] controls = {R.id.button_newBase, R.id.toggle_aspectRatio, R.id.button_reviewSave, R.id.button_capture};
        // left side up, lying flat (keeps the turn), upside down, right side up, upright
        float[][] gravities = {{-9.8f, 0, 0}, {0, 0, 9.8f}, {0, -9.8f, 0}, {9.8f, 0, 0}, {0, 9.8f, 0}};
        // Expected getRotation values, matched exactly, one per reading. Lying flat leaves the
        // previous -90 in place.
        float[] rotations = {-90, -90, -180, -270, 0};
        for (int i = 0; i < gravities.length; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(gravities[i]).setTimestamp(i + 1).build());
            idle();
            for (int id : controls) {
                // The control's resource name is the failure message, so a failing assertion says
                // which control is wrong.
                assertEquals(view(id).getResources().getResourceEntryName(id), rotations[i], view(id).getRotation(), 0);
            }
        }
        // Runs pause, stop and destroy in lifecycle order, after which the shadow must report no
        // listeners.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
