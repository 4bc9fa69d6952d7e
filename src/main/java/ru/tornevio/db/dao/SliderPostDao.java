/*
 * ORMLite DAO for SliderPostDto rows with Integer ids; it only adds a public getter that returns
 * the connection source BaseDaoImpl stores.
 */
package ru.tornevio.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.tornevio.dto.SliderPostDto;

public class SliderPostDao extends BaseDaoImpl<SliderPostDto, Integer> {

    public SliderPostDao(ConnectionSource connectionSource, Class<SliderPostDto> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public ConnectionSource getConnectionSource() {
        return connectionSource;
    }
}
