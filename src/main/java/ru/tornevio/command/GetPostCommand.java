/*
 * Fetches one post with its content, author and tags, either by numeric id or by slug, and
 * PostParser parses it into a PostDto. Only the id form also requests related_posts.
 */
package ru.tornevio.command;

import ru.tornevio.command.parser.PostParser;
import ru.tornevio.dto.PostDto;

public class GetPostCommand extends GetRestCommand<PostDto> {

	public GetPostCommand(int id) {
		super("get_post/?include=id,slug,date,thumbnail,title,url,comment_count,author,content,tags,related_posts&id={id}");
		params.put("id", String.valueOf(id));
		this.parser = new PostParser();
	}

	public GetPostCommand(String slug) {
		super("get_post/?include=id,slug,date,thumbnail,title,url,comment_count,author,content,tags&slug={slug}");
		params.put("slug", String.valueOf(slug));
		this.parser = new PostParser();
	}
}
