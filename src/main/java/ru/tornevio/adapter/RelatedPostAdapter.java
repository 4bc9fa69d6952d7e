/*
 * Binds a mixed list of posts and banners to rows of the related-news layout for a ListView.
 * getView reuses a recycled row and the PostHolder kept in its tag, or inflates a new row and
 * attaches a fresh holder. The holder picks the post or the banner branch by the item's runtime
 * type, and treats anything that is not a PostDto as BannerData. Each branch first resets the
 * visibility of the post block and banner views, because a recycled row may last have shown the
 * other kind. The large-font preference is read once per holder, so a change reaches only rows
 * inflated afterwards.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.data.BannerData;
import ru.tornevio.dto.PostDto;

public class RelatedPostAdapter extends ArrayAdapter {
	/**
	 * Shared by every holder; obtained once from the context passed to the constructor.
	 */
	LayoutInflater inflater;
	/**
	 * Read in each PostHolder constructor for the "largeFont" flag.
	 */
	SharedPreferences sharedPreferences;
	private Context context;
	public RelatedPostAdapter(Context context, List list) {
		// The platform layout id only satisfies the ArrayAdapter constructor; getView inflates its
		// own row layout.
		super(context, android.R.layout.simple_list_item_1, list);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Object obj = getItem(position);
		View row = convertView;
		PostHolder holder;

		// A null convertView means the list has no row to recycle, so a new row and holder are
		// built; otherwise the holder saved in the tag is reused and only its contents change.
		if (row == null) {
			// Inflating with a null parent means the row's root layout parameters from XML are not
			// resolved against the list.
			row = inflater.inflate(R.layout.related_news_row, null);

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
		private ImageView icon;
		private ImageView bannerImage;
		private TextView banner_title;
		private ImageView comment_icon;
		private TextView comment_count;
		private RelativeLayout newsBlock;
		

		public PostHolder(View row) {
			
			newsBlock = (RelativeLayout)row.findViewById(R.id.news_block);
			title = (TextView) row.findViewById(R.id.news_row_title);
			icon = (ImageView) row.findViewById(R.id.news_row_image);
			bannerImage = (ImageView) row.findViewById(R.id.banner_image);
			banner_title = (TextView) row.findViewById(R.id.banner_title);
			comment_icon = (ImageView) row
					.findViewById(R.id.news_row_comment_image);
			comment_count = (TextView) row
					.findViewById(R.id.news_row_comment_txt);
			
			// The dimension is already in pixels, so the size is set with COMPLEX_UNIT_PX to avoid
			// scaling it a second time.
			if (sharedPreferences.getBoolean("largeFont", false)) {
				title.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						context.getResources().getDimensionPixelSize(R.dimen.news_row_header_text_big)
						);
			}
		}

		public void populateFrom(Object obj, AQuery aq) {
			// Any item that is not a PostDto is cast to BannerData, so an item of a third type
			// would throw ClassCastException here.
			if (obj instanceof PostDto) {
				populateFromPost((PostDto) obj);
			} else {
				populateFromBanner((BannerData) obj);
			}
		}

		public void populateFromPost(PostDto post) {
			
			// The placeholder goes in before any load starts, so a recycled row does not keep
			// showing the previous post's thumbnail while the new one loads.
			icon.setImageResource(R.drawable.no_photo);
			bannerImage.setVisibility(View.GONE);
			banner_title.setVisibility(View.GONE);
			newsBlock.setVisibility(View.VISIBLE);
			
			PreferenceManager.getDefaultSharedPreferences(RelatedPostAdapter.this.getContext());
		
			title.setText(post.getTitle());

			if(post.getThumbnail() != "" && post.getThumbnail() != null){
				
				// If the loader throws, nothing else happens and the placeholder set above stays
				// in the icon.
				try {
					HitechApp.getInstance().loadImage(icon, post.getThumbnail());
				} catch (Exception e) {
					
				}
			}else{
				icon.setImageResource(R.drawable.no_photo);
			}
			comment_count.setText(Integer.toString(post.getCommentCount()));
			// The plain comment icon is shown when the comments have been read or there are none;
			// for example 3 comments not yet read show the "new" icon, while 0 comments show the
			// plain icon either way.
			if(post.getIsReadingComment() || post.getCommentCount() == 0) {
				comment_icon.setImageResource(R.drawable.news_screen_comments);
			} else {
				comment_icon.setImageResource(R.drawable.news_screen_comment_new);
			}
		}

		public void populateFromBanner(final BannerData bannerData) {
			// The banner image becomes visible only after it loads. On failure or cancel the
			// banner title is shown instead. A recycled row may still show the last banner's views.
			newsBlock.setVisibility(View.GONE);
			bannerImage.setVisibility(View.GONE);
			banner_title.setVisibility(View.GONE);
			// The listener callbacks decide which banner view appears: a finished load reveals the
			// image, and a failed or cancelled load puts the banner's title in its place.
			HitechApp.getInstance().loadImage(bannerImage, bannerData.getImage(), new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// The title is set again on each failure, because a recycled row may hold
					// another banner's text.
					banner_title.setText(bannerData.getTitle());
					banner_title.setVisibility(View.VISIBLE);					
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// The image view stays hidden until this point, so a banner whose image never
					// arrives takes up no image space.
					bannerImage.setVisibility(View.VISIBLE);
					
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					banner_title.setText(bannerData.getTitle());
					banner_title.setVisibility(View.VISIBLE);						
				}
			});
		}		
	}

}
