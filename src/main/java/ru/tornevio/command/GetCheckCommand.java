/*
 * Fetches app/check/ through the GET command base and parses the reply into a CheckObject with
 * CheckParser.
 */
package ru.tornevio.command;

import ru.tornevio.command.parser.CheckParser;
import ru.tornevio.dto.CheckObject;

public class GetCheckCommand extends GetRestCommand<CheckObject> {

	public GetCheckCommand() {
		super("app/check/");
		this.parser = new CheckParser();
	}
}
