/*
 * Shows every image linked from a news post in a swipeable pager and saves the image currently
 * shown. onCreate reads the post and starting URL from the intent, extracts JPEG, PNG and GIF
 * links from the post HTML with getImages, and hands that list to ImageViewAdapter. It opens on
 * the page of the starting URL and restores the pager's lock flag saved by onSaveInstanceState. A
 * page listener keeps currentUrl in step with the visible page. The save menu item fetches that
 * URL through ImageLoader and, in the load callback, writes the JPEG to the TorneVio folder, adds
 * it to the media store and posts a notification.
 */
package ru.tornevio.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.tornevio.R;
import ru.tornevio.activity.news.NewsUtils;
import ru.tornevio.adapter.ImageViewAdapter;
import ru.tornevio.dto.PostDto;
import ru.tornevio.util.SLog;
import ru.tornevio.widget.HackyViewPager;

public class ImageViewSliderActivity extends BaseActivity {
    public static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";
    public static final String SAVE_FILES_DIR = "TorneVio";
    public static final String FILE_EXTENSION = ".jpg";
    /**
     * Bundle key under which the pager's locked state survives recreation.
     */
    private static final String ISLOCKED_ARG = "isLocked";
    private static final int SAVE_OPERATION_COMLETED = 0;
    private static final int SAVE_OPERATION_FAILED = -1;
    private static final int SAVE_NOTIFICATION_ID = 3;
    private static final int MAX_FILE_NAME_LENGTH = 11;

    private Context ctx;
    private Bitmap image;
    /**
     * The URL of the page on screen; saveOperation saves this image, so it must follow every page
     * change.
     */
    private String currentUrl;

    private PostDto post;
    /**
     * Link URLs in the order they appear in the post, duplicates kept; page positions in the pager
     * index into this list.
     */
    private ArrayList<String> imageArray;
    private ArrayList<Bitmap> bitmapArray;
    private ViewFlipper flipper;


    /**
     * Callback contract for receiving a changed bitmap.
     */
    public static interface onImageChange {
        public void onImageChange(Bitmap bitmap);
    }

    private View.OnClickListener backActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private HackyViewPager pager;
    private ImageViewAdapter imageViewAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_slider);
        setActionBarBackPressMode(MODE_BACK);
        initCustomActionBarWithTitle(R.string.image_viewer_title);

        this.flipper = (ViewFlipper) findViewById(R.id.image_flipper);

        pager = (HackyViewPager) findViewById(R.id.image_pager);

        Intent intent = getIntent();
        currentUrl = intent.getStringExtra(EXTRA_IMAGE_URL);
        // The post is required here; its content is read on the next lines to build the image
        // list.
        post = (PostDto) intent.getSerializableExtra("POST_FROM");

        NewsUtils newsUtils = new NewsUtils(this);
        // The links are cleaned by NewsUtils first, and getImages then scans the result.
        String html = newsUtils.removeShellImageLinks(post.getContent());

        // берем список изображений с поста и делаем массив.
        imageArray = getImages(html);

        // создаем адаптер.
        imageViewAdapter = new ImageViewAdapter(this, imageArray);

        pager.setAdapter(imageViewAdapter);
        // indexOf returns the first matching position, or -1 when the starting URL is not among
        // the extracted links.
        pager.setCurrentItem(imageArray.indexOf(currentUrl));
        if (savedInstanceState != null) {
            // Defaults to unlocked when the key was never saved, for example when the pager was
            // not active.
            boolean isLocked = savedInstanceState.getBoolean(ISLOCKED_ARG, false);
            pager.setLocked(isLocked);
        }

        Integer position = imageArray.indexOf(currentUrl);
        SLog.d("ImageViewSliderActivity", "current url position: " + position);
        if (position != null) {
            pager.setCurrentItem(position);
        }

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions come from the adapter built on imageArray, so this lookup maps the
                // shown page back to its URL.
                currentUrl = imageArray.get(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        ctx = this;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The flag is written only while a HackyViewPager is present, which is why restoring it
        // uses a default.
        if (isViewPagerActive()) {
            outState.putBoolean(ISLOCKED_ARG, pager.isLocked());
        }
        super.onSaveInstanceState(outState);
    }


    private boolean isViewPagerActive() {
        // The instanceof test is also false for null, so the null check and the type check
        // collapse into one result.
        return (pager != null && pager instanceof HackyViewPager);
    }

    /**
     * Fetches a URL in the background and keeps the decoded bitmap in image once it arrives.
     */
    private void loadCurrentBitmap(String bitmapUrl) {
        ImageLoader.getInstance().loadImage(bitmapUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                image = loadedImage;
            }
        });

    }

    /**
     * Returns group 1 of each match, the link between the quotes; for example <a class="x"
     * href="pic.jpg"> yields pic.jpg, and no match gives an empty list.
     */
    private ArrayList<String> getImages(String html) {
        ArrayList<String> arrString = new ArrayList<String>();
        // The character class accepts a double quote, a pipe or an apostrophe around the link.
        // Each ".." before an extension matches any two characters, so the dot is not required;
        // the link never runs past a quote into the next one.
        Pattern imageSearchMatcher = Pattern.compile("<a.+?href=[\"|']([^\"']*?..png|[^\"']*?..gif|[^\"']*?..jpeg|[^\"']*?..jpg)[\"|'].*?>");

        Matcher matcher = imageSearchMatcher.matcher(html);
        if (matcher != null) {
            while (matcher.find()) {
                arrString.add(matcher.group(1));
            }
        }
        return arrString;
    }


    @Override
    protected void applyOrientationSettings() {
        // Lets the sensor rotate this screen to any of the four orientations.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.save_image:
                saveOperation();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    /**
     * Saving waits for the bitmap: ImageLoader fetches currentUrl and only the completion callback
     * writes the file. A failed load overrides nothing, so no notification appears, and with a
     * null currentUrl nothing happens.
     */
    private void saveOperation() {
        if (currentUrl != null) {
            ImageLoader.getInstance().loadImage(currentUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    image = loadedImage;
                    // A fresh UUID serves as both the file name and the notification tag.
                    String name = random();
                    String pathToSave = getFilePathToSave(name);
                    // A null name gives just the folder path, which saveToDisk creates.
                    String dirToSave = getFilePathToSave(null);

                    int returnValue = saveToDisk(image, dirToSave, pathToSave);
                    if (returnValue == SAVE_OPERATION_COMLETED) {
                        sendNotification(name, getString(R.string.image_file_saved_completed), getPendingIntent(pathToSave));
                    } else {
                        // The failure notification gets a tap intent with no action or data, since
                        // no file exists to open.
                        sendNotification(name, getString(R.string.image_file_saved_failed), getPendingIntent(null));
                    }

                }
            });
        }
    }


    /**
     * Returns SAVE_OPERATION_COMLETED only after the JPEG at quality 40 is written and inserted
     * into the media store; a null bitmap or an IOException, including FileNotFoundException from
     * insertImage, returns SAVE_OPERATION_FAILED.
     */
    private int saveToDisk(Bitmap loadedImage, String dirToSave, String pathToSave) {
        int retValue = SAVE_OPERATION_FAILED;
        if (loadedImage != null) {

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            loadedImage.compress(Bitmap.CompressFormat.JPEG, 40, bytes);

            File dir = new File(dirToSave);
            // The mkdirs result is ignored because the folder may already exist.
            dir.mkdirs();
            File file = new File(pathToSave);
            try {
                file.createNewFile();
                FileOutputStream fo = null;
                fo = new FileOutputStream(file);
                fo.write(bytes.toByteArray());
                fo.close();

                MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());

                retValue = SAVE_OPERATION_COMLETED;
            } catch (IOException e) {
                /* save failed, the failure code is returned */
            }
        }
        return retValue;
    }


    /**
     * Random 36-character UUID string used for file names and notification tags.
     */
    public static String random() {
        return UUID.randomUUID().toString();
    }

    private String getFilePathToSave(String pid) {
        String path;
        // For example, <external storage>/TorneVio/<uuid>.jpg, or just the folder when pid is null.
        path = Environment.getExternalStorageDirectory() + File.separator + SAVE_FILES_DIR;
        if (pid != null) {
            path += File.separator + pid + FILE_EXTENSION;
        }
        return path;
    }

    private void sendNotification(String pid, String notificationText, PendingIntent pIntent) {
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.launcher_icon)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .setContentText(notificationText.toString())
                .setContentTitle(this.getString(R.string.app_name))
                .setContentIntent(pIntent)
                .setVibrate(null);

        Notification noti = mBuilder.build();
        // Each save uses a new tag, so its notification stands beside earlier ones under the
        // shared id instead of replacing them.
        mNotificationManager.notify(pid, SAVE_NOTIFICATION_ID, noti);
    }


    public PendingIntent getPendingIntent(String imagePathToOpen) {
        Intent viewImage = new Intent();
        if (imagePathToOpen != null) {
            viewImage.setAction(Intent.ACTION_VIEW);
            viewImage.setDataAndType(Uri.parse("file://" + imagePathToOpen), "image/*");
        }
        // The current time in milliseconds, truncated to an int, serves as the request code so
        // that each PendingIntent stays distinct and FLAG_UPDATE_CURRENT leaves those of earlier
        // notifications alone.
        PendingIntent contentIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), viewImage, PendingIntent.FLAG_UPDATE_CURRENT);
        return contentIntent;
    }


}
