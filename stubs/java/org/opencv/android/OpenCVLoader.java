// Stand-in for OpenCV's Android layer (not served for the JVM): loads the JNI library of the
// machine's OpenCV; there is no OpenCV Manager to ask.
package org.opencv.android;

import android.content.Context;

import org.opencv.core.Core;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
        return false;
    }
}
