package ru.tornevio.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * ORMLite table of tags; the id is the server's.
 */
@DatabaseTable(tableName = "tag")
public class TagDto implements Serializable
{
	/*Поля таблицы*/
	public static final String ID_FIELD = "id";
	public static final String NAME_FIELD = "name";

	/**
	 * Primary key that is not generated, so setId must be called with the server id before the row
	 * is written.
	 */
	@DatabaseField(columnName = ID_FIELD, id = true, useGetSet = true)
	private Integer id;

	@DatabaseField(columnName = NAME_FIELD, useGetSet = true)
	private String name;

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
