/*
 * Turns a JSON check response into a CheckObject holding the "success" flag, email and login.
 * Missing keys give false or an empty string rather than an error; text that is not a JSON object
 * throws JSONException.
 */
package ru.tornevio.command.parser;

import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.dto.CheckObject;
import ru.tornevio.exception.RegistrationAndAuthException;

public class CheckParser implements Parser<CheckObject> {
    @Override
    public CheckObject parse(String response) throws JSONException, RegistrationAndAuthException {
        JSONObject jsonResponse = new JSONObject(response);

        CheckObject object = new CheckObject();
        object.setCheck(jsonResponse.optBoolean("success"));
        object.setEmail(jsonResponse.optString("email"));
        object.setLogin(jsonResponse.optString("login"));

        return object;
    }
}
