/*
 * Feeds a list view with one row per YouTube comment held in a YouTubeComments object. getView
 * either inflates a row or reuses one, with a ViewHolder that caches its text views and sets their
 * typefaces once, and then fills in the author, the comment text and a formatted date. The three
 * paddings are read from dimension resources once, in the constructor, and applied to every row.
 * Comment times are parsed as ISO date-times with Joda-Time, and getDate turns them into "today",
 * "yesterday" or full-date labels.
 */
package ru.tornevio.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import ru.tornevio.R;
import ru.tornevio.data.YouTubeComment;
import ru.tornevio.data.YouTubeComments;
import ru.tornevio.util.TypefaceUtil;

public class CommentsVideoAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private YouTubeComments comments;
	private int basePadding;
	private int topPadding;
	private int bottomPadding;

	public CommentsVideoAdapter(Context context, YouTubeComments comments) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.comments = comments;

		// Paddings are resolved to pixels once here, so getView does not hit resources for each
		// row. Left and right padding both use basePadding.
		basePadding = context.getResources().getDimensionPixelSize(
				R.dimen.comments_padding);
		topPadding = context.getResources().getDimensionPixelSize(
				R.dimen.comments_top_padding);
		bottomPadding = context.getResources().getDimensionPixelSize(
				R.dimen.comments_bottom_padding);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A null convertView means there is no row to recycle. The row is inflated against parent
		// but not attached, because the list view adds it itself. The holder is stored as the tag
		// so that later reuse skips the findViewById lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_comments_item,
					parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		YouTubeComment item = getItem(position);
		if (null != item) {
			// A null user name and an empty one both fall back to the comments_user_noname string.
			// Any other name is shown upper-cased.
			if (null != item.getUserName()) {
				if (item.getUserName().isEmpty()) {
					holder.author.setText(context
							.getString(R.string.comments_user_noname));
				} else {
					holder.author.setText(item.getUserName().toUpperCase());
				}
			} else {
				holder.author.setText(context
						.getString(R.string.comments_user_noname));
			}
			holder.content.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
					}
					return false;
				}
			});
			holder.content.setText(item.getCommentText());
			// Both dimensions are reset to WRAP_CONTENT on every bind, so a reused row sizes its
			// text view for the new comment.
			holder.content.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			holder.content.getLayoutParams().width = LayoutParams.WRAP_CONTENT;

			holder.layout.setPadding(basePadding, topPadding, basePadding,
					bottomPadding);

			// getTime must hold an ISO 8601 string such as "2013-05-04T10:15:00.000Z". The Joda
			// parser throws IllegalArgumentException on malformed text, which would fail the whole
			// getView call.
			DateTimeFormatter dateParser = ISODateTimeFormat.dateTimeParser();
			DateTime dt = dateParser.parseDateTime(item.getTime());
			Date dateTime = dt.toDate();

			holder.date.setText(getDate(dateTime));

		}

		return convertView;
	}

	@Override
	public int getCount() {
		return comments.getSize();
	}

	@Override
	public YouTubeComment getItem(int position) {
		return comments.getCommentsList().get(position);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@SuppressLint("SimpleDateFormat")
	private String getDate(Date date) {
		// Compares the date with the current moment by calendar year and day of year, in the
		// default time zone. The date_format string receives two arguments: the label and the
		// "HH:mm" time.
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date);
		Calendar cal2 = Calendar.getInstance();
		String dateFormat = context.getText(R.string.date_format).toString();
		if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
			if (cal1.get(Calendar.DAY_OF_YEAR) == cal2
					.get(Calendar.DAY_OF_YEAR)) {
				return String.format(dateFormat,
						context.getText(R.string.date_today),
						new SimpleDateFormat("HH:mm").format(date));
			}
			// Example: day 120 of the current year matches here when today is day 121. This check
			// runs only when both dates fall in the same calendar year.
			if (cal1.get(Calendar.DAY_OF_YEAR) + 1 == cal2
					.get(Calendar.DAY_OF_YEAR)) {
				return String.format(dateFormat,
						context.getText(R.string.date_yesterday),
						new SimpleDateFormat("HH:mm").format(date));
			}
		}
		// Older dates get the full form, for example "04 May 2013, 10:15". The month name follows
		// the default locale.
		return new SimpleDateFormat("dd MMM yyyy, HH:mm").format(date);
	}

	@SuppressLint("SimpleDateFormat")
	private class ViewHolder {
		private TextView author;
		private TextView content;
		private TextView date;

		private RelativeLayout layout;

		public ViewHolder(View view) {

			layout = (RelativeLayout) view
					.findViewById(R.id.comment_item_layout);
			author = (TextView) view.findViewById(R.id.comment_author);
			content = (TextView) view.findViewById(R.id.comment_content);
			date = (TextView) view.findViewById(R.id.comment_date);

			author.setTypeface(TypefaceUtil.get(context,
					TypefaceUtil.ROBOTO_BOLD));
			content.setTypeface(TypefaceUtil.get(context,
					TypefaceUtil.ROBOTO));
			date.setTypeface(TypefaceUtil.get(context,
					TypefaceUtil.ROBOTO_CONDENSED_REGULAR));
		}
	}
}
