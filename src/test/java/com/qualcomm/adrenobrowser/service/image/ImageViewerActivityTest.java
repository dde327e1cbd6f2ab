/*
 * Opens the image viewer on a URL put straight into the image cache and checks how it lays out the
 * bitmap, pans it on a drag and closes. In portrait the 800 by 480 bitmap is turned a quarter turn
 * to fill the screen, while in landscape it is drawn as is. A URL that is not in the cache
 * finishes the viewer at once.
 */
package com.qualcomm.adrenobrowser.service.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.qualcomm.adrenobrowser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {
    static final String WIDE = "http://localhost:8642/img/wide.png";

    static ImageViewerActivity view(String url) {
        Application app = RuntimeEnvironment.getApplication();
        // setup takes the activity through create, start and resume; idling the main looper then
        // runs whatever it posted to the main thread before the checks.
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                new Intent(app, ImageViewerActivity.class).setData(Uri.parse(url))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    /** Where the image's corners land on the screen. */
    static float[] corners(ImageView image) {
        // The bitmap's top-left and bottom-right corners as x,y pairs; mapPoints overwrites them
        // with screen positions.
        float[] points = {0, 0, 800, 480};
        image.getImageMatrix().mapPoints(points);
        return points;
    }

    /**
     * Sends one down, move and up sequence with 500 ms steps, so the drag is a single gesture from
     * (x0,y0) to (x1,y1).
     */
    static void drag(ImageViewerActivity viewer, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x1, y1, 0));
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void cachedImageIsShownTurnedWhenItDoesNotSuitTheScreenPansAndCloses() {
        new ImageCache(RuntimeEnvironment.getApplication()).put(WIDE, Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
        ImageViewerActivity viewer = view(WIDE);
        ImageView image = viewer.findViewById(R.id.image);
        assertEquals(800, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // Corner (0,0) lands at (480,0) and corner (800,480) at (0,800): a quarter turn clockwise,
        // so the 800-wide side runs down the screen.
        assertArrayEquals(new float[] {480, 0, 0, 800}, corners(image), 0.01f);

        // Moving the finger by (-50,-60) scrolls the view by (+50,+60), so the content follows the
        // finger.
        drag(viewer, 200, 300, 150, 240);
        assertEquals(50, image.getScrollX());
        assertEquals(60, image.getScrollY());

        viewer.findViewById(R.id.button_close).performClick();
        assertTrue(viewer.isFinishing());

        // In landscape the wide bitmap suits the screen, so it is drawn unturned with an identity
        // mapping.
        RuntimeEnvironment.setQualifiers("land");
        viewer = view(WIDE);
        assertFalse(viewer.isFinishing());
        assertArrayEquals(new float[] {0, 0, 800, 480}, corners((ImageView) viewer.findViewById(R.id.image)), 0.01f);
        // No server runs in this test, so the uncached URL cannot load and the viewer finishes.
        assertTrue(view("http://localhost:8642/img/none.png").isFinishing());
    }
}
