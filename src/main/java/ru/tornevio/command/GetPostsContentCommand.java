/*
 * Fetches the content, author and tags of an existing PostDto by its id. PostContentParser is
 * given that same PostDto.
 */
package ru.tornevio.command;

import ru.tornevio.command.parser.PostContentParser;
import ru.tornevio.dto.PostDto;

public class GetPostsContentCommand extends GetRestCommand<PostDto>{

	public GetPostsContentCommand(PostDto post) {
		super("get_post/?id={id}&include=content,author,tags");
		params.put("id", String.valueOf(post.getId()));
		this.parser = new PostContentParser(post);
	}

}
