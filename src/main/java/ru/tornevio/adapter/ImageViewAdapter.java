/*
 * Pages through a list of image URLs in a ViewPager, one zoomable page per URL. instantiateItem
 * inflates the page layout, adds it to the container and starts an asynchronous load through the
 * app's image loader. The page view itself is the key object, so isViewFromObject compares by
 * equality and destroyItem removes that same view. Each page hides its progress bar when its load
 * ends, whether it succeeds or fails. On success, the PhotoViewAttacher is refreshed to fit the
 * new bitmap.
 */
package ru.tornevio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.activity.ImageViewSliderActivity;
import ru.tornevio.util.SLog;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewAdapter extends PagerAdapter {
    private ArrayList<String> urls;
    private LayoutInflater inflater;
    private Context context;
    private ImageViewSliderActivity.onImageChange callback;

    public ImageViewAdapter(Context context, ArrayList<String> urls) {
        this.urls = urls;

        for (String url : urls) {
            SLog.d("ImageViewAdapter", "url " +  url);
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    public void setOnImageChange(ImageViewSliderActivity.onImageChange callback) {
        this.callback = callback;
    }
    /**
     * Create photoview for each view
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SLog.d("ImageViewAdapter", "position: " + position);
        String url = urls.get(position);
        SLog.d("ImageViewAdapter", "position: " + position + " url: " + url);

        // The page is inflated with no parent and then added at index 0. The view is returned so
        // the pager can later pass it back to destroyItem and isViewFromObject.
        View row = inflater.inflate(R.layout.activity_image_view, null);
        container.addView(row, 0);

        ViewHolder holder = new ViewHolder(row);
        holder.populate(url);
        return row;
    }

    private class ViewHolder {

        private PhotoViewAttacher mAttacher;
        private ProgressBar progressBar;
        private ImageView mImageView;

        public ViewHolder(View row) {
            mImageView = (ImageView) row.findViewById(R.id.iv_photo);
            progressBar = (ProgressBar) row.findViewById(R.id.iv_photo_progress_bar);
            // The attacher is bound before the load starts, so the image view has zoom and pan
            // handling as soon as the bitmap arrives.
            mAttacher = new PhotoViewAttacher(mImageView);
        }

        public void updateAttacher() {
            if (mAttacher != null) {
                mAttacher.update();
            }
        }

        public void populate(String url) {
            SLog.d("HITECH", "populate: " + url);
            HitechApp.getInstance().loadImage(mImageView, url, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                    // update() makes the attacher re-measure against the newly set drawable.
                    // Without it, zoom and pan bounds would still be based on the earlier content.
                    updateAttacher();
                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the page view; an image load still in progress for it is not cancelled
        // here.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view.equals(o);
    }
}
