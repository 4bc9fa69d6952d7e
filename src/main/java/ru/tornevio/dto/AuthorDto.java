/*
 * Maps post authors to the ORMLite table author, one row per server id. Column names are public
 * constants so DAO queries can refer to them instead of literal strings, and every column is read
 * and written through its accessor pair.
 */
package ru.tornevio.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * ORMLite table of post authors; the id is the server's. Columns marked useGetSet are read and
 * written through the getters and setters, so those method names must match the field names.
 */
@DatabaseTable(tableName = "author")
public class AuthorDto implements Serializable
{
	/*Поля таблицы*/
	public static final String ID_FIELD = "id";
	public static final String SLUG_FIELD = "slug";
	public static final String NAME_FIELD = "name";
	public static final String FIRST_NAME_FIELD = "first_name";
	public static final String LAST_NAME_FIELD = "last_name";
	public static final String NICKNAME_FIELD = "nickname";
	public static final String URL_FIELD = "url";
	public static final String DESCRIPTION_FIELD = "description";

	/**
	 * id = true makes this the primary key and it is not generated, so the server id must be set
	 * before the row is written.
	 */
	@DatabaseField(columnName = ID_FIELD, id = true, useGetSet = true)
	private Integer id;

	@DatabaseField(columnName = SLUG_FIELD, useGetSet = true)
	private String slug;

	@DatabaseField(columnName = NAME_FIELD, useGetSet = true)
	private String name;

	/**
	 * Field first_Name maps to column first_name through columnName; with useGetSet ORMLite looks
	 * for getFirst_Name and setFirst_Name, so renaming the field without its accessors breaks the
	 * mapping.
	 */
	@DatabaseField(columnName = FIRST_NAME_FIELD, useGetSet = true)
	private String first_Name;

	/**
	 * Same rule as first_Name: the accessors getLast_Name and setLast_Name must keep matching this
	 * field name.
	 */
	@DatabaseField(columnName = LAST_NAME_FIELD, useGetSet = true)
	private String last_Name;

	@DatabaseField(columnName = NICKNAME_FIELD, useGetSet = true)
	private String nickname;

	@DatabaseField(columnName = URL_FIELD, useGetSet = true)
	private String url;

	@DatabaseField(columnName = DESCRIPTION_FIELD, useGetSet = true)
	private String description;

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public String getSlug()
	{
		return slug;
	}

	public void setSlug(String slug)
	{
		this.slug = slug;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getFirst_Name()
	{
		return first_Name;
	}

	public void setFirst_Name(String first_Name)
	{
		this.first_Name = first_Name;
	}

	public String getLast_Name()
	{
		return last_Name;
	}

	public void setLast_Name(String last_Name)
	{
		this.last_Name = last_Name;
	}

	public String getNickname()
	{
		return nickname;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
