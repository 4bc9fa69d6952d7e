/*
 * Requests get_recent_posts with count=1 and only the id field, optionally filtered by tag, and
 * parses the reply into an Integer with CountTotalParser.
 */
package ru.tornevio.command;

import ru.tornevio.command.parser.CountTotalParser;
import ru.tornevio.util.SLog;

public class GetCountTotalCommand extends GetRestCommand<Integer> {

	public GetCountTotalCommand() {
		super("get_recent_posts/?count=1&include=id");
		this.parser = new CountTotalParser();
	}

	public GetCountTotalCommand(String tag) {
		super("get_recent_posts/?count=1&include=id&tag={tag}");
        SLog.d("HITECH", "TAG: " + tag) ;
		params.put("tag", tag);
		this.parser = new CountTotalParser();
	}
}
