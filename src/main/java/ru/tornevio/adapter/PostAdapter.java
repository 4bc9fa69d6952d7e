/*
 * Mixes posts from the ArrayAdapter's list with banner rows inserted at the positions keyed in
 * bannerMap, all in one list view. getCount widens the post count by the banner keys that fall
 * within the list. getItem maps each list position either to a banner picked from that position's
 * list, or to a post shifted back by the number of banners before it. getView binds either kind
 * into the same news_row layout, toggling which child views are visible. Each banner handed out by
 * getItem is reported to statistics, and font size follows the "largeFont" preference.
 */
package ru.tornevio.adapter;

import android.annotation.SuppressLint;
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
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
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

public class PostAdapter extends ArrayAdapter {
	private static final String TAG = "PostAdapter";
	LayoutInflater inflater;
	private Cursor cursor;
	private HashMap<Integer, List<BannerData>> bannerMap;
	private AQuery aq;
	private int indexInc = 0;
	/**
	 * This is the index, within a position's banner list, of the banner getItem last picked. It is
	 * shared by all banner positions and starts at 0.
	 */
	private int last_banner;
	SharedPreferences sharedPreferences;

	private Context context;

	public PostAdapter(Context context, List data) {
		super(context, android.R.layout.simple_list_item_1, data);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		this.context = context;
	}

	public void setBannerMap(HashMap<Integer, List<BannerData>> bannerMap) {
		this.bannerMap = bannerMap;
	}

	/**
	 * getCount возвращает количество постов + количество позиций баннеров,
	 * попадающих в пределы списка
	 */
	@Override
	public int getCount() {
		// Example: 10 posts with banner keys 3 and 7 gives 12 rows; 4 posts with the same keys
		// give 5, since key 7 lies beyond the rows before it. With zero posts the count is 0 even
		// when banners exist.
		int additionalItem = 0;
		int basePostCount = super.getCount();
		if (basePostCount != 0) {
			if (bannerMap != null) {
				// Keys are walked in ascending order so that each banner already counted widens
				// the bound for the next. An unsorted walk could skip a key that only fits once an
				// earlier key has been counted.
				for (Integer intKey : new TreeSet<Integer>(bannerMap.keySet())) {
					if (intKey <= basePostCount + additionalItem) {
						additionalItem++;
					}
				}
			}
			return basePostCount += additionalItem;
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SLog.d("HITECH", "PostAdapter getView");
		Object item = getItem(position);

		View rowView = convertView;
		PostHolder holder;
		if (rowView == null) {
			// One layout serves both posts and banners, so any row can be reused for either kind.
			// The populate methods reset visibility on each bind.
			rowView = inflater.inflate(R.layout.news_row, null);
			holder = new PostHolder(rowView);
			rowView.setTag(holder);
		} else {
			holder = (PostHolder) rowView.getTag();
		}
		AQuery aq = new AQuery(rowView);
		holder.populateFrom(item, aq);

		return rowView;
	}

	// Возвращает пост или объект BannerData
	@Override
	public Object getItem(int position) {
		SLog.d("Banners", "getItem position " + position + " from "
				+ getCount());
		Object object;

		//Если в bannerMap нет данных. любые элементы по этой позиции -
		// принадлежность посту
		if (bannerMap == null) {
			object = super.getItem(position);
		} else {
			// Keys are list positions, not post indexes. Only an exact key match yields a banner,
			// so this method and getCount must agree on the same keys.
			if (bannerMap.containsKey(position)) {
				SLog.d("Banners",
						"banner position" + bannerMap.get(position).size());
				Random r = new Random();
				// With two banners and last_banner set to 1, the loop draws until it gets 0.
				// Because last_banner is shared, the index excluded here may come from another
				// position's list. A position with a single banner leaves last_banner unchanged.
				if (bannerMap.get(position).size() > 1) {
					int rand_key;
					// чтобы не получилось ситуации когда баннер показывается два раза подряд
					while (true) {
						rand_key = r.nextInt(bannerMap.get(position).size());
						if (rand_key != last_banner) break;
					}
					SLog.d("Banners", "rand id" + rand_key);
					last_banner = rand_key;
					object = bannerMap.get(position).get(rand_key);
					// Statistics fire every time getItem resolves a banner, and that includes each
					// getView rebind of the row.
					sendStatistics((BannerData) object);
				} else {
					sendStatistics((bannerMap.get(position).get(0)));

					object = bannerMap.get(position).get(0);
				}
			} else {
				SLog.d("Banners", "Post position");

				// Example: with keys 3 and 7, position 5 has one key below it and maps to post 4,
				// while position 9 maps to post 7.
				object = super.getItem(position - getPositionIncrement(position));
			}
		}
		return object;
	}
    // Возвращаем значение смещения для определения позиции поста на основе позиции в Listview
    // Смещение равно кол-ву рекламных модулей до этого поста
	private int getPositionIncrement(int position) {
		int positionIncrement = 0;

		if (bannerMap != null ) {
			// Counts the keys strictly below position. Order does not matter here, unlike in
			// getCount.
			for (Integer intKey : bannerMap.keySet()) {
				SLog.d("HITECH", "getPositionWithoutBannerData bannerMap key = " + intKey);
				if (position > intKey) {
					positionIncrement++;
				}
			}
		}

		return positionIncrement;
	}


	/**
	 * Reports one banner view through HitechApp's two statistics calls, one with the ping URL and
	 * one with the banner URL. A null banner is ignored.
	 */
	public void sendStatistics(BannerData banner) {
		if (null != banner && banner instanceof BannerData) {
			HitechApp.sendUiEventGoogleStatistics("BannerView", banner.getUrl_ping());
			HitechApp.sendYandexStatistics("BannerView: " + banner.getUrl());
		}
	}

	/**
	 * Sends a GET to url on an AsyncTask background thread and logs the status line. IO errors are
	 * logged and dropped. A new DefaultHttpClient is created on each call, and execute must be
	 * called from the UI thread.
	 */
	public static void pingBanner(final String url) {

		AsyncTask<Object, Integer, Object> task = new AsyncTask<Object, Integer, Object>() {

			private HttpClient client = new DefaultHttpClient();

			@Override
			protected Object doInBackground(Object... params) {
				try {
					HttpGet get = new HttpGet(url);
					HttpResponse response = client.execute(get);
					Log.d(TAG, response.getStatusLine().toString());
				} catch (IOException e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
				}

				return null;
			}

		};

		task.execute();
	}

	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the 1:1 baseline; for example, a densityDpi of 320 turns 10 dp into 20 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	/**
	 * Caches the child views of a news_row. The same holder shows a post or a banner, depending on
	 * which populate method ran last.
	 */
	private class PostHolder {
		private TextView title;
		private TextView date;
		private ImageView icon;
		private RelativeLayout newsBlock;
		private ImageView comment_icon;

		private TextView comment_count;
		private ImageView isReadingImage;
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

            comment_count.setTypeface(TypefaceUtil.get(getContext(), TypefaceUtil.ROBOTO_MEDIUM));

            // The preference is read only when a row is inflated, so a change affects only newly
            // inflated rows. Sizes are applied in pixels taken from dimension resources.
            boolean isLargeFont = sharedPreferences.getBoolean("largeFont", false);
            if (isLargeFont) {
                SLog.d("HITEXT", String.valueOf(context.getResources().getDimensionPixelSize(R.dimen.news_row_date_text_big)));
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.news_row_header_text_big));
                date.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.news_row_date_text_big));
            }
        }

        public void populateFrom(Object obj, AQuery aq) {
            // Any object that is not a PostDto is cast to BannerData, so the list and bannerMap
            // must hold only these two types.
            if (obj instanceof PostDto) {
                populateFromPost((PostDto) obj);
            } else {
                populateFromBanner((BannerData) obj);
            }
        }

        public void populateFromPost(PostDto post) {
            // The placeholder is set first, so a recycled row does not show the previous post's
            // image while the new one loads.
            icon.setImageResource(R.drawable.no_photo);

            // Hides the banner views and shows the news block, undoing populateFromBanner on a
            // reused row.
            bannerImage.setVisibility(View.GONE);
            banner_title.setVisibility(View.GONE);
            newsBlock.setVisibility(View.VISIBLE);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

            title.setText(post.getTitle());

            String dateString = Tools.getDateFromString(post.getDate());
            // Upper-cases the first letter. An empty string throws, is caught, and clears the date
            // text.
            try {
                date.setText(dateString.substring(0, 1).toUpperCase()
                        + dateString.substring(1));
            } catch (StringIndexOutOfBoundsException e) {
                date.setText(dateString);
            }

            if (post.getThumbnail() != "" && post.getThumbnail() != null) {
                HitechApp.getInstance().loadImage(icon, post.getThumbnail());
            } else {
                icon.setImageResource(R.drawable.no_photo);
            }

            comment_count.setText(Integer.toString(post.getCommentCount()));

            // The title and date colors follow the read flag and are set on every bind, since a
            // recycled row may carry the other state.
            if (!post.getIsReading()) {
                SLog.d("HITECH", "PostAdapter not readed: " + post.getTitle());
                title.setTextColor(context.getResources().getColor(R.color.news_title_color_not_readed));
                date.setTextColor(context.getResources().getColor(R.color.news_date_color_not_readed));
            } else {
                SLog.d("HITECH", "PostAdapter readed: " + post.getTitle());
                title.setTextColor(context.getResources().getColor(R.color.news_title_color_readed));
                date.setTextColor(context.getResources().getColor(R.color.news_date_color_readed));
            }

            // The new-comments icon appears only when the post has comments that are unread. A
            // count of zero always gets the plain icon.
            if (!post.getIsReadingComment() && post.getCommentCount() != 0) {
                comment_icon.setImageResource(R.drawable.news_screen_comment_new);
            } else {
                comment_icon.setImageResource(R.drawable.news_screen_comments);
            }


        }

        public void populateFromBanner(final BannerData bannerData) {
            // The banner image becomes visible only after it loads. On failure or cancel, the
            // banner title is shown instead. A recycled row may still show the last banner's views.
            newsBlock.setVisibility(View.GONE);
            bannerImage.setVisibility(View.GONE);
            banner_title.setVisibility(View.GONE);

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

		@SuppressLint("SimpleDateFormat")
		private String getDate(Date date) {
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(date);
			Calendar cal2 = Calendar.getInstance();
			String dateFormat = getContext().getText(R.string.date_format)
					.toString();
			if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
				if (cal1.get(Calendar.DAY_OF_YEAR) == cal2
						.get(Calendar.DAY_OF_YEAR)) {
					return String.format(dateFormat, getContext().getText(
							R.string.date_today), new SimpleDateFormat("HH:mm")
							.format(date));
				}
				if (cal1.get(Calendar.DAY_OF_YEAR) + 1 == cal2
						.get(Calendar.DAY_OF_YEAR)) {
					return String.format(dateFormat, getContext().getText(
							R.string.date_yesterday), new SimpleDateFormat(
							"HH:mm").format(date));
				}
			}
			return new SimpleDateFormat("dd MMM yyyy, HH:mm").format(date);
		}
	}
}
