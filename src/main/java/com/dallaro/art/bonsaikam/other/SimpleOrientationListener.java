package com.dallaro.art.bonsaikam.other;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Reports the quarter the device is turned to: 0 (315..44 degrees), 1 (45..134), 2 (135..224) or
 * 3 (225..314), only when it changes. A device lying flat reports ORIENTATION_UNKNOWN once.
 */
public abstract class SimpleOrientationListener extends OrientationEventListener {
    private int mLastOrientation = 0;

    public SimpleOrientationListener(Context context) {
        super(context);
    }

    @Override
    public void onOrientationChanged(int degrees) {
        int orientation = (degrees == ORIENTATION_UNKNOWN) ? ORIENTATION_UNKNOWN : ((degrees + 45) / 90) % 4;
        if (orientation != mLastOrientation) {
            mLastOrientation = orientation;
            onSimpleOrientationChanged(orientation);
        }
    }

    public abstract void onSimpleOrientationChanged(int orientation);
}
