/*
 * Pages news posts held in a database cursor into a ViewPager, building a fresh NewsItemFragment
 * for each position. The host must call setNewsCursor, setTotalCount and the callback setters
 * before the pager asks for pages, because getCount and getItem read the cursor and callbacks
 * directly. When more posts exist than the cursor holds, one extra page is appended and its empty
 * fragment goes to the edge callback, so the host can load more. Each real page reads its cursor
 * row into a PostDto and attaches the author found by id through the ORMLite author DAO.
 */
package ru.tornevio.activity.news.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import ru.tornevio.activity.news.NewsItemFragment;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.AuthorDao;
import ru.tornevio.dto.AuthorDto;
import ru.tornevio.dto.PostDto;
import ru.tornevio.util.SLog;

public class NewsPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<PostDto> mArrayList = new ArrayList<>();

    private NewsItemFragment.NewsItemFragmentCallback newsItemFragmentCallback;
    private AdapterEdgeCallBack adapterEdgeCallBack;
    /**
     * Number of posts known to exist overall; getCount compares it with the cursor's row count to
     * decide whether a trailing placeholder page is needed.
     */
    private int totalCount;
    /**
     * Read by getCount, getItem and readNewsData, which all share its current row position.
     */
    private Cursor newsCursor;

    Context ctx;

    public NewsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public Fragment getItem(int i) {

        SLog.d("HITECH", "NewsPagerAdapter getItem: " + i);
        NewsItemFragment fragment = new NewsItemFragment();
        fragment.setCallback(newsItemFragmentCallback);

        // A position equal to the row count is the placeholder page added by getCount. Its
        // fragment gets no post and is passed to onEdgeReached instead; e.g. 20 rows and
        // totalCount 50 give 21 pages, and page 20 is the edge.
        if (i == newsCursor.getCount()) {
            if (adapterEdgeCallBack != null) {
                SLog.d("HITECH", "News: adapterEdgeCallBack");
                adapterEdgeCallBack.onEdgeReached(fragment);
            }

        } else {
            SLog.d("HITECH", "News: setNewsItem");
            fragment.setNewsItem(getItemFromCursor(i));
        }

        return fragment;
    }

    /**
     * Moves the shared cursor and reads that row; an out-of-range position makes moveToPosition
     * fail, so null is returned instead of a post.
     */
    public PostDto getItemFromCursor(int i) {
        SLog.d("HITECH", "move Cursor to " + i + " position");
        if (newsCursor.moveToPosition(i)) {
            return readNewsData();
        } else {
            return null;
        }
    }

    /**
     * Используется FragmentStatePagerAdapter для того, чтобы фрагменты пересоздавались заново при обновлении данных
     */
    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager drop and rebuild all pages after
        // notifyDataSetChanged, so they pick up the new cursor.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // Example: totalCount 50 with 20 rows gives 21 pages (20 posts plus the edge page);
        // totalCount 20 with 20 rows gives 20; totalCount below the row count caps the pages at
        // totalCount.
        return totalCount > newsCursor.getCount() ? newsCursor.getCount() + 1 : totalCount;
    }

    public void setNewsCursor(Cursor cursor) {
        newsCursor = cursor;
    }

    /**
     * Assumes the cursor already sits on the wanted row. Boolean flags are stored as integers, and
     * any value above zero counts as true.
     */
    private PostDto readNewsData() {
        PostDto newsItem = new PostDto();

        newsItem.setId(newsCursor.getInt(newsCursor.getColumnIndex("id")));
        newsItem.setSlug(newsCursor.getString(newsCursor.getColumnIndex("slug")));
        newsItem.setUrl(newsCursor.getString(newsCursor.getColumnIndex("url")));
        newsItem.setTitle(newsCursor.getString(newsCursor.getColumnIndex("title")));
        newsItem.setDate(newsCursor.getString(newsCursor.getColumnIndex("date")));
        newsItem.setCommentCount(newsCursor.getInt(newsCursor.getColumnIndex("comment_count")));
        newsItem.setThumbnail(newsCursor.getString(newsCursor.getColumnIndex("thumbnail")));
        newsItem.setContent(newsCursor.getString(newsCursor.getColumnIndex("content")));
        newsItem.setIsFavorite(newsCursor.getInt(newsCursor.getColumnIndex("is_favorite")) > 0);
        newsItem.setIsReading(newsCursor.getInt(newsCursor.getColumnIndex("is_reading")) > 0);
        newsItem.setIsReadingComment(newsCursor.getInt(newsCursor.getColumnIndex("is_reading_comment")) > 0);
        newsItem.setAuthId(newsCursor.getInt(newsCursor.getColumnIndex("auth_id")));
        newsItem.setTags(newsCursor.getString(newsCursor.getColumnIndex("tags")));

        // Looks up the author whose id equals the post's auth_id. Only the first match is
        // attached; no match, or any exception during the lookup, leaves the post without an
        // author.
        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
        try {
            AuthorDao authorDao = databaseHelper.getAuthorDao();
            QueryBuilder<AuthorDto, Integer> queryBuilder = authorDao.queryBuilder();
            SLog.d("HITECH", "readNewsData News authorid: " + newsItem.getAuthId());
            queryBuilder.where().eq("id", newsItem.getAuthId());
            PreparedQuery<AuthorDto> preparedQuery = queryBuilder.prepare();
            List<AuthorDto> authors = authorDao.query(preparedQuery);

            if (authors.size() > 0) {
                newsItem.setAuthor(authors.get(0));
            }

        } catch (Exception e) {
        }

        return newsItem;
    }

    public void setNewsItemFragmentCallback(NewsItemFragment.NewsItemFragmentCallback newsItemFragmentCallback) {
        this.newsItemFragmentCallback = newsItemFragmentCallback;
    }

    /**
     * edge reached callback
     */
    public void setAdapterEdgeCallBack(AdapterEdgeCallBack adapterEdgeCallBack) {
        this.adapterEdgeCallBack = adapterEdgeCallBack;
    }

    public void setProgressInvisible(NewsItemFragment newsItemFragment) {
        newsItemFragment.makeProgressInvisible();
    }

    /**
     * The error state only hides the fragment's progress indicator, the same as
     * setProgressInvisible.
     */
    public void setErrorState(NewsItemFragment newsItemFragment) {
        setProgressInvisible(newsItemFragment);
    }

    /**
     * Implemented by the host to fill the placeholder fragment that getItem creates at the end of
     * the loaded rows.
     */
    public interface AdapterEdgeCallBack {
        void onEdgeReached(NewsItemFragment fragment);
    }
}
