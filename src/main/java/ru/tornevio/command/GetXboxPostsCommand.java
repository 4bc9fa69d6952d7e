/*
 * Requests count banner posts with a fixed set of included fields and parses them into
 * SliderPostDto items.
 */
package ru.tornevio.command;

import java.util.ArrayList;

import ru.tornevio.command.parser.XboxParser;
import ru.tornevio.dto.SliderPostDto;

/**
 * 
 * Команда на получение постов XBOX
 *  
 */
public class GetXboxPostsCommand extends GetRestCommand<ArrayList<SliderPostDto>> {

	public GetXboxPostsCommand(int count) {
		super("get_banner_posts/?count={count}&include=id,slug,date,thumbnail,title,url,comment_count,author,tags");

		// Stored as a string so that expansion fills {count}.
		params.put("count", String.valueOf(count));

		parser = new XboxParser();
	}
}
