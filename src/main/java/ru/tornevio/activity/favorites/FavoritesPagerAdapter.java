/*
 * Turns a list of mixed saved items into pager pages, one fragment per item. A PostDto becomes a
 * NewsItemFragment, and any other item is cast to YouTubeVideoData and shown in a
 * VideoItemFragment. Each new fragment receives whichever callback is stored when getItem runs, so
 * set the callbacks before the pager first asks for pages. The list is replaced through
 * setmArrayList, and every page is rebuilt after each data change.
 */
package ru.tornevio.activity.favorites;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import ru.tornevio.activity.news.NewsItemFragment;
import ru.tornevio.activity.videos.VideoItemFragment;
import ru.tornevio.data.YouTubeVideoData;
import ru.tornevio.dto.IData;
import ru.tornevio.dto.PostDto;

public class FavoritesPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Starts empty, so the pager shows zero pages until a list is set.
     */
    private ArrayList<IData> mArrayList = new ArrayList<IData>();
    private NewsItemFragment.NewsItemFragmentCallback newsItemFragmentCallback;
    private VideoItemFragment.VideoItemFragmentCallback videoItemFragmentCallback;

    public FavoritesPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        IData data = mArrayList.get(position);
        Fragment fragment;
        // Any item that is not a PostDto must be a YouTubeVideoData, or the cast in the else
        // branch throws ClassCastException.
        if (data instanceof PostDto) {
            fragment = new NewsItemFragment();
            ((NewsItemFragment) fragment).setCallback(newsItemFragmentCallback);
            ((NewsItemFragment) fragment).setNewsItem((PostDto) data);
        } else {
            fragment = new VideoItemFragment();
            ((VideoItemFragment) fragment).setCallback(videoItemFragmentCallback);
            ((VideoItemFragment) fragment).setYouTubeVideoData((YouTubeVideoData) data);
        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every page makes the pager destroy and recreate all pages on
        // each notifyDataSetChanged, so a replaced list never leaves stale fragments.
        return FragmentStatePagerAdapter.POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    public void setmArrayList(ArrayList<IData> mArrayList) {
        // Keeps the caller's list by reference. The pager only sees the new contents after
        // notifyDataSetChanged is called.
        this.mArrayList = mArrayList;
    }

    public void setNewsItemFragmentCallback(NewsItemFragment.NewsItemFragmentCallback newsItemFragmentCallback) {
        this.newsItemFragmentCallback = newsItemFragmentCallback;
    }

    public NewsItemFragment.NewsItemFragmentCallback getNewsItemFragmentCallback() {
        return newsItemFragmentCallback;
    }

    public void setVideoItemFragmentCallback(VideoItemFragment.VideoItemFragmentCallback videoItemFragmentCallback) {
        this.videoItemFragmentCallback = videoItemFragmentCallback;
    }

    public VideoItemFragment.VideoItemFragmentCallback getVideoItemFragmentCallback() {
        return videoItemFragmentCallback;
    }
}
