/*
 * Fetches the comments of one post by id, with comment_access=1, and parses them into a
 * CommentsActivity.CommentsResult using CommentsParser.
 */
package ru.tornevio.command;

import ru.tornevio.activity.CommentsActivity;
import ru.tornevio.command.parser.CommentsParser;

public class GetPostCommentsCommand extends GetRestCommand<CommentsActivity.CommentsResult> {

	public GetPostCommentsCommand(int id) {
		super("get_post/?include=comments&id={id}&comment_access=1");
		params.put("id", String.valueOf(id));
		this.parser = new CommentsParser();
	}
}
