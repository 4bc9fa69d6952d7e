/*
 * Turns a JSON response into the list of the "id" strings in its "items" array, in array order. An
 * empty array gives an empty list, while a missing array or an item without an "id" throws
 * JSONException.
 */
package ru.tornevio.command.parser.youtube;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.command.parser.Parser;
import ru.tornevio.util.SLog;

public class YoutubeChannelPlaylistIdParser implements Parser<ArrayList<String>> {

    @Override

    public ArrayList<String> parse(String response) throws JSONException {

        SLog.d("HITECH", "YoutubeDataParser");

        JSONObject jsonResponse = new JSONObject(response);

        JSONArray items= jsonResponse.getJSONArray("items");

        ArrayList<String> result = new ArrayList<String>();
        for(int i = 0; i< items.length(); i++) {
            result.add(((JSONObject)items.get(i)).getString("id"));

        }


        return  result;
    }
}
