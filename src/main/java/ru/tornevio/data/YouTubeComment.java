/*
 * Parses one comment entry, where each value sits under a "$t" key, into its publish time, author
 * name and text; all three start as empty strings.
 */
package ru.tornevio.data;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeComment implements Serializable {
    private String time = "";
    private String userName = "";
    private String commentText = "";

    /**
     * The published and content objects and the author array are required; if any is missing,
     * JSONException leaves the constructor and no comment is built.
     */
    public YouTubeComment(JSONObject jsonObject) throws JSONException {
        JSONObject publishedObject = (JSONObject) jsonObject.get("published");
        time = (String)publishedObject.get("$t");
        JSONArray authorArray =  (JSONArray) jsonObject.get("author");
        // When several author objects carry a name, the last one wins; with no name, userName
        // stays empty.
        for (int idx=0; idx<authorArray.length();idx++) {
            JSONObject subAuthorObject = (JSONObject) authorArray.get(idx);
            if (subAuthorObject.has("name")) {
                JSONObject nameObject = (JSONObject) subAuthorObject.get("name");
                userName = (String)nameObject.get("$t");
            }
        }
        JSONObject contentObject = (JSONObject) jsonObject.get("content");
        commentText = (String)contentObject.get("$t");
    }

    public String getTime() {
        return time;
    }

    public String getUserName() {
        return userName;
    }

    public String getCommentText() {
        return commentText;
    }

}
