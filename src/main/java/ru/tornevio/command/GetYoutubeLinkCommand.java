/*
 * Requests youtube/{yoututbe_id} for one video id; the params key keeps that exact spelling, and
 * the parser receives the same id.
 */
package ru.tornevio.command;

import ru.tornevio.command.parser.YoutubeLinkParser;

public class GetYoutubeLinkCommand extends GetRestCommand<String> {

	public GetYoutubeLinkCommand(String youtubeId) {
		super("youtube/{yoututbe_id}");
		
		params.put("yoututbe_id", youtubeId);
		
		parser = new YoutubeLinkParser(youtubeId);		
	}

}
