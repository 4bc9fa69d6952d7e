/*
 * Asks the search endpoint for a phrase with count=1 and only ids, and parses the total into an
 * Integer.
 */
package ru.tornevio.command;

import ru.tornevio.command.parser.CountTotalParser;

/**
 *
 * Команда на получение общего количества результатов поиска
 *
 */
public class GetSearchCountTotalCommand extends GetRestCommand<Integer> {

	public GetSearchCountTotalCommand(String phrase) {
		super("search/?count=1&include=id&phrase={phrase}");

		params.put("phrase", phrase);

		parser = new CountTotalParser();
	}
}
