/*
 * Posts the login and password as form parameters to app/login/ and parses the reply with
 * LoginParser. It then hands the shared REST client to CookiesUtil.passCookie.
 */
package ru.tornevio.command;

import android.content.Context;

import org.json.JSONException;
import org.springframework.web.client.RestClientException;

import ru.tornevio.command.parser.LoginParser;
import ru.tornevio.exception.InternetConnectionException;
import ru.tornevio.exception.RegistrationAndAuthException;
import ru.tornevio.util.CookiesUtil;
import ru.tornevio.util.RestTemplateFactory;

public class GetLoginCommand extends PostRestCommand<String> {

	public GetLoginCommand(String login, String password) {
		super("app/login/");
		params.add("login", login);
		params.add("password", password);
		this.parser = new LoginParser();
	}

	@Override
	public String execute(Context context) throws JSONException,
			InternetConnectionException, RestClientException,
			RegistrationAndAuthException {
		// Cookie passing comes after the request and runs only if it succeeds; any exception from
		// super.execute skips it.
		String result = super.execute(context);
		CookiesUtil.passCookie(context, RestTemplateFactory.getClient());
		return result;
	}

}
