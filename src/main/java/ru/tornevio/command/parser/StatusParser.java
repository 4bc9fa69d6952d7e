/*
 * Returns a response's "success" flag as a Boolean, reading false when the key is absent, without
 * throwing.
 */
package ru.tornevio.command.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusParser implements Parser<Boolean> {
    @Override
    public Boolean parse(String response) throws JSONException {
        JSONObject jsonResponse = new JSONObject(response);

        return jsonResponse.optBoolean("success");
    }
}
