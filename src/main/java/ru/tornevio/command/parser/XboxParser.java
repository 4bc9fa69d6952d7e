package ru.tornevio.command.parser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.dto.SliderPostDto;
import ru.tornevio.util.SLog;

/**
 * Builds slider items from "posts". The array and every field are required, so a response without
 * "posts" or one entry missing any field fails the whole parse with JSONException.
 */
public class XboxParser implements Parser<ArrayList<SliderPostDto>> {

    @Override
    public ArrayList<SliderPostDto> parse(String response) throws JSONException {
        ArrayList<SliderPostDto> result = new ArrayList<>();

        JSONObject jsonObjectResponse = new JSONObject(response);

        JSONArray responseJSON = jsonObjectResponse.getJSONArray("posts");

        for (int i = 0; i < responseJSON.length(); i++) {
            JSONObject json = responseJSON.optJSONObject(i);

            if (json != null) {
                SliderPostDto post = new SliderPostDto();

                post.setId(json.getInt("id"));
                post.setName(json.getString("title"));
                post.setDate(json.getString("date"));
                // The slider uses the large thumbnail.
                post.setThumbnail(json.getString("thumbnail_lg"));
                post.setCommentCount(json.getInt("comment_count"));

                SLog.d("CustomFragmentPagerAdapter", i + " " + post.getName() + " " + post.getCommentCount());

                result.add(post);
            }
        }

        return result;
    }
}
