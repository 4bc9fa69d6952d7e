/*
 * Extracts a link string: the "url" key when present, otherwise the key named by the constructor's
 * id.
 */
package ru.tornevio.command.parser;

import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.exception.RegistrationAndAuthException;

public class YoutubeLinkParser implements Parser<String> {
    private String id;

    public YoutubeLinkParser(String id) {
        this.id = id;
    }

    @Override
    public String parse(String response) throws JSONException, RegistrationAndAuthException {
        JSONObject jsonResponse = new JSONObject(response);

        // If neither key exists, getString throws JSONException rather than returning an empty
        // string.
        return jsonResponse.has("url") ? jsonResponse.getString("url") : jsonResponse.getString(id);
    }
}
