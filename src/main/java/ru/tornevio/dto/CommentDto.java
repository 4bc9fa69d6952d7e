/*
 * Serializable node of a comment tree, holding the text fields, the parent and depth numbers, and
 * the list of replies under this comment.
 */
package ru.tornevio.dto;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One comment of a thread; replies are kept in childs and lvl is the depth (0 for top level).
 */
public class CommentDto implements Serializable
{
	private int id;
	private String content;
	private String date;
	private String author;
	private int parent;
	private int lvl;
	/**
	 * Created empty with each object and exposed only through getChilds, so replies are added by
	 * changing the returned list; there is no setter to replace it.
	 */
	private ArrayList<CommentDto> childs = new ArrayList<CommentDto>();

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public String getAuthor()
	{
		return author;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public int getParent()
	{
		return parent;
	}

	public void setParent(int parent)
	{
		this.parent = parent;
	}

	public int getLvl()
	{
		return lvl;
	}

	public void setLvl(int lvl)
	{
		this.lvl = lvl;
	}

	public ArrayList<CommentDto> getChilds()
	{
		return childs;
	}
}
