// Stand-in for OpenCV's Android layer (not served for the JVM): a loader callback that, on a
// failure status, tells the user and finishes the activity.
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Toast.makeText(mAppContext, "OpenCV could not be loaded", Toast.LENGTH_LONG).show();
            if (mAppContext instanceof Activity) {
                ((Activity) mAppContext).finish();
            }
        }
    }
}
