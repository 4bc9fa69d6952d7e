/*
 * Feeds a ViewPager with one VideoItemFragment per row of a video cursor, plus one trailing extra
 * page. Each fragment is built fresh in getItem and given the shared fragment callback. Rows
 * become YouTubeVideoData through readVideoData, while the extra page is handed to the edge
 * callback so more videos can be loaded into it. setVideosCursor must be called before the pager
 * asks for its count.
 */
package ru.tornevio.activity.videos.adapter;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import ru.tornevio.activity.videos.VideoItemFragment;
import ru.tornevio.data.YouTubeVideoData;
import ru.tornevio.util.SLog;

public class VideosPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor videosCursor;
    private ArrayList<YouTubeVideoData> mArrayList = new ArrayList<YouTubeVideoData>();
    private AdapterEdgeCallBack adapterEdgeCallBack;
    private VideoItemFragment.VideoItemFragmentCallback videoItemFragmentCallback;

    public VideosPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        SLog.d("HITECH", "VideosPagerAdapter getItem" + i + " all count: " + videosCursor.getCount());
        VideoItemFragment fragment = new VideoItemFragment();
        fragment.setCallback(videoItemFragmentCallback);
        // A position equal to the row count is the trailing page: with 10 rows, getItem(10) passes
        // index 11 to onEdgeReached, and that fragment gets no data.
        if (i == videosCursor.getCount()) {
            if (adapterEdgeCallBack != null) {
                adapterEdgeCallBack.onEdgeReached(fragment, i+1);
            }
        } else {
            videosCursor.moveToPosition(i);
            fragment.setYouTubeVideoData(readVideoData());
        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager drop and recreate every page on
        // notifyDataSetChanged, so a swapped cursor shows up in pages that were already built.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return videosCursor.getCount()+1;
    }

    public void setVideosCursor(Cursor newsCursor) {
        this.videosCursor = newsCursor;
    }

    /**
     * Reads the row the cursor currently points at, so getItem must move the cursor first; the
     * flag columns count as true when greater than zero, and the blob column is decoded into media
     * group data.
     */
    private YouTubeVideoData readVideoData() {
        YouTubeVideoData videoItem = new YouTubeVideoData();
        videoItem.setId(videosCursor.getInt(videosCursor.getColumnIndex("id")));
        videoItem.setPublished(videosCursor.getString(videosCursor.getColumnIndex("published")));
        videoItem.setTitle(videosCursor.getString(videosCursor.getColumnIndex("title")));
        videoItem.setSrc(videosCursor.getString(videosCursor.getColumnIndex("src")));
        videoItem.setIdStr(videosCursor.getString(videosCursor.getColumnIndex("idStr")));
        videoItem.setJsonCommentsLink(videosCursor.getString(videosCursor.getColumnIndex("jsonCommentsLink")));
        videoItem.setJsonViewsCount(videosCursor.getString(videosCursor.getColumnIndex("jsonViewsCount")));
        videoItem.setJsonCommentsSize(videosCursor.getInt(videosCursor.getColumnIndex("jsonCommentsSize")));
        videoItem.setFavorite(videosCursor.getInt(videosCursor.getColumnIndex("is_favorite")) > 0);
        videoItem.setWatched(videosCursor.getInt(videosCursor.getColumnIndex("isWatched")) > 0);
        byte[] mediaGroupObj = videosCursor.getBlob(videosCursor.getColumnIndex("mediaGroupObj"));
        videoItem.deserializeYouTubeMediaGroupData(mediaGroupObj);
        return videoItem;
    }

    public void setAdapterEdgeCallBack(AdapterEdgeCallBack adapterEdgeCallBack) {
        this.adapterEdgeCallBack = adapterEdgeCallBack;
    }

    public void setVideoItemFragmentCallback(VideoItemFragment.VideoItemFragmentCallback videoItemFragmentCallback) {
        this.videoItemFragmentCallback = videoItemFragmentCallback;
    }

    public interface AdapterEdgeCallBack {
        void onEdgeReached(VideoItemFragment fragment, int index);
    }

}
