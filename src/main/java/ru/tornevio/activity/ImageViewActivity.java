/*
 * Shows one remote image full screen with pinch zoom and saves it as a JPEG on request. onCreate
 * starts an asynchronous load; its success callback hides the progress bar, refreshes the zoom
 * attacher and keeps the bitmap in image, while failure only hides the bar and shows a toast.
 * Choosing the save menu item runs saveOperation, which writes that bitmap under a new UUID name
 * in the TorneVio folder of external storage and adds it to the media store. It then posts a
 * notification whose tap intent opens the file, or does nothing if the save failed.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import ru.tornevio.HitechApp;
import ru.tornevio.R;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewActivity extends BaseActivity {
    public static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";
    public static final String SAVE_FILES_DIR = "TorneVio";
    public static final String FILE_EXTENSION = ".jpg";
    /**
     * Status codes that saveToDisk returns and saveOperation compares against.
     */
    private static final int SAVE_OPERATION_COMLETED = 0;
    private static final int SAVE_OPERATION_FAILED = -1;
    /**
     * The same id is used for every save notification; the per-save tag passed to notify keeps
     * them apart.
     */
    private static final int SAVE_NOTIFICATION_ID = 3;
    private static final int MAX_FILE_NAME_LENGTH = 11;

    private ImageView mImageView;
    private ProgressBar progressBar;
    private Context ctx;

    /**
     * Set only by the success callback, so it stays null before loading finishes or after loading
     * fails, and a save then reports failure.
     */
    private Bitmap image;

    private PhotoViewAttacher mAttacher;


    private View.OnClickListener backActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    public ImageViewActivity(int titleRes) {
        super(titleRes);
    }

    /**
     * Android builds activities through a no-argument constructor; this one passes 0 as the title
     * resource to BaseActivity.
     */
    public ImageViewActivity() {
        super(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        mImageView = (ImageView) findViewById(R.id.iv_photo);
        progressBar = (ProgressBar) findViewById(R.id.iv_photo_progress_bar);
        // The attacher adds zoom and pan to mImageView and must exist before the load callback
        // calls update on it.
        mAttacher = new PhotoViewAttacher(mImageView);
        setActionBarBackPressMode(MODE_BACK);
        initCustomActionBarWithTitle(R.string.image_viewer_title);

        Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_IMAGE_URL);

        // Assigned before the load starts, so the failure callback's toast never sees a null
        // context.
        ctx = this;

        HitechApp.getInstance().loadImage(mImageView, url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progressBar.setVisibility(View.GONE);
                // Recomputes the zoom bounds for the newly set drawable.
                mAttacher.update();
                image = loadedImage;
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ctx, getString(R.string.error_downloading_image),
                        Toast.LENGTH_SHORT).show();
            }
        });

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
     * Runs on the calling thread: builds a random file name, writes the file, then posts a success
     * or failure notification tagged with that name.
     */
    private void saveOperation() {
        String name = random();
        String pathToSave = getFilePathToSave(name);
        // A null name yields only the folder path, which saveToDisk creates if it is missing.
        String dirToSave = getFilePathToSave(null);

        int returnValue = saveToDisk(image, dirToSave, pathToSave);

        if (returnValue == SAVE_OPERATION_COMLETED) {
            sendNotification(name, this.getString(R.string.image_file_saved_completed), getPendingIntent(pathToSave));
        } else {
            // The failure notification gets a tap intent with no action or data, since there is no
            // file to open.
            sendNotification(name, this.getString(R.string.image_file_saved_failed), getPendingIntent(null));
        }
    }

    /**
     * Returns SAVE_OPERATION_COMLETED only after the file is written and registered in the media
     * store; a null bitmap or any IOException yields SAVE_OPERATION_FAILED.
     */
    private int saveToDisk(Bitmap loadedImage, String dirToSave, String pathToSave) {
        int retValue = SAVE_OPERATION_FAILED;
        if (loadedImage != null) {

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Re-encodes the bitmap as JPEG at quality 40 in memory before any file is touched.
            loadedImage.compress(Bitmap.CompressFormat.JPEG, 40, bytes);

            File dir = new File(dirToSave);
            dir.mkdirs();
            File file = new File(pathToSave);
            try {
                // The UUID name makes an existing file unlikely, and the output stream would
                // overwrite one anyway.
                file.createNewFile();
                FileOutputStream fo = null;
                fo = new FileOutputStream(file);
                // The finally block closes the stream even when write throws; that exception still
                // reaches the catch below.
                try {
                    fo.write(bytes.toByteArray());
                } finally {
                    fo.close();
                }

                // insertImage signals a missing file with FileNotFoundException, an IOException,
                // so that case also ends in the failure code.
                MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());

                retValue = SAVE_OPERATION_COMLETED;
            } catch (IOException e) {
                /* save failed, the failure code is returned */
            }
        }
        return retValue;
    }


    /**
     * Returns a random 36-character UUID string, used both as the file name and as the
     * notification tag.
     */
    public static String random() {
        return UUID.randomUUID().toString();
    }

    private String getFilePathToSave(String pid) {
        String path;
        // For example, <external storage>/TorneVio/<uuid>.jpg, or just <external storage>/TorneVio
        // when pid is null.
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
        // Tag plus id identify a notification, so each save with a new UUID gets its own entry
        // instead of replacing the last one.
        mNotificationManager.notify(pid, SAVE_NOTIFICATION_ID, noti);
    }


    public PendingIntent getPendingIntent(String imagePathToOpen) {
        Intent viewImage = new Intent();
        if (imagePathToOpen != null) {
            viewImage.setAction(Intent.ACTION_VIEW);
            viewImage.setDataAndType(Uri.parse("file://" + imagePathToOpen), "image/*");
        }
        // Using the current time as the request code, truncated to its low 32 bits, keeps each
        // PendingIntent distinct so FLAG_UPDATE_CURRENT does not rewrite one held by an earlier
        // notification.
        PendingIntent contentIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), viewImage, PendingIntent.FLAG_UPDATE_CURRENT);
        return contentIntent;
    }


}
