/*
 * Maps one row of the post table through ORMLite, holding a post's text fields, comment count,
 * author link, and local favorite and reading flags. Column names are public constants so that
 * queries can refer to them. Ordering comes from IData by date, newest first, while equality and
 * hashing go by id alone. Setting an author also copies that author's id into authId, which keeps
 * the two aligned.
 */
package ru.tornevio.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

import ru.tornevio.util.SLog;

@DatabaseTable(tableName = "post")
public class PostDto extends IData implements Serializable
{
	/*Поля таблицы*/
	private static final String FORMAT_DATE = "yyyy-MM-dd HH:mm:ss";

	public static final String ID_FIELD = "id";
	public static final String SLUG_FIELD = "slug";
	public static final String URL_FIELD = "url";
	public static final String TITLE_FIELD = "title";
	public static final String DATE_FIELD = "date";
	public static final String AUTHOR_FIELD = "author";
	public static final String AUTH_ID_FIELD = "auth_id";
	public static final String COMMENT_COUNT_FIELD = "comment_count";
	public static final String THUMBNAIL_FIELD = "thumbnail";
	public static final String THUMBNAIL_LARGE_FIELD = "thumbnail_large";
	public static final String CONTENT_FIELD = "content";

	public static final String IS_FAVORITE_FIELD = "is_favorite";
	public static final String IS_READING_FIELD = "is_reading";
	public static final String IS_READING_COMMENT_FIELD = "is_reading_comment";

	/**
	 * Tags are kept as a single text column rather than as a separate table.
	 */
	public static final String TAGS = "tags";

	/*Список связанных постов*/
	public ArrayList<PostDto> relatedPosts = new ArrayList<PostDto>();

	/*Поля таблицы*/

	@DatabaseField(columnName = ID_FIELD, id = true, useGetSet = true)
	private Integer id;

	@DatabaseField(columnName = SLUG_FIELD, useGetSet = true)
	private String slug;

	@DatabaseField(columnName = URL_FIELD, useGetSet = true)
	private String url;

	@DatabaseField(columnName = TITLE_FIELD, useGetSet = true)
	private String title;

	@DatabaseField(columnName = DATE_FIELD, useGetSet = true)
	private String date;

	/**
	 * Only the author's id is stored in this column, and foreignAutoRefresh makes ORMLite load the
	 * full author whenever a post is read. This field has no useGetSet, so it is filled directly
	 * and setAuthor, along with its authId copy, does not run on load.
	 */
	@DatabaseField(columnName = AUTHOR_FIELD, foreign = true, foreignAutoRefresh = true)
	private AuthorDto author;

	@DatabaseField(columnName = AUTH_ID_FIELD, useGetSet = true)
	private Integer authId;

	@DatabaseField(columnName = COMMENT_COUNT_FIELD, useGetSet = true)
	private Integer commentCount;

	@DatabaseField(columnName = THUMBNAIL_FIELD, useGetSet = true)
	private String thumbnail;

	@DatabaseField(columnName = THUMBNAIL_LARGE_FIELD, useGetSet = true)
	private String thumbnail_large;

	@DatabaseField(columnName = CONTENT_FIELD, useGetSet = true)
	private String content;

	/**
	 * The three flags default to false, so a newly built post counts as not favorite and not
	 * marked as reading.
	 */
	@DatabaseField(columnName = IS_FAVORITE_FIELD, useGetSet = true)
	private Boolean isFavorite = false;

	@DatabaseField(columnName = IS_READING_FIELD, useGetSet = true)
	private Boolean isReading = false;

	@DatabaseField(columnName = IS_READING_COMMENT_FIELD, useGetSet = true)
	private Boolean isReadingComment = false;

	@DatabaseField(columnName = TAGS, useGetSet = true)
	private String tags;

	/*Поля таблицы*/

	@Override
	public boolean equals(Object o)
	{
		// Two posts are equal only when both have the same non-null id. A post with a null id
		// equals nothing, not even another post without an id or itself.
		boolean result = false;
		if(o!=null && o instanceof PostDto)
		{
			PostDto otherObject = (PostDto)o;
			if(getId() == null && otherObject.getId() == null)
			{
				return result;
			}
			if(getId() != null)
			{
				return getId().equals(otherObject.getId());
			}
		}

		return result;
	}

	@Override
	public int hashCode()
	{
		// Equal posts share their id, so they share this hash.
		return getId() != null ? getId().hashCode() : 0;
	}

	@Override
	public Integer getId()
	{
		return id;
	}

	@Override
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

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	@Override
	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public AuthorDto getAuthor()
	{
		return author;
	}

	public void setAuthor(AuthorDto author)
	{
		SLog.d("HITECH", "setting author " + (author != null ? author.getId() : null));
		this.author = author;
		// A null author clears the link but leaves the previous authId in place.
		if(author != null)
		{
			setAuthId(author.getId());
		}
	}

	public Integer getCommentCount()
	{
		return commentCount;
	}

	public void setCommentCount(Integer commentCount)
	{
		this.commentCount = commentCount;
	}

	public String getThumbnail()
	{
		return thumbnail;
	}

	public void setThumbnail(String thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	/**
	 * The underscore in these accessor names matches the thumbnail_large field name, which
	 * useGetSet relies on to find the getter and setter.
	 */
	public String getThumbnail_large()
	{
		return thumbnail_large;
	}

	public void setThumbnail_large(String thumbnail)
	{
		this.thumbnail_large = thumbnail;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	/**
	 * LongClickDialog unboxes this value, so it has to stay non-null.
	 */
	public Boolean getIsFavorite()
	{
		return isFavorite;
	}

	public void setIsFavorite(Boolean isFavorite)
	{
		this.isFavorite = isFavorite;
	}

	public Boolean getIsReading()
	{
		return isReading;
	}

	public void setIsReading(Boolean isReading)
	{
		this.isReading = isReading;
	}

	public Boolean getIsReadingComment()
	{
		return isReadingComment;
	}

	public void setIsReadingComment(Boolean isReadingComment)
	{
		this.isReadingComment = isReadingComment;
	}

	public Integer getAuthId()
	{
		return authId;
	}

	public void setAuthId(Integer authId)
	{
		this.authId = authId;
	}

	public String getTags()
	{
		return tags;
	}

	public void setTags(String tags)
	{
		this.tags = tags;
	}
}
