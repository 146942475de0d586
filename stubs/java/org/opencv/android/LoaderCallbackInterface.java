// Stand-in for OpenCV's Android layer (not served for the JVM): the loader status values that the app uses.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 255;

    void onManagerConnected(int status);
}
