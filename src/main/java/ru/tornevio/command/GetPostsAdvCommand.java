/*
 * Fetches ai/footer/ and parses it into a String with PostAdvParser.
 */
package ru.tornevio.command;

import ru.tornevio.command.parser.PostAdvParser;

public class GetPostsAdvCommand extends GetRestCommand<String> {

	public GetPostsAdvCommand() {
		super("ai/footer/");

		this.parser = new PostAdvParser();
	}

}
