/*
 * Searches posts by phrase with paging, taking page and count from the arguments. PostsParser
 * parses the results into a PostDto list.
 */
package ru.tornevio.command;

import java.util.ArrayList;

import ru.tornevio.command.parser.PostsParser;
import ru.tornevio.dto.PostDto;

public class GetPostsSearchCommand extends
		GetRestCommand<ArrayList<PostDto>> {

	public GetPostsSearchCommand(
			String phrase, int posts_per_page,
			int page_number) {
		super("search/?count={count}&include=id,slug,date,thumbnail,title,url,comment_count,author,tags&page={page}&phrase={phrase}");

		params.put("page", String.valueOf(page_number));
		params.put("count", String.valueOf(posts_per_page));
		// The phrase is put as given, without String.valueOf, unlike the numeric values.
		params.put("phrase", phrase);
		this.parser = new PostsParser();
	}

}
