/*
 * Binds search results, a mix of posts and banners, to news-row views for a ListView, with the
 * same recycle-or-inflate pattern and a PostHolder stored in each row's tag. For a post, the
 * holder fills in the title, a date with its first letter upper-cased, the thumbnail, the comment
 * count, and colors and an icon that reflect read state. A banner gets an image that is revealed
 * once it loads, or its title when loading fails or is cancelled. The large-font preference is
 * applied when a holder is created, so older rows keep their size. Two static helpers sit beside
 * the adapter: a background HTTP GET that only logs its result, and a dp-to-pixel conversion.
 */
package ru.tornevio.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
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

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.data.BannerData;
import ru.tornevio.dto.PostDto;
import ru.tornevio.util.SLog;
import ru.tornevio.util.Tools;
import ru.tornevio.util.TypefaceUtil;

public class SearchPostAdapter extends ArrayAdapter {	
	
	LayoutInflater inflater;
	SharedPreferences sharedPreferences;
	private Context context;
	private Cursor cursor;
	private AQuery aq;

	/**
	 * Tag used by the log calls in pingBanner; the other log calls pass their own tags.
	 */
	private static final String TAG = "PostAdapter";

	public SearchPostAdapter(Context context, List list) {
		super(context, android.R.layout.simple_list_item_1, list);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SLog.d("HITECH", "PostAdapter getView");
		Object obj = getItem(position);
		View row = convertView;
		PostHolder holder;

		// With no recycled row, the news_row layout is inflated and a holder is attached;
		// otherwise the tagged holder is reused, so every field set below must be reset for each
		// item.
		if (row == null) {
			row = inflater.inflate(R.layout.news_row, null);

			holder = new PostHolder(row);
			row.setTag(holder);
		} else {
			holder = (PostHolder) row.getTag();
		}
		AQuery aq = new AQuery(row);
		holder.populateFrom(obj, aq);

		return row;
	}

	private class PostHolder {
		private TextView title;
		private TextView date;
		private ImageView icon;
		private ImageView bannerImage;
		private TextView banner_title;
		private ImageView comment_icon;
		private TextView comment_count;
		private RelativeLayout newsBlock;
		private ImageView isReadingImage;

		public PostHolder(View row) {
			newsBlock = (RelativeLayout) row.findViewById(R.id.news_block);
			title = (TextView) row.findViewById(R.id.news_row_title);
			date = (TextView) row.findViewById(R.id.news_row_date);
			icon = (ImageView) row.findViewById(R.id.news_row_image);
			comment_icon = (ImageView) row
					.findViewById(R.id.news_row_comment_image);
			comment_count = (TextView) row
					.findViewById(R.id.news_row_comment_txt);
			isReadingImage = (ImageView) row
					.findViewById(R.id.news_row_is_reading_image);
			bannerImage = (ImageView) row.findViewById(R.id.banner_image);
			banner_title = (TextView) row.findViewById(R.id.banner_title);
			// The typeface is set once per holder and survives recycling, because populateFromPost
			// never changes it.
			comment_count.setTypeface(TypefaceUtil.get(getContext(),
					TypefaceUtil.ROBOTO_MEDIUM));
			// Title and date sizes come from pixel dimensions and are set with COMPLEX_UNIT_PX so
			// they are not scaled twice.
			if (sharedPreferences.getBoolean("largeFont", false)) {
				SLog.d("HITEXT", String.valueOf(context.getResources().getDimensionPixelSize(
						R.dimen.news_row_date_text_big)));
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
						.getDimensionPixelSize(R.dimen.news_row_header_text_big));
				date.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
						.getDimensionPixelSize(R.dimen.news_row_date_text_big));
			}

		}

		public void populateFrom(Object obj, AQuery aq) {
			// A non-PostDto item is cast to BannerData, so any other type throws
			// ClassCastException.
			if (obj instanceof PostDto) {
				populateFromPost((PostDto) obj);
			} else {
				populateFromBanner((BannerData) obj);
			}
		}

		public void populateFromPost(PostDto post) {

			// Each post resets the placeholder and the view visibility, undoing whatever a
			// previous post or banner left in this recycled row.
			icon.setImageResource(R.drawable.no_photo);
			bannerImage.setVisibility(View.GONE);
			banner_title.setVisibility(View.GONE);
			newsBlock.setVisibility(View.VISIBLE);

			PreferenceManager
					.getDefaultSharedPreferences(SearchPostAdapter.this.getContext());

			title.setText(post.getTitle());

			// Upper-cases the first character, e.g. "march 3" becomes "March 3". An empty string
			// throws here and is caught, and the date view is cleared.
			String dateString = Tools.getDateFromString(post.getDate());
			try {
				date.setText(dateString.substring(0, 1).toUpperCase()
						+ dateString.substring(1));
			} catch (StringIndexOutOfBoundsException e) {
				date.setText(dateString);
			}

			if (post.getThumbnail() != "" && post.getThumbnail() != null) {

				// Unlike the related-posts adapter, an exception from the loader here is not
				// caught and propagates out of getView.
				HitechApp.getInstance().loadImage(icon, post.getThumbnail());
			} else {
				icon.setImageResource(R.drawable.no_photo);
			}
			comment_count.setText(Integer.toString(post.getCommentCount()));
			// Both branches set both colors, so a recycled row never keeps the previous post's
			// read-state colors.
			if (!post.getIsReading()) {
				SLog.d("HITECH", "PostAdapter not readed: " + post.getTitle());
				title.setTextColor(context.getResources().getColor(
						R.color.news_title_color_not_readed));
				date.setTextColor(context.getResources().getColor(
						R.color.news_date_color_not_readed));
			} else {
				SLog.d("HITECH", "PostAdapter readed: " + post.getTitle());
				title.setTextColor(context.getResources().getColor(
						R.color.news_title_color_readed));
				date.setTextColor(context.getResources().getColor(
						R.color.news_date_color_readed));
			}
			// The "new comments" icon needs both unread comments and a nonzero count; for example
			// 5 unread comments show it, while 0 comments always show the plain icon.
			if (!post.getIsReadingComment() && post.getCommentCount() != 0) {
				comment_icon
						.setImageResource(R.drawable.news_screen_comment_new);
			} else {
				comment_icon.setImageResource(R.drawable.news_screen_comments);
			}

		}

		public void populateFromBanner(final BannerData bannerData) {
			// A recycled row may still show the last banner's image or title.
			newsBlock.setVisibility(View.GONE);
			bannerImage.setVisibility(View.GONE);
			banner_title.setVisibility(View.GONE);
			// The image stays hidden until onLoadingComplete; a failed or cancelled load shows the
			// banner title instead.
			HitechApp.getInstance().loadImage(bannerImage, bannerData.getImage(),
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri,
								View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							banner_title.setText(bannerData.getTitle());
							banner_title.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							bannerImage.setVisibility(View.VISIBLE);

						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							banner_title.setText(bannerData.getTitle());
							banner_title.setVisibility(View.VISIBLE);
						}
					});
		}

		/**
		 * Formats a date relative to the current time: the same calendar day gives the "today"
		 * label plus HH:mm, and a day-of-year exactly one less in the same year gives the
		 * "yesterday" label. For example, a post on day 99 viewed on day 100 of the same year gets
		 * "yesterday". Every other date, including one in a different year, uses the full "dd MMM
		 * yyyy, HH:mm" pattern.
		 */
		private String getDate(Date date) {
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(date);
			Calendar cal2 = Calendar.getInstance();

			// The format string receives two arguments, the day label and the HH:mm time.
			String dateFormat = getContext().getText(R.string.date_format)
					.toString();

			if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
				if (cal1.get(Calendar.DAY_OF_YEAR) == cal2
						.get(Calendar.DAY_OF_YEAR)) {
					return String.format(
							dateFormat,
							getContext().getText(R.string.date_today),
							new SimpleDateFormat("HH:mm").format(date));
				} else if (cal1.get(Calendar.DAY_OF_YEAR) + 1 == cal2
						.get(Calendar.DAY_OF_YEAR)) {
					return String.format(
							dateFormat,
							getContext().getText(R.string.date_yesterday),
							new SimpleDateFormat("HH:mm").format(date));
				}
			}
			// SimpleDateFormat uses the default locale, so the month abbreviation follows the
			// device language.
			return new SimpleDateFormat("dd MMM yyyy, HH:mm").format(date);
		}
	}

	/**
	 * Sends a GET to the url on an AsyncTask worker thread and returns at once; the caller gets no
	 * result, and only the status line or the exception message is logged.
	 */
	public static void pingBanner(final String url) {
		new AsyncTask() {
			// Each call creates its own DefaultHttpClient along with its own task.
			private HttpClient client = new DefaultHttpClient();

			@Override
			protected Object doInBackground(Object... params) {
				try {
					HttpGet get = new HttpGet(url);
					Log.d(TAG, client.execute(get).getStatusLine().toString());
				} catch (IOException e) {

					// String.valueOf keeps the log call from receiving a null message; an
					// exception without a message logs the text "null".
					Log.e(TAG, String.valueOf(e.getMessage()));

				}
				return null;
			}

		}.execute();
	}

	/**
	 * Scales dp by densityDpi divided by the 160 dpi baseline; for example 16 dp on a 320 dpi
	 * screen gives 16 × 2 = 32 px. The result is not rounded.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

}
