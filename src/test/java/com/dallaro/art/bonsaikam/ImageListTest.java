/*
 * Tests the "new base" drawer of the capture activity under Robolectric. The tests write small
 * solid-colour images into a temporary folder with OpenCV, then feed them in. pick() opens the
 * drawer, clicks its "add list" row and answers the picker intent it captured with a ClipData of
 * the given uris. The tests then check the rows, and that tapping or holding a thumbnail sets or
 * blends a base. They also check that an image follows its EXIF orientation and that pause and
 * resume drop entries whose files are gone. MediaImages answers for the MediaStore authority, so a
 * media document id resolves to a file path.
 */
package com.dallaro.art.bonsaikam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dallaro.art.bonsaikam.adapters.ImageListAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

public class ImageListTest extends CaptureTestSupport {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so the images never leak
     * from one test into the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // an image file of 40x30 in one colour (given as BGR)
    private Uri image(String name, double b, double g, double r) {
        File file = new File(folder.getRoot(), name);
        // Mat takes rows before columns, hence 30 then 40, and imwrite picks JPEG or PNG from the
        // file's extension.
        Imgcodecs.imwrite(file.getPath(), new Mat(30, 40, CvType.CV_8UC3, new Scalar(b, g, r)));
        return Uri.fromFile(file);
    }

    /**
     * Clicks the new base button and returns the drawer's RecyclerView after idle(); callers then
     * read its rows by adapter position.
     */
    private RecyclerView openDrawer() {
        view(R.id.button_newBase).performClick();
        idle();
        return view(R.id.recycler_newBase);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so asking for
     * such a row throws NullPointerException here.
     */
    private View item(RecyclerView drawer, int position) {
        return drawer.findViewHolderForAdapterPosition(position).itemView;
    }

    // the picker's result for the uris, through the drawer's "add list"
    private void pick(Uri... uris) {
        // Row 1 is the "add list" button, as the first test asserts.
        item(openDrawer(), 1).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The first uri seeds the clip and the rest are added as items, so at least one uri must
        // be passed, or uris[0] throws.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        // Delivers RESULT_OK with the clip to the activity for the request that started the picker
        // intent.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        idle();
    }

    @Test
    public void pickedImagesFillTheDrawerInNameOrderAndATapMakesOneTheBase() throws Exception {
        launch();
        Uri red = image("a.jpg", 0, 0, 255);
        Uri green = image("b.png", 0, 255, 0);
        Uri blue = image("c.png", 255, 0, 0);
        // The colours are BGR, so a.jpg is red; passing them as c, a, b checks that the drawer
        // sorts them back by name.
        pick(blue, red, green);
        // Picking does not leave the drawer open.
        assertEquals(View.GONE, view(R.id.recycler_newBase).getVisibility());

        RecyclerView drawer = openDrawer();
        // Five rows: the two fixed buttons plus the three images.
        assertEquals(5, drawer.getAdapter().getItemCount());
        assertEquals("new base", ((Button) item(drawer, 0)).getText().toString());
        assertEquals("add list", ((Button) item(drawer, 1)).getText().toString());
        // Thumbnails may show up after binding, so each row is polled every 20 ms with the looper
        // run in between. One 10 s deadline is shared by all three rows, not given to each.
        long end = System.currentTimeMillis() + 10000;
        for (int position = 2; position < 5; position++) {
            while (((ImageView) item(drawer, position)).getDrawable() == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                idle();
            }
            assertNotNull(((ImageView) item(drawer, position)).getDrawable());
        }

        // a single tap on the first thumbnail makes a.jpg, red, the base: a black frame shows it
        View first = item(drawer, 2);
        // A down and an up 50 ms apart at (10, 10) make one tap, then the main looper's clock is
        // moved on 400 ms before the drawer is checked.
        long now = SystemClock.uptimeMillis();
        first.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, drawer.getVisibility());
        // Pixel (120, 160) is the centre of the 320x240 frame and should read RGBA red; the
        // tolerance of 30 allows for JPEG being lossy.
        assertArrayEquals(new double[]{255, 0, 0, 255}, feed(solid(0, 0, 0)).get(120, 160), 30);

        // with a base set, holding a thumbnail blends it as a capture and reviews it
        item(openDrawer(), 3).performLongClick();
        assertEquals(View.VISIBLE, view(R.id.capture_review).getVisibility());
        // Back closes the review that the hold opened.
        activity.onBackPressed();

        // a file that is gone leaves the list on resume
        assertTrue(new File(blue.getPath()).delete());
        // Four rows are left: the two buttons plus a.jpg and b.png.
        controller.pause().resume();
        assertEquals(4, drawer.getAdapter().getItemCount());
    }

    @Test
    public void anImageIsHandedOnUprightAsItsExifOrientationSays() throws Exception {
        launch();
        Uri turned = image("turned.jpg", 0, 0, 255);
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        ImageListAdapter list = (ImageListAdapter) ((RecyclerView) view(R.id.recycler_newBase)).getAdapter();
        // The list is set on the adapter directly, with no picker; with a single entry,
        // getRandomImage can only return turned.jpg.
        list.setImageList(new ArrayList<>(Collections.singletonList(turned)));

        Bitmap upright = list.getRandomImage();
        // A 90 degree turn swaps the sides, so the 40 wide by 30 high image comes back 30 wide and
        // 40 high.
        assertEquals(30, upright.getWidth());
        assertEquals(40, upright.getHeight());
    }

    // MediaStore's images as a provider that knows one row, 42, at the given path
    public static class MediaImages extends ContentProvider {
        /**
         * Static, so the test can set it before Robolectric builds the provider instance it never
         * gets a reference to.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The one value goes into the first column of the caller's projection, so the row fits
            // a one-column query; any other query gets an empty cursor with the same columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) && "_id=?".equals(selection)
                    && "42".equals(selectionArgs[0])) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider only answers queries: no type, inserts give null, and deletes and
            // updates touch zero rows.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void documentsFromTheSystemPickerStayInTheListWhileTheirFilesExist() throws Exception {
        launch();
        // An empty file is enough, since only whether it exists is checked.
        File media = folder.newFile("media.png");
        MediaImages.path = media.getPath();
        // Registering under MediaStore.AUTHORITY sends resolver queries on the external images uri
        // to MediaImages.
        Robolectric.buildContentProvider(MediaImages.class).create(MediaStore.AUTHORITY);
        File stored = new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg");
        stored.getParentFile().mkdirs();
        assertTrue(stored.createNewFile());

        // %3A and %2F are the encoded ':' and '/' of the document ids image:42 and
        // primary:DCIM/a.jpg; the second names the file created under external storage.
        pick(Uri.parse("content://com.android.providers.media.documents/document/image%3A42"),
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADCIM%2Fa.jpg"));
        controller.pause().resume();
        RecyclerView.Adapter list = ((RecyclerView) view(R.id.recycler_newBase)).getAdapter();
        // Four rows: the two buttons plus both documents, kept across a resume while their files
        // exist.
        assertEquals(4, list.getItemCount());

        // && stops early, so if the first delete fails the second file stays.
        assertTrue(media.delete() && stored.delete());
        controller.pause().resume();
        // Only the two fixed buttons remain.
        assertEquals(2, list.getItemCount());
    }
}
