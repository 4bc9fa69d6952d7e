/*
 * Maps the posts shown in the slider to the ORMLite table sliderpost, one row per post id, with
 * every column reached through its getter and setter.
 */
package ru.tornevio.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * ORMLite table of the slider posts. The id is the post's id, name is the post title and date has
 * the post's "yyyy-MM-dd HH:mm:ss" format.
 */
@DatabaseTable(tableName = "sliderpost")
public class SliderPostDto implements Serializable
{
	/*Поля таблицы*/
	public static final String ID_FIELD = "id";
	public static final String NAME_FIELD = "name";
	public static final String DATE_FIELD = "date";
	public static final String THUMBNAIL_FIELD = "thumbnail";
	public static final String COMMENT_COUNT_FIELD = "comment_count";

	/**
	 * Primary key that is not generated: the post id must be set before the row is saved.
	 */
	@DatabaseField(columnName = ID_FIELD, id = true, useGetSet = true)
	private Integer id;

	@DatabaseField(columnName = NAME_FIELD, useGetSet = true)
	private String name;

	/**
	 * Kept as text. In the yyyy-MM-dd HH:mm:ss form every part is zero-padded and ordered from
	 * year to second, so comparing the strings orders posts by time.
	 */
	@DatabaseField(columnName = DATE_FIELD, useGetSet = true)
	private String date;

	@DatabaseField(columnName = THUMBNAIL_FIELD, useGetSet = true)
	private String thumbnail;

	/**
	 * A boxed Integer, so a row without a count reads back as null and code that unboxes it must
	 * allow for that. Field commentCount maps to column comment_count, while the accessor names
	 * follow the field name.
	 */
	@DatabaseField(columnName = COMMENT_COUNT_FIELD, useGetSet = true)
	private Integer commentCount;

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

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public String getThumbnail()
	{
		return thumbnail;
	}

	public void setThumbnail(String thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	public Integer getCommentCount()
	{
		return commentCount;
	}

	public void setCommentCount(Integer commentCount)
	{
		this.commentCount = commentCount;
	}
}
