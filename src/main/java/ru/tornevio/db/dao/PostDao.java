/*
 * ORMLite DAO for PostDto rows with Integer ids; onUpgrade also uses it to run raw ALTER TABLE
 * statements on the post table.
 */
package ru.tornevio.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.tornevio.dto.PostDto;

public class PostDao extends BaseDaoImpl<PostDto, Integer> {

    public PostDao(ConnectionSource connectionSource, Class<PostDto> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
