/*
 * Binds one recycled row layout to a mixed list of posts, YouTube videos and banners. getView
 * picks the populate method from each item's runtime type, and a PostHolder cached in the row's
 * tag keeps the row's views. Post and video rows show the news block with title, relative date,
 * thumbnail, comment count and read or unread colours. Banner rows hide the news block and show
 * the banner image, or its title when the image fails to load or is cancelled. Both date paths go
 * through getDate, which turns today and yesterday into labels.
 */
package ru.tornevio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.data.BannerData;
import ru.tornevio.data.YouTubeVideoData;
import ru.tornevio.dto.PostDto;
import ru.tornevio.util.TypefaceUtil;

/**
 * Items are held as plain Object, and getView decides how each one is drawn; it inflates news_row
 * itself rather than the layout passed to super.
 */
public class CombinedAdapter extends ArrayAdapter<Object> {
    private LayoutInflater inflater;
    private Context ctx;

    /**
     * The list may hold PostDto, YouTubeVideoData or BannerData; any other type is cast to
     * BannerData and throws ClassCastException.
     */
    public CombinedAdapter(Context context, List items) {
        super(context, android.R.layout.simple_list_item_1, items);
        this.ctx = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        PostHolder holder;

        // Rows are recycled and may have shown a different item type before: the banner views are
        // hidden here, and each populate method resets the other visibility and images it relies on.
        if (row == null) {
            // Inflating with a null parent means the layout_* attributes on news_row's root are
            // not applied.
            row = inflater.inflate(R.layout.news_row, null);
            holder = new PostHolder(row);
            row.setTag(holder);
        } else {
            holder = (PostHolder) row.getTag();
        }

        Object ch = getItem(position);
        AQuery aq = new AQuery(row);
        // Hiding both banner views before every populate call means a post or video row never
        // shows a banner left over from the row's earlier use.
        holder.bannerImage.setVisibility(View.GONE);
        holder.banner_title.setVisibility(View.GONE);
        // The order of checks matters: anything that is neither PostDto nor YouTubeVideoData, null
        // included, goes to populateFromBanner, where a null item fails on getImage.
        if(ch instanceof PostDto) {
            holder.populateFrom((PostDto) ch, aq);
        } else if(ch instanceof YouTubeVideoData) {
            holder.populateFrom((YouTubeVideoData) ch);
        } else {
            holder.populateFromBanner((BannerData) ch);
        }

        return row;
    }

    /**
     * Caches the row's child views so they are looked up once per inflated row rather than on
     * every bind.
     */
    private class PostHolder {
        private RelativeLayout newsBlock;
        private TextView title;
        private TextView date;
        private ImageView icon;
        private ImageView comment_icon;
        private TextView comment_count;
        private ImageView isReadingImage;

        // banner components
        private ImageView bannerImage;
        private TextView banner_title;

        public PostHolder(View row) {
            newsBlock = (RelativeLayout) row.findViewById(R.id.news_block);
            title = (TextView) row.findViewById(R.id.news_row_title);
            date = (TextView) row.findViewById(R.id.news_row_date);
            icon = (ImageView) row.findViewById(R.id.news_row_image);
            comment_icon = (ImageView) row.findViewById(R.id.news_row_comment_image);
            comment_count = (TextView) row.findViewById(R.id.news_row_comment_txt);
            isReadingImage = (ImageView) row.findViewById(R.id.news_row_is_reading_image);
            bannerImage = (ImageView) row.findViewById(R.id.banner_image);
            banner_title = (TextView) row.findViewById(R.id.banner_title);

            // The typeface is applied once, when the row is first inflated, and carries over to
            // every later item bound into that row.
            comment_count.setTypeface(TypefaceUtil.get(getContext(), TypefaceUtil.ROBOTO_MEDIUM));
        }


        /**
         * Resetting the icon to no_photo first keeps a recycled row from showing the previous
         * item's thumbnail until the new one arrives.
         */
        public void populateFrom(YouTubeVideoData post){
            icon.setImageResource(R.drawable.no_photo);
            bannerImage.setVisibility(View.GONE);
            newsBlock.setVisibility(View.VISIBLE);
            PreferenceManager.getDefaultSharedPreferences(getContext());

            title.setText(post.getTitle());

            // The published value is parsed as ISO-8601 with Joda; a string it cannot parse throws
            // IllegalArgumentException, which nothing here catches.
            DateTime dt = ISODateTimeFormat.dateTimeParser().parseDateTime(post.getPublished());
            Date date2 = dt.toDate();

            getDate(date2);

            date.setText(getDate(date2));


            // Only a non-null, non-empty thumbnail URL is handed to the image loader; otherwise
            // the placeholder is set again.
            if (post.getThumbnail(ctx) != null && !post.getThumbnail(ctx).isEmpty()) {
                HitechApp.getInstance().loadImage(icon, post.getThumbnail(ctx));

            } else {
                icon.setImageResource(R.drawable.no_photo);
            }

            comment_count.setText(post.getJsonCommentsSize() + "");

            try {
                // Watched videos get the read colours and others the unread ones; if a lookup
                // throws, the row keeps the colours from its previous use.
                if (post.getWatched()) {
                    title.setTextColor(ctx.getResources().getColor(R.color.news_title_color_readed));
                    date.setTextColor(ctx.getResources().getColor(R.color.news_date_color_readed));
                } else {
                    title.setTextColor(ctx.getResources().getColor(R.color.news_title_color_not_readed));
                    date.setTextColor(ctx.getResources().getColor(
                            R.color.news_date_color_not_readed));
                }
            } catch (Exception e) {

            }


            // Video rows always get the plain comments icon; the new-comments variant is used only
            // for posts.
            comment_icon.setImageResource(R.drawable.news_screen_comments);
        }


        /**
         * Post rows have the same layout as video rows, but with a listener that puts no_photo
         * back when the thumbnail fails or is cancelled.
         */
        public void populateFrom(final PostDto post, AQuery aq) {
            bannerImage.setVisibility(View.GONE);
            newsBlock.setVisibility(View.VISIBLE);
            PreferenceManager.getDefaultSharedPreferences(getContext());

            title.setText(post.getTitle());


            try {
                // PostDto dates are expected as "yyyy-MM-dd HH:mm:ss" in the device's default time
                // zone. If parsing fails, the date view is cleared.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dateTime = formatter.parse(post.getDate());
                getDate(dateTime);
                date.setText(getDate(dateTime));
            } catch (ParseException e) {
                e.printStackTrace();
                date.setText("");
            }

            if (post.getThumbnail() != null && !post.getThumbnail().isEmpty()) {
                HitechApp.getInstance().loadImage(icon, post.getThumbnail(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        icon.setImageResource(R.drawable.no_photo);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        icon.setImageResource(R.drawable.no_photo);
                    }
                });

            } else {
                icon.setImageResource(R.drawable.no_photo);
            }

            // The comment count is an int and is turned into text explicitly, since setText(int)
            // would treat it as a string resource id.
            comment_count.setText(Integer.toString(post.getCommentCount()));

            try {
                // getIsReading drives the title and date colours in the same way getWatched does
                // for videos.
                if (post.getIsReading()) {
                    title.setTextColor(ctx.getResources().getColor(R.color.news_title_color_readed));
                    date.setTextColor(ctx.getResources().getColor(R.color.news_date_color_readed));
                } else {
                    title.setTextColor(ctx.getResources().getColor(R.color.news_title_color_not_readed));
                    date.setTextColor(ctx.getResources().getColor(
                            R.color.news_date_color_not_readed));
                }
            } catch (Exception e) {

            }


            // An unread comment state swaps in the news_screen_comment_new icon; read comments
            // keep the plain one.
            if (post.getIsReadingComment()) {
                comment_icon.setImageResource(R.drawable.news_screen_comments);
            } else {
                comment_icon.setImageResource(R.drawable.news_screen_comment_new);
            }
        }

        /**
         * The banner image stays GONE, as getView left it, until loading completes; on failure or
         * cancel only the banner title is shown, so a banner with a bad image URL shows as a title
         * line.
         */
        public void populateFromBanner(final BannerData bannerData) {
            newsBlock.setVisibility(View.GONE);

            HitechApp.getInstance().loadImage(bannerImage, bannerData.getImage(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    banner_title.setText(bannerData.getTitle());
                    banner_title.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    bannerImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    banner_title.setText(bannerData.getTitle());
                    banner_title.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Returns date_format filled with a today or yesterday label and HH:mm, or else "dd MMM
         * yyyy, HH:mm" with month names from the default locale. For example, an item from this
         * morning at 09:30 gives the today label with "09:30".
         */
        private String getDate(Date date) {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date);
            Calendar cal2 = Calendar.getInstance();
            String dateFormat = getContext().getText(R.string.date_format).toString();

            // Yesterday counts only when both dates fall in the same calendar year and the
            // day-of-year differs by exactly one. The last day of the previous year and future
            // dates fall through to the full format.
            if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
                if (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) {
                    return String.format(dateFormat, getContext().getText(R.string.date_today),
                            new SimpleDateFormat("HH:mm").format(date));
                } else if (cal1.get(Calendar.DAY_OF_YEAR) + 1 == cal2.get(Calendar.DAY_OF_YEAR)) {
                    return String.format(dateFormat, getContext().getText(R.string.date_yesterday),
                            new SimpleDateFormat("HH:mm").format(date));
                }
            }
            return new SimpleDateFormat("dd MMM yyyy, HH:mm").format(date);
        }
    }
}
