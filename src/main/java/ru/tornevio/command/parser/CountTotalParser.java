/*
 * Reads "count_total" from a JSON object response; a missing or non-numeric value gives 0.
 */
package ru.tornevio.command.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class CountTotalParser implements Parser<Integer> {
    @Override
    public Integer parse(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        return jsonObject.optInt("count_total");
    }
}
