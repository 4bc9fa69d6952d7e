/*
 * ORMLite DAO for AuthorDto rows with Integer ids, adding nothing to BaseDaoImpl; DatabaseHelper
 * creates it once and reuses it.
 */
package ru.tornevio.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.tornevio.dto.AuthorDto;

public class AuthorDao extends BaseDaoImpl<AuthorDto, Integer> {

    public AuthorDao(ConnectionSource connectionSource, Class<AuthorDto> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
