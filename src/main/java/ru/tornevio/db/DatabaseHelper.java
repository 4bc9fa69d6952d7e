package ru.tornevio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.tornevio.data.YouTubeMediaGroupData;
import ru.tornevio.data.YouTubeVideoData;
import ru.tornevio.db.dao.AuthorDao;
import ru.tornevio.db.dao.PostDao;
import ru.tornevio.db.dao.SliderPostDao;
import ru.tornevio.db.dao.TagDao;
import ru.tornevio.db.dao.YouTubeVideoDao;
import ru.tornevio.dto.AuthorDto;
import ru.tornevio.dto.PostDto;
import ru.tornevio.dto.SliderPostDto;
import ru.tornevio.dto.TagDto;
import ru.tornevio.util.SLog;

/**
 * Opens the tornevio.db file through ORMLite and hands out one DAO per entity. Each DAO is created
 * on first request and reused for the helper's lifetime.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file for your application
    private static final String DATABASE_NAME = "tornevio.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 9;

    private AuthorDao authorDao = null;
    private PostDao postDao;
    private TagDao tagDao = null;
    private YouTubeVideoDao youTubeVideoDao = null;
    private SliderPostDao sliderDao = null;

    public DatabaseHelper(Context context) {
        // A null cursor factory means SQLite's default. Raising DATABASE_VERSION is what makes
        // Android call onUpgrade on existing installs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet and creates every table at the current
     * schema. A SQLException is logged and not rethrown, so tables after a failing one are not
     * created.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        SLog.i("HITECH", "create db tables");
        try {
            TableUtils.createTable(connectionSource, AuthorDto.class);
            TableUtils.createTable(connectionSource, PostDto.class);
            TableUtils.createTable(connectionSource, TagDto.class);
            TableUtils.createTable(connectionSource, SliderPostDto.class);
            TableUtils.createTable(connectionSource, YouTubeMediaGroupData.class);
            TableUtils.createTable(connectionSource, YouTubeVideoData.class);

        } catch (SQLException e) {
            SLog.e("HITECH", "Unable to create datbases", e);
        }
    }

    /**
     * Steps are keyed on the installed version. The version 8 step rebuilds the tag table and drops
     * its rows. A failing step is rethrown, so Android rolls the upgrade back and records no new
     * version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
        SLog.i("HITECH", "upgrade db tables from " + oldVer + " version to " + newVer);

        try {
            if (oldVer == 8) {
                TableUtils.dropTable(connectionSource, TagDto.class, true);
                TableUtils.createTable(connectionSource, TagDto.class);
            }

            // Every version below 8 lacks the slider table, so this runs for all of them before
            // the per-version column changes below.
            if (oldVer < 8) {
                TableUtils.createTable(connectionSource, SliderPostDto.class);
            }

            // Versions 3 to 6 lack the tag table and the tags and thumbnail_large columns. Then at
            // most one of the branches after this one runs, chosen by the exact old version.
            if (oldVer >= 3 && oldVer <= 6) {
                SLog.i("HITECH", "UPDATE FROM OLD APP");

                TableUtils.createTable(connectionSource, TagDto.class);

                PostDao dao = getPostDao();

                dao.executeRaw("ALTER TABLE `post` ADD COLUMN tags STRING;");
                SLog.i("HITECH", "ALTER TABLE `post` ADD COLUMN tags STRING;");

                dao.executeRaw("ALTER TABLE `post` ADD COLUMN thumbnail_large STRING;");
                SLog.i("HITECH", "ALTER TABLE `post` ADD COLUMN thumbnail_large STRING;");

                TableUtils.createTableIfNotExists(connectionSource, TagDto.class);

            }
            if (oldVer == 5) {
                YouTubeVideoDao youTubeDao = getYouTubeVideoDao();
                PostDao dao = getPostDao();

                youTubeDao.executeRaw("ALTER TABLE `youtubevideodata` ADD COLUMN jsonViewsCount TEXT;");
                dao.executeRaw("ALTER TABLE `post` ADD COLUMN auth_id INTEGER;");

            } else if (oldVer == 4) {

                PostDao dao = getPostDao();

                dao.executeRaw("ALTER TABLE `post` ADD COLUMN auth_id INTEGER;");

            } else if (oldVer == 3) {
                YouTubeVideoDao youTubeDao = getYouTubeVideoDao();
                PostDao dao = getPostDao();

                youTubeDao.executeRaw("ALTER TABLE `youtubevideodata` ADD COLUMN jsonViewsCount TEXT;");
                dao.executeRaw("ALTER TABLE `post` ADD COLUMN auth_id INTEGER;");

            } else if (oldVer == 2) {
                // dropTable with ignoreErrors set to true does not throw when a table is absent.
                TableUtils.dropTable(connectionSource, PostDto.class, true);
                TableUtils.dropTable(connectionSource, AuthorDto.class, true);

                TableUtils.dropTable(connectionSource, YouTubeMediaGroupData.class, true);
                TableUtils.dropTable(connectionSource, YouTubeVideoData.class, true);

                // Recreated at the current schema, so they already have every later column.
                TableUtils.createTable(connectionSource, PostDto.class);
                TableUtils.createTable(connectionSource, AuthorDto.class);
                TableUtils.createTable(connectionSource, YouTubeMediaGroupData.class);
                TableUtils.createTable(connectionSource, YouTubeVideoData.class);
                TableUtils.createTable(connectionSource, TagDto.class);
            }
        } catch (SQLException e) {
            // Rethrown, so the upgrade is rolled back and runs again at the next open.
            SLog.e(DatabaseHelper.class.getName(), "Unable to upgrade database from version " + oldVer + " to new " + newVer, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Created on first use and cached. Later calls return the same instance.
     */
    public AuthorDao getAuthorDao() throws SQLException {
        if (authorDao == null) {
            authorDao = new AuthorDao(getConnectionSource(), AuthorDto.class);
        }
        return authorDao;
    }

    public PostDao getPostDao() throws SQLException {
        if (postDao == null) {
            postDao = new PostDao(getConnectionSource(), PostDto.class);
        }
        return postDao;
    }

    public TagDao getTagDao() throws SQLException {
        if (tagDao == null) {
            tagDao = new TagDao(getConnectionSource(), TagDto.class);
        }
        return tagDao;
    }

    public SliderPostDao getSliderPostDao() throws SQLException {
        if (sliderDao == null) {
            sliderDao = new SliderPostDao(getConnectionSource(), SliderPostDto.class);
        }
        return sliderDao;
    }

    public YouTubeVideoDao getYouTubeVideoDao() throws SQLException {
        if (youTubeVideoDao == null) {
            youTubeVideoDao = new YouTubeVideoDao(getConnectionSource(), YouTubeVideoData.class);
        }
        return youTubeVideoDao;
    }
}
