/*
 * Fetches the trending tags with a GET that has no parameters and parses them into a TagDto list.
 */
package ru.tornevio.command;

import java.util.ArrayList;

import ru.tornevio.command.parser.TagParser;
import ru.tornevio.dto.TagDto;

/**
 * Команда для обновления тэгов
 * 
 */
public class GetTagsCommand extends GetRestCommand<ArrayList<TagDto>> {

	public GetTagsCommand() {
		super("get_trend_tags/");

		parser = new TagParser();
	}

}
