/*
 * Shows one slide of recent news: title, comment count, a date with its first letter capitalized
 * and a tinted thumbnail; a tap opens the news screen for that post. The post comes from
 * newInstance and survives recreation because onSaveInstanceState stores it under "post" and
 * onCreateView reads it back. When the post is null or the layout lacks the title view, only the
 * bare layout is returned and the cause is logged.
 */
package ru.tornevio.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.activity.ShowNewsActivity;
import ru.tornevio.dto.SliderPostDto;
import ru.tornevio.util.SLog;
import ru.tornevio.util.Tools;

public class RecentNewsItemFragment extends Fragment {
    /**
     * Set directly by newInstance, not through fragment arguments, so after the system recreates
     * the fragment only the saved state restores it; it may be null.
     */
    public SliderPostDto Post;
    private View view;

    public static RecentNewsItemFragment newInstance(SliderPostDto Post) {
        RecentNewsItemFragment fragment = new RecentNewsItemFragment();

        if (Post == null)
            SLog.d("Slider", "RecentNewsItemFragment: Post is null");

        fragment.Post = Post;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SLog.d("HITECH", "onCreate");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        //Restore the saved Post
        if (savedInstanceState != null) {
            // Same key as in onSaveInstanceState; a missing or null entry keeps whatever Post
            // already holds.
            SliderPostDto savedPost = (SliderPostDto) savedInstanceState.getSerializable("post");
            if (savedPost != null) {
                SLog.d("HITECH", "RecentNewsItemFragment: Restoring post from savedInstanceState");
                Post = savedPost;
            }
        }

        // attachToRoot is false because the container adds the view itself.
        view = inflater.inflate(R.layout.recent_news_slide_item, container, false);

        TextView text = (TextView) view.findViewById(R.id.recent_slide_text);

        TextView date = (TextView) view.findViewById(R.id.recent_slide_date);

        TextView comments = (TextView) view.findViewById(R.id.recent_slide_comments);

        SLog.d("HITECH", "RecentNewsItemFragment");

        // The other views are used without their own null checks, so the layout must hold them
        // whenever the title view is present.
        if (text != null && Post != null) {
            SLog.d("HITECH", "RecentNewsItemFragment: " + Post.getName());

            text.setText(Post.getName());

            comments.setText(String.valueOf(Post.getCommentCount()));

            String dateAsString = Tools.getDateFromString(Post.getDate());

            SLog.d("HITECH", "Slider date " + dateAsString);
            // An empty date leaves the date view as it is; otherwise only the first character is
            // uppercased, e.g. "monday, 5" becomes "Monday, 5".
            if (!"".equals(dateAsString))
                date.setText(dateAsString.substring(0, 1).toUpperCase() + dateAsString.substring(1));

            //Image Loader

            ImageView img = (ImageView) view.findViewById(R.id.recent_slide_image);

            // LightingColorFilter multiplies each pixel's channels by this colour and adds 1 to
            // the blue channel, so the thumbnail shows a green tint.
            ColorFilter cf = new LightingColorFilter(Color.parseColor("#5a9988" ), 1);
            img.setColorFilter(cf);

            BlurMaskFilter filter = new BlurMaskFilter(30.0f, BlurMaskFilter.Blur.INNER);

            SLog.d("HITECH", "Slider images " + Post.getThumbnail());
            // The listener only logs failures; on success the loader shows the image itself.
            HitechApp.getInstance().loadImage(img, Post.getThumbnail(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    SLog.d("HITECH", "RecentNewsItemFragment: cant load image " + imageUri + ": " + failReason.toString());
                }
            });

            //on Click
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(), ShowNewsActivity.class);
                    // Only the post id is passed; the news screen gets the rest from that id.
                    intent.putExtra("POSTDTO", Post.getId());
                    getActivity().startActivity(intent);
                }
            });
        } else {
            if (Post == null)
                SLog.d("HITECH", "RecentNewsItemFragment: Post is null");
            else
                SLog.d("HITECH", "RecentNewsItemFragment: no textInput in view");
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //Save post object
    @Override
    public void onSaveInstanceState(Bundle outState) {
        SLog.d("HITECH", "RecentNewsItemFragment: onSaveInstanceState post");

        // Stored even when Post is null; the restore in onCreateView then leaves Post unchanged.
        outState.putSerializable("post", Post);

        // Call super last
        super.onSaveInstanceState(outState);
    }
}
