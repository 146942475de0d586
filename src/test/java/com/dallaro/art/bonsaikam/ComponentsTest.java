/*
 * Checks two views outside the full capture flow. The ellipses drawer is laid out by hand in a
 * bare RecyclerView and checked for its buttons and for the callbacks that taps and holds produce.
 * A vertical readout in the launched activity is checked for measuring as turned text.
 */
package com.dallaro.art.bonsaikam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dallaro.art.bonsaikam.adapters.EllipsesAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class ComponentsTest extends CaptureTestSupport {
    @Test
    public void theEllipsesDrawerShowsItsTwoButtonsAndReportsTapsAndHolds() {
        final List<String> reported = new ArrayList<>();
        // A plain Activity serves only as the context for the RecyclerView.
        RecyclerView drawer = new RecyclerView(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        drawer.setLayoutManager(new LinearLayoutManager(drawer.getContext(), LinearLayoutManager.HORIZONTAL, false));
        drawer.setAdapter(new EllipsesAdapter(new EllipsesAdapter.EllipsesItemSelectedListener() {
            @Override
            public void onEllipseItemSelected(int position) {
                reported.add("tap " + position);
            }

            @Override
            public void onEllipseItemHeld(int position) {
                reported.add("hold " + position);
            }
        }));
        // The drawer is never attached to a window, so it is measured and laid out here to create
        // its children.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 320, 100);

        assertEquals(2, drawer.getChildCount());
        assertEquals("  ?  ", ((Button) drawer.getChildAt(0)).getText().toString());
        assertEquals("mask", ((Button) drawer.getChildAt(1)).getText().toString());
        drawer.getChildAt(1).performClick();
        drawer.getChildAt(0).performLongClick();
        // The reports follow the order of the calls: a tap on item 1, then a hold on item 0.
        assertEquals("[tap 1, hold 0]", reported.toString());
    }

    @Test
    public void aVerticalReadoutTakesTheTurnedTextsSize() {
        launch();
        TextView readout = view(R.id.textView_adjustTop);
        readout.setText("brightness 255, a readout text much longer than the line is high, turned a quarter");
        readout.setVisibility(View.VISIBLE);
        // Idling lets the layout pass run, so the measured sizes are set.
        idle();
        // measured as the turned text: as wide as a line is high, as high as the text is long
        assertTrue(readout.getMeasuredHeight() > readout.getMeasuredWidth());
        assertEquals(readout.getMeasuredWidth(), readout.getHeight());
        // Drawing into a tall 50x300 canvas only has to complete without throwing after the turned
        // layout.
        readout.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(50, 300, android.graphics.Bitmap.Config.ARGB_8888)));
    }
}
