/*
 * Binds a mixed list of banner and YouTube video items to rows built from one row layout. getView
 * reuses a recycled row when it gets one. A PostHolder kept in the row's tag means child views are
 * looked up only once, and the holder fills the row. Banner mode and video mode share the same
 * views and differ only in visibility, so each populate method resets what the other mode changes.
 */
package ru.tornevio.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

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
import ru.tornevio.util.SLog;
import ru.tornevio.util.Tools;
import ru.tornevio.util.TypefaceUtil;

public class VideosAdapter extends ArrayAdapter
{
    private LayoutInflater inflater;
    private Context ctx;
    private int lastPosition = -1;

    SharedPreferences sharedPreferences;

    public VideosAdapter(Context context, List items)
    {
        super(context, android.R.layout.simple_list_item_1, items);
        this.ctx = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SLog.d("HITECH", "getView position " + position );
        PostHolder holder;
        View row = convertView;

        // A null convertView means there is no row to reuse, so one is inflated and its views are
        // cached in a new holder. Otherwise the holder stored in the tag comes back with the
        // recycled row.
        if (row == null)
        {
            row = inflater.inflate(R.layout.videonews_row, null);
            holder = new PostHolder(row);
            row.setTag(holder);
        } else
        {
            holder = (PostHolder) row.getTag();
        }

        Object obj = getItem(position);
        AQuery aq = new AQuery(row);

        // The holder overwrites the recycled row's contents, so a row that last showed a banner
        // can now show a video, or the other way round.
        holder.populateFrom(obj, aq);

        return row;
    }

            /**
     * Holder pattern implementation
     *
     */
    private class PostHolder {
        private RelativeLayout newsBlock;
        private LinearLayout news_row_view_count;
        private TextView title;
        private TextView date;
        private ImageView icon;
        private ImageView comment_icon;
        private ImageView isReadingImage;
        private TextView comment_count;
        private ImageView bannerImage;
        private TextView banner_title;
        private TextView news_row_view_count_txt;


        /**
         * Looks up each child view once per inflated row. It then applies the settings that do not
         * depend on the item: the comment-count typeface, the visible date and view-count block,
         * and the optional large text sizes.
         */
        public PostHolder(View row) {
            newsBlock = (RelativeLayout) row.findViewById(R.id.news_block);
            news_row_view_count = (LinearLayout) row.findViewById(R.id.news_row_view_count);
            title = (TextView) row.findViewById(R.id.news_row_title);
            date = (TextView) row.findViewById(R.id.news_row_date);
            date.setVisibility(View.VISIBLE);
            icon = (ImageView) row.findViewById(R.id.news_row_image);
            comment_icon = (ImageView) row.findViewById(R.id.news_row_comment_image);
            comment_count =  (TextView) row.findViewById(R.id.news_row_comment_txt);
            isReadingImage =  (ImageView) row.findViewById(R.id.news_row_is_reading_image);
            bannerImage = (ImageView) row.findViewById(R.id.banner_image);
            banner_title = (TextView) row.findViewById(R.id.banner_title);
            news_row_view_count_txt = (TextView) row.findViewById(R.id.news_row_view_count_txt);

            comment_count.setTypeface(TypefaceUtil.get(
                    getContext(), TypefaceUtil.ROBOTO_MEDIUM
            ));

            news_row_view_count.setVisibility(View.VISIBLE);


            // largeFont is read only here, when a row is first inflated. Recycled rows keep the
            // sizes they were created with, so a change appears only on newly inflated rows.
            if (sharedPreferences.getBoolean("largeFont", false)) {
                // getDimensionPixelSize returns pixels, which is why the unit passed is
                // COMPLEX_UNIT_PX.
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimensionPixelSize(R.dimen.news_row_header_text_big));
                date.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimensionPixelSize(R.dimen.news_row_date_text_big));
            }



        }

        /**
         * Any item that is not a BannerData is cast to YouTubeVideoData, so any other type throws
         * ClassCastException here.
         */
        public void populateFrom(Object obj, AQuery aq) {
            if(obj instanceof BannerData)
            {
                populateFromBanner(((BannerData) obj));
            }
            else
            {
                populateFromVideo(((YouTubeVideoData) obj));
            }
        }

        /**
         * Hides the news block and starts with both banner views hidden. The image becomes visible
         * only once it finishes loading, and the title is shown as text when loading fails.
         */
        public void populateFromBanner(final BannerData bannerData){
            newsBlock.setVisibility(View.GONE);
            bannerImage.setVisibility(View.GONE);
            banner_title.setVisibility(View.GONE);

            HitechApp.getInstance().loadImage(bannerImage, bannerData.getImage(),
                    new ImageLoadingListener() {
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
                        }
                    });

        }

        /**
         * Restores the video layout over whatever the recycled row showed before. It hides the
         * banner views, shows the news block, puts up the placeholder icon, and then sets the
         * title, date, counts and read-state colors.
         */
        public void populateFromVideo(YouTubeVideoData post) {
            // The placeholder is set first so the previous item's picture is not shown while a new
            // thumbnail loads.
            icon.setImageResource(R.drawable.no_photo);
            bannerImage.setVisibility(View.GONE);
            newsBlock.setVisibility(View.VISIBLE);

            PreferenceManager
                    .getDefaultSharedPreferences(getContext());

            title.setText(post.getTitle());

            // Published is parsed by Joda as an ISO-8601 date-time. A string that does not match
            // makes parseDateTime throw IllegalArgumentException out of getView.
            DateTime dt = ISODateTimeFormat.dateTimeParser().parseDateTime( post.getPublished() );

            Date dateTime = dt.toDate();
            date.setText(getDate(dateTime));

            // Only a non-null, non-empty thumbnail URL is loaded; otherwise the no_photo
            // placeholder stays.
            if(!"".equals(post.getThumbnail(ctx)) && post.getThumbnail(ctx) != null)
            {
                // Swapping hqdefault for mqdefault in the URL requests YouTube's medium-quality
                // thumbnail instead of the high-quality one.
                String thumb = post.getThumbnail(ctx).replace("hqdefault", "mqdefault");

                HitechApp.getInstance().loadImage(icon, thumb);
            }
            else{
                icon.setImageResource(R.drawable.no_photo);
            }

            // Concatenation turns the count into text, so the CharSequence overload of setText is
            // used instead of the one taking a resource id.
            comment_count.setText(post.getJsonCommentsSize() + "");


            String viewCount = post.getJsonViewsCount();
            if (viewCount != null) {
                // The raw count must be a decimal number, because Long.valueOf throws
                // NumberFormatException on anything else before Tools.numberFormat runs.
                viewCount = Tools.numberFormat(Long.valueOf(viewCount));
                news_row_view_count_txt.setText(viewCount);
            }

            try{

                // Both branches set colors, so a recycled row never keeps the previous item's read
                // or unread styling.
                if(post.getWatched()){
                    title.setTextColor(ctx.getResources().getColor(R.color.news_title_color_readed));
                    date.setTextColor(ctx.getResources().getColor(R.color.news_date_color_readed));
                }
                else{
                    title.setTextColor(ctx.getResources().getColor(R.color.news_title_color_not_readed));
                    date.setTextColor(ctx.getResources().getColor(R.color.news_date_color_not_readed));
                }
            } catch (final Exception arg) {
            }


            banner_title.setText("");
            banner_title.setVisibility(View.GONE);
        }


        /**
         * Turns a date into a relative label or a formatted date. If today is day 101, day 101
         * gives the today string and day 100 the yesterday string. A 31 December date seen on 1
         * January differs in YEAR and is formatted.
         */
        private String getDate(Date date) {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date);
            Calendar cal2 = Calendar.getInstance();

            if ((cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR))) {
                if (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) {
                    // в пределах одного года, один день - "сегодня"
                    return getContext().getText(R.string.date_today).toString();
                }
                if (cal1.get(Calendar.DAY_OF_YEAR) + 1 == cal2.get(Calendar.DAY_OF_YEAR)) {
                    // в пределах одного года, соседние дни - "вчера"
                    return getContext().getText(R.string.date_yesterday).toString();
                }
            }
            // все остальное - в формате "12 сентября 2014"
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
            return sdf.format(date);
        }
    }
}
