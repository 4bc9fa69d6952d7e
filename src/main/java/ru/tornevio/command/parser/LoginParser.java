/*
 * Returns the login response string unchanged when its "success" flag is true; a missing or false
 * flag throws RegistrationAndAuthException with the "error" text, which is empty if absent.
 */
package ru.tornevio.command.parser;

import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.exception.RegistrationAndAuthException;

public class LoginParser implements Parser<String> {
    @Override
    public String parse(String response) throws JSONException, RegistrationAndAuthException {
        JSONObject jsonResponse = new JSONObject(response);
        if (!jsonResponse.optBoolean("success")) {
            throw new RegistrationAndAuthException(jsonResponse.optString("error"));
        }

        return response;
    }
}
