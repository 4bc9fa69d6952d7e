/*
 * Returns true when the response's "success" flag is true; otherwise throws
 * RegistrationAndAuthException with the "error" text, so it never returns false.
 */
package ru.tornevio.command.parser;

import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.exception.RegistrationAndAuthException;

public class RegistrationParser implements Parser<Boolean> {
    @Override
    public Boolean parse(String response) throws JSONException, RegistrationAndAuthException {
        JSONObject jsonResponse = new JSONObject(response);
        if (!jsonResponse.optBoolean("success")) {
            throw new RegistrationAndAuthException(jsonResponse.optString("error"));
        }

        return true;
    }
}
