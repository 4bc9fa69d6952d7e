/*
 * ORMLite DAO for YouTubeVideoData rows with Integer ids; onUpgrade uses it to add the
 * jsonViewsCount column for old versions 3 and 5.
 */
package ru.tornevio.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.tornevio.data.YouTubeVideoData;

public class YouTubeVideoDao extends BaseDaoImpl<YouTubeVideoData, Integer> {

    public YouTubeVideoDao(ConnectionSource connectionSource, Class<YouTubeVideoData> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
