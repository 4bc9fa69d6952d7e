/*
 * Serves a fixed list of fragments to a tabbed ViewPager. Titles and icons are looked up by
 * position in two three-entry lists built in the constructor, while the page count comes from the
 * fragment list alone.
 */
package ru.tornevio.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

import ru.tornevio.R;

public class MainFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter{

	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private ArrayList<String> titles;
	private ArrayList<Integer> icons;
	 
	public MainFragmentAdapter(FragmentManager fm, Context context, ArrayList<Fragment> fragmentsList) {
		super(fm);
		fragments = fragmentsList;

		// Titles and icons exist only for positions 0 to 2, so fragmentsList is expected to hold
		// at most three fragments, in the order news, favorites, video.
		titles = new ArrayList<String>();
		// 3 tabs
		titles.add(context.getString(R.string.all_news_tab_name));
		titles.add(context.getString(R.string.favorite_tab_name));
		titles.add(context.getString(R.string.video_tab_name));
		
		icons = new ArrayList<Integer>();
		// 3 tabs
		icons.add(R.drawable.news_screen_news_icon);
		icons.add(R.drawable.news_screen_star_icon_state);
		icons.add(R.drawable.you_tube);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Out-of-range positions yield an empty title instead of throwing.
		return  position>= 0 && position < getCount() ? titles.get(position) : "";
	}

	@Override
	public int getIconResId(int index) {
		// Unlike getPageTitle, there is no range check here; an index outside 0 to 2 throws
		// IndexOutOfBoundsException.
		return icons.get(index);
	}

}
