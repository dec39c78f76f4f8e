/*
 * Opens the image viewer with URL and title extras. It checks that a loopback PNG ends up as a
 * bitmap in the ImageView with the title shown, that the screen registers itself in
 * VideoInstanceHolder, and that a new intent with the same URL keeps the shown drawable. An empty
 * URL must produce a toast and close the screen.
 */
package com.bramenex.AIXIANGTV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    private static ActivityController<ImageViewerActivity> open(String url, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class)
                .putExtra("image_url", url).putExtra("image_title", title);
        // setup runs the full create, start and resume sequence; a null title is passed as a null
        // extra.
        return Robolectric.buildActivity(ImageViewerActivity.class, intent).setup();
    }

    @Test
    public void loopbackImageShownWithTitleAndNotLoadedTwice() throws Exception {
        try (TestMedia.Server server = new TestMedia.Server()) {
            // A 4×3 PNG generated by TestMedia and served from its loopback server.
            String url = server.url("/photo.png", TestMedia.png(4, 3, 0x00FF00));
            ActivityController<ImageViewerActivity> controller = open(url, "合影");
            ImageViewerActivity screen = controller.get();
            ImageView image = screen.findViewById(R.id.image_view);
            // Loading is asynchronous, so this polls for up to 10 s until a drawable appears.
            TestMedia.waitFor("image", 10000, () -> image.getDrawable() != null);
            assertTrue(image.getDrawable() instanceof BitmapDrawable);
            TextView title = screen.findViewById(R.id.tv_image_title);
            assertEquals(View.VISIBLE, title.getVisibility());
            assertEquals("合影", title.getText().toString());
            // Identity comparison: the holder must reference this exact screen.
            assertTrue(VideoInstanceHolder.get() == screen);

            Drawable shown = image.getDrawable();
            // Same URL with no title: the identical drawable object must remain (no reload), and
            // the title hides because none was given.
            controller.newIntent(new Intent().putExtra("image_url", url));
            TestMedia.idle(200);
            assertTrue(shown == image.getDrawable());
            assertEquals(View.GONE, title.getVisibility());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void emptyUrlToastsAndCloses() {
        // An empty string counts as no address.
        ImageViewerActivity screen = open("", null).get();
        assertEquals("图片地址为空", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
