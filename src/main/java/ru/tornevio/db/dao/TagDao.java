/*
 * ORMLite DAO for TagDto rows with Integer ids, adding nothing to BaseDaoImpl; DatabaseHelper
 * creates it once and reuses it.
 */
package ru.tornevio.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.tornevio.dto.TagDto;

public class TagDao extends BaseDaoImpl<TagDto, Integer> {

    public TagDao(ConnectionSource connectionSource, Class<TagDto> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
