/*
 * Fills the request parameters with the four registration fields under fixed names for the path
 * app/registration/ and sets a RegistrationParser to turn the reply into a Boolean.
 */
package ru.tornevio.command;

import ru.tornevio.command.parser.RegistrationParser;

/**
 * Despite the name, this sends a POST with the registration form fields as parameters.
 */
public class GetRegistrationCommand extends PostRestCommand<Boolean> {

	public GetRegistrationCommand(String login, String password, String name, String email) {
		super("app/registration/");
		params.add("login", login);
		params.add("password", password);
		params.add("name", name);
		params.add("email", email);
		this.parser = new RegistrationParser();
	}

}
