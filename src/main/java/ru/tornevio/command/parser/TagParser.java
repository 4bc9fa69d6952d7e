package ru.tornevio.command.parser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.dto.TagDto;

/**
 * Uses getJSONArray, getInt and getString, so a response without "tags" or a tag object without
 * "id" or "name" throws JSONException and the whole list is lost. Non-object entries are skipped.
 */
public class TagParser implements Parser<ArrayList<TagDto>> {
	@Override
	public ArrayList<TagDto> parse(String response) throws JSONException {
		ArrayList<TagDto> result = new ArrayList<>();

		JSONObject jsonObjectResponse = new JSONObject(response);

		JSONArray responseJSON = jsonObjectResponse.getJSONArray("tags");

        for (int i = 0; i < responseJSON.length(); i++) {
            JSONObject json = responseJSON.optJSONObject(i);

            if (json != null) {
                TagDto tag = new TagDto();
                tag.setId(json.getInt("id"));
                tag.setName(json.getString("name"));

                result.add(tag);
            }
        }

		return result;
	}
}
