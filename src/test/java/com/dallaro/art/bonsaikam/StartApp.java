package com.dallaro.art.bonsaikam;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.File;

/**
 * The start: CaptureActivity launched under Robolectric, its camera handed one preview frame made
 * from the image given with -Dimage=FILE. Writes what the preview drew to target/preview.png and
 * prints the controls that show. Run: mvn -B test -Dtest=StartApp -Dimage=FILE
 */
public class StartApp extends CaptureTestSupport {
    @Test
    public void start() throws Exception {
        launch();
        Mat image = Imgcodecs.imread(System.getProperty("image", ""));
        Mat frame = solid(0, 0, 0);
        if (!image.empty()) {
            Imgproc.cvtColor(image, image, Imgproc.COLOR_BGR2RGB);
            Imgproc.resize(image, frame, new Size(frame.cols(), frame.rows()));
        }
        Mat drawn = feed(frame);
        Imgproc.cvtColor(drawn, drawn, Imgproc.COLOR_RGBA2BGR);
        File out = new File("target/preview.png");
        Imgcodecs.imwrite(out.getPath(), drawn);
        System.out.println("preview: " + out.getAbsolutePath());
        printShownControls(activity.getWindow().getDecorView());
    }

    private static void printShownControls(View view) {
        if (view instanceof TextView && view.isShown() && view.getId() != View.NO_ID) {
            System.out.println("shown: " + view.getResources().getResourceEntryName(view.getId())
                    + " \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printShownControls(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
