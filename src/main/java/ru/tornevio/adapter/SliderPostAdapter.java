/*
 * Supplies pages for a ViewPager slider, one per SliderPostDto, inflating a new slide view for
 * each position instead of recycling one. instantiateItem builds the page, fills it through a
 * short-lived PostHolder and returns the view itself as the page key. isViewFromObject matches
 * that key by equality, and destroyItem removes the same view from the container. Tapping a slide
 * opens ShowNewsActivity with the post's id. The list is kept by reference, so getCount reflects
 * its current size.
 */
package ru.tornevio.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.activity.ShowNewsActivity;
import ru.tornevio.dto.SliderPostDto;
import ru.tornevio.util.SLog;
import ru.tornevio.util.Tools;

public class SliderPostAdapter extends PagerAdapter implements IconPagerAdapter {
	ArrayList<SliderPostDto> posts;
	LayoutInflater inflater;
	Context context;

	public SliderPostAdapter(Context context, ArrayList<SliderPostDto> list) {
		this.posts = list;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;		
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		SLog.d("SliderPostAdapter2", "position: " + position);
		// The position must be within the list; posts.get throws for an index outside it.
		SliderPostDto post = posts.get(position);
		View row = inflater.inflate(R.layout.recent_news_slide_item, null);
		// The page is attached to the container here; destroyItem later removes this same view,
		// because the returned object is the view.
		container.addView(row, 0);
		PostHolder holder =  new PostHolder(row);
			
		holder.populateFromPost(post);

		return row;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return posts.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the inflated view itself, so equality between the view and the key
		// identifies the page.
		return view.equals(object);
	}

	@Override
	public int getIconResId(int index) {
		// Returns 0 for every index, so the indicator gets no icon resource for any page.
		return 0;
	}

	private class PostHolder {
		private ImageView img;
		private TextView text;
		private TextView date;
		private TextView comments;
		private View view;

		public PostHolder(View view) {
            this.view = view;
            this.text = (TextView) view.findViewById(R.id.recent_slide_text);
            this.date = (TextView) view.findViewById(R.id.recent_slide_date);
            this.comments = (TextView) view.findViewById(R.id.recent_slide_comments);
            this.img = (ImageView) view.findViewById(R.id.recent_slide_image);
        }

		public void populateFromPost(final SliderPostDto post) {
			text.setText(post.getName());
			int comments_count = post.getCommentCount();
			comments.setText(String.valueOf(comments_count));
			String dateString = Tools.getDateFromString(post.getDate());
			SLog.d("HITECH", "RecentNewsItemFragment Slider date " + dateString);
			// An empty date string leaves the date view as inflated; otherwise the first character
			// is upper-cased, so "march 3" becomes "March 3".
			if(!dateString.isEmpty()){
				date.setText(dateString.substring(0, 1).toUpperCase() + dateString.substring(1));
			}
			// LightingColorFilter multiplies the image's color channels by the parsed color and
			// adds the value 1 as its add color, tinting the thumbnail.
			ColorFilter filter = new LightingColorFilter(Color.parseColor("#5a9988"), 1);
			img.setColorFilter(filter);
			SLog.d("HITECH", "RecentNewsItemFragment Slider images " + post.getThumbnail());

			HitechApp.getInstance().loadImage(img, post.getThumbnail());
			
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The click passes only the post id under the "POSTDTO" extra, so
					// ShowNewsActivity receives an id rather than the DTO.
					if(post != null){
						Intent intent = new Intent(context, ShowNewsActivity.class);
						intent.putExtra("POSTDTO", post.getId());
						context.startActivity(intent);
					}
				}
			});
		}
	}

}
