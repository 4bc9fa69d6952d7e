/*
 * Robolectric tests of the full-screen image viewer that opens from a post. They cover showing the
 * tapped image, saving it as a JPEG with a gallery entry and a notification, reporting a failed
 * save, and paging through a post's linked images with a lock that survives recreation. Universal
 * Image Loader loads images off the main thread, so the helpers run the app with settleUntil until
 * the bitmap or notification is there. The ImageDecoder shadow registered in @Config lets the
 * gallery insert decode the saved file.
 */
package ru.tornevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.tornevio.activity.ImageViewSliderActivity;
import ru.tornevio.activity.ShowNewsActivity;
import ru.tornevio.dto.PostDto;
import ru.tornevio.widget.HackyViewPager;

/** Look at a post's images full screen, and save one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageViewerTest.ImageDecoderFromFile.class)
public class ImageViewerTest {

    /**
     * Android 15 opens an image file by descriptor and length (MediaStore's insertImage of a path
     * does), a form Robolectric's legacy ImageDecoder lacks: it gets the file as a stream instead.
     */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class ImageDecoderFromFile extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                ImageDecoder.Source source) throws IOException {
            // Wraps the descriptor in a FileInputStream and delegates to the stream form, which
            // reads to the end, so length is not used. The 8192-byte array is the storage buffer
            // the stream form takes.
            return ShadowImageDecoder.nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, source);
        }
    }

    private final Phone phone = new Phone();
    /**
     * The URL on the test server that the post's link points to and that the viewer is expected to
     * show.
     */
    private final String image = Phone.server().url() + "img/x.jpg";
    /**
     * This shadow records posted notifications so the tests can read them back.
     */
    private final ShadowNotificationManager notifications = shadowOf(
            (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE));

    private Activity tapImageInPost108() {
        phone.open(new Intent(phone.app, ShowNewsActivity.class).putExtra(ShowNewsActivity.POSTDTO, "108"));
        // The WebView is told its page has finished before the link is tapped.
        phone.pageFinished(R.id.show_news_item_webview);
        return phone.tapLink(R.id.show_news_item_webview, image);
    }

    /** UIL loads on its own threads and hands the bitmap to the main thread: run the app until it is there. */
    private ImageView shownImage() {
        ImageView view = phone.view(R.id.iv_photo);
        phone.settleUntil(() -> view.getDrawable() instanceof BitmapDrawable);
        return view;
    }

    /** The save runs once UIL has the bitmap: run the app until the notification is posted. */
    private List<Notification> postedNotifications() {
        // Returns only once at least one notification is posted, so get(0) below always has an
        // element.
        phone.settleUntil(() -> !notifications.getAllNotifications().isEmpty());
        return notifications.getAllNotifications();
    }

    private void drag(View pager, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // A horizontal swipe at mid height: a down, ten moves 10 ms apart, and an up at 110 ms.
        // For example, dragging from 100 to 900 gives moves at 180, 260, and so on up to 900.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
        phone.settle();
    }

    @Test
    public void imageTappedInPostOpensZoomableViewerWithIt() {
        assertTrue(tapImageInPost108() instanceof ImageViewSliderActivity);
        assertEquals(image, phone.top().getIntent().getStringExtra(ImageViewSliderActivity.EXTRA_IMAGE_URL));
        // Only a URL is passed, with no post, so the pager has exactly one page.
        assertEquals(1, ((HackyViewPager) phone.view(R.id.image_pager)).getAdapter().getCount());

        ImageView photo = shownImage();

        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        // The MATRIX scale type is what the zoom handling puts on the view.
        assertEquals(ImageView.ScaleType.MATRIX, photo.getScaleType());
        assertEquals(View.GONE, phone.view(R.id.iv_photo_progress_bar).getVisibility());
    }

    @Test
    public void saveWritesJpegAddsItToGalleryAndNotifiesWithIt() throws Exception {
        tapImageInPost108();
        shownImage();

        phone.menu(R.id.save_image);

        Notification saved = postedNotifications().get(0);
        File dir = new File(Environment.getExternalStorageDirectory(), ImageViewSliderActivity.SAVE_FILES_DIR);
        String[] files = dir.list();
        // Exactly one file is expected in the save directory after one save.
        assertEquals(1, files.length);
        File file = new File(dir, files[0]);
        byte[] head = Arrays.copyOf(Files.readAllBytes(file.toPath()), 2);
        // A JPEG begins with the start-of-image marker bytes FF D8.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, head);
        assertEquals(file.getName(), shadowOf(phone.app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The file name without its extension is the notification's tag, and 3 is its id.
        String uuid = file.getName().replace(ImageViewSliderActivity.FILE_EXTENSION, "");
        // The identity check ensures the posted notification is the one filed under that tag and
        // id.
        assertTrue(saved == notifications.getNotification(uuid, 3));
        assertEquals(phone.app.getString(R.string.image_file_saved_completed),
                saved.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(saved.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Tapping the notification views the saved file as an image by its file URI.
        assertEquals("file://" + file.getPath(), open.getDataString());
        assertEquals("image/*", open.getType());
    }

    @Test
    public void saveOnUnwritableStorageNotifiesFailure() throws Exception {
        // A plain file is created where the save directory should be, so the directory cannot be
        // made and the save fails.
        assertTrue(new File(Environment.getExternalStorageDirectory(), ImageViewSliderActivity.SAVE_FILES_DIR).createNewFile());
        tapImageInPost108();
        shownImage();

        phone.menu(R.id.save_image);

        Notification failed = postedNotifications().get(0);
        assertEquals(phone.app.getString(R.string.image_file_saved_failed),
                failed.extras.getString(Notification.EXTRA_TEXT));
        // The failure notification carries an intent with no data, and nothing is inserted into
        // the gallery.
        assertNull(shadowOf(failed.contentIntent).getSavedIntent().getData());
        assertTrue(shadowOf(phone.app.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void viewerPagesLinkedImagesFromTheTappedOneAndTheLockHoldsItThroughRotation() {
        String first = Phone.server().url() + "img/thumb.jpg";
        PostDto post = new PostDto();
        post.setId(108);
        // The content holds two linked images and one non-image link. Only image links become
        // pages, and the viewer opens on the tapped image at index 1.
        post.setContent("<p><a href=\"" + first + "\"><img src=\"" + first + "\"></a></p><p><a href=\"https://shop.example/\">Магазин</a></p>"
                + "<p><a href=\"" + image + "\"><img src=\"" + image + "\"></a></p>");
        phone.open(new Intent(phone.app, ImageViewSliderActivity.class)
                .putExtra(ImageViewSliderActivity.EXTRA_IMAGE_URL, image).putExtra("POST_FROM", post));
        HackyViewPager pager = phone.view(R.id.image_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        pager.setLocked(true);
        phone.top().recreate();
        phone.settle();
        // Recreation builds a new pager, so the lock must be restored on the new instance and not
        // just kept on the old view.
        assertTrue(pager != phone.view(R.id.image_pager));
        pager = phone.view(R.id.image_pager);
        assertTrue(pager.isLocked());
        // A left-to-right drag would go back a page, but with the lock set the pager stays on 1.
        drag(pager, pager.getWidth() * 0.1f, pager.getWidth() * 0.9f);
        assertEquals(1, pager.getCurrentItem());

        pager.setLocked(false);
        // Once unlocked, the same drag moves the pager back to page 0.
        drag(pager, pager.getWidth() * 0.1f, pager.getWidth() * 0.9f);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(pager.isLocked());
    }
}
