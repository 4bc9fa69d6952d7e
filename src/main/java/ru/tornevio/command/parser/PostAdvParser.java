/*
 * Returns the "footer" string of a JSON object response, or an empty string when that key is
 * missing.
 */
package ru.tornevio.command.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class PostAdvParser implements Parser<String> {
    @Override
    public String parse(String response) throws JSONException {
        JSONObject jsonResponse = new JSONObject(response);

        return jsonResponse.optString("footer");
    }
}
