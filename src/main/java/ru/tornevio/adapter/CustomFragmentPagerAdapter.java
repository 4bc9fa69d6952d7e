package ru.tornevio.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

import ru.tornevio.R;
import ru.tornevio.dto.SliderPostDto;
import ru.tornevio.fragment.RecentNewsItemFragment;
import ru.tornevio.util.SLog;

/**
 * One RecentNewsItemFragment page per slider post. The page count is the size of the post list.
 */
public class CustomFragmentPagerAdapter extends FragmentPagerAdapter  implements IconPagerAdapter{

	protected static final String[] CONTENT = new String[] { "This", "Is", "A", "Test", };
	protected static final int[] ICONS = new int[] {
		R.drawable.slider_circle
	};

	private int mCount = CONTENT.length;
    private  ArrayList<SliderPostDto> postsArray;
	public CustomFragmentPagerAdapter(FragmentManager fm, ArrayList<SliderPostDto> posts) {
		super(fm);

        postsArray = posts;
        for (int i=0;i<posts.size();i++) {
            SLog.d("CustomFragmentPagerAdapter",i+" "+posts.get(i).getName()+" "+posts.get(i).getCommentCount());
        }
	}

	/**
	 * FragmentPagerAdapter calls this only when it holds no fragment for the position. A null post
	 * is logged and still passed to newInstance.
	 */
	@Override
	public Fragment getItem(int position) {
        SliderPostDto post = postsArray.get(position);
        SLog.d("CustomFragmentPagerAdapter","getItem "+position);
        if (post==null)
            SLog.d("CustomFragmentPagerAdapter","post is null");

		return RecentNewsItemFragment.newInstance(post);
	}

	@Override
	public int getCount() {
		return postsArray.size();
	}

	/**
	 * Pages are kept by item id, so each post gets its own page and a new post a new one. A null
	 * post keeps its position as id.
	 */
	@Override
	public long getItemId(int position) {
		SliderPostDto post = postsArray.get(position);
		return post == null ? position : post.getId();
	}

	/**
	 * Every page is looked up again on notifyDataSetChanged, so a new list replaces the old pages.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

    /**
     * The pager is not notified here. It sees the new list only after notifyDataSetChanged is
     * called.
     */
    public void setPostsArray(ArrayList<SliderPostDto> posts) {
        SLog.d("CustomFragmentPagerAdapter","setPostsArray");
        postsArray = posts;
        for (int i=0;i<posts.size();i++) {
            SLog.d("CustomFragmentPagerAdapter",i+" "+posts.get(i).getName());
        }

    }

	/**
	 * Every page uses the same indicator icon, whatever the index.
	 */
	@Override
	public int getIconResId(int index) {
		return ICONS[0];
	}

	/**
	 * Values outside 1..10 are ignored.
	 */
	public void setCount(int count) {
		if (count > 0 && count <= 10) {
			mCount = count;
			notifyDataSetChanged();
		}
	}

}
