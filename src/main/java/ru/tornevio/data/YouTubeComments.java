/*
 * Builds an ordered list of comments from the feed's entry array, one YouTubeComment per element,
 * and exposes the list and its size.
 */
package ru.tornevio.data;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.util.SLog;

public class YouTubeComments implements Serializable {

    private List<YouTubeComment> commentsList = new LinkedList<YouTubeComment>();

    public YouTubeComments(JSONObject jsonObject) throws JSONException {
        JSONObject feedObject = (JSONObject) jsonObject.get("feed");
        JSONArray entryObject = (JSONArray) feedObject.get("entry");
        SLog.d("HITECH", "YouTubeComments " + entryObject.toString());

        // Entries keep their array order. A single malformed entry throws JSONException out of the
        // constructor, so no partial list is ever returned.
        for (int idx = 0; idx<entryObject.length();idx++) {
            YouTubeComment thumb = new YouTubeComment((JSONObject) entryObject.get(idx));
            commentsList.add(thumb);
        }
    }

    public List<YouTubeComment> getCommentsList() {
        return commentsList;
    }

    public int getSize() {
        return commentsList.size();
    }
}
