/*
 * Parses a single-video response, going from entry to media group, into the description text and a
 * map from thumbnail name to URL, then offers the largest thumbnail available. Unlike
 * YouTubeMediaGroupData, it keeps the description unchanged and is not mapped to a database table.
 */
package ru.tornevio.data;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeOneMediaGroupData implements Serializable {

    final String FIELD_MEDIA_THUMBINAL_SD = "sddefault";
    final String FIELD_MEDIA_THUMBINAL_HQ = "hqdefault";
    final String FIELD_MEDIA_THUMBINAL_MQ = "mqdefault";
    final String FIELD_MEDIA_THUMBINAL_DQ = "default";
    final String FIELD_MEDIA_THUMBINAL = "media$thumbnail";
    final String FIELD_MEDIA_DESCRIPTION = "media$description";
    final String FIELD_MEDIA_GROUP = "media$group";
    final String FIELD_ENTRY ="entry";
    final String FIELD_MEDIA_DESCRIPTION_TEXT = "$t";

    private HashMap<String, String> thumbObjList = new HashMap<String, String>();
    private String mediaDescriptionText;

    public YouTubeOneMediaGroupData(JSONObject mediaObject) throws JSONException {
        // Every step of the path is required: a missing entry, media group, description or
        // thumbnail array throws JSONException.
        JSONObject entryObject = (JSONObject) mediaObject.get(FIELD_ENTRY);
        JSONObject mediaGroupObject = (JSONObject) entryObject.get(FIELD_MEDIA_GROUP);
        JSONObject medieDescriptionObject = (JSONObject) mediaGroupObject.get(FIELD_MEDIA_DESCRIPTION);
        mediaDescriptionText = (String) medieDescriptionObject.get(FIELD_MEDIA_DESCRIPTION_TEXT);
        JSONArray mediaThumbinalObject = (JSONArray) mediaGroupObject.get(FIELD_MEDIA_THUMBINAL);
        // A repeated thumbnail name overwrites the earlier entry.
        for (int idx=0; idx<mediaThumbinalObject.length();idx++) {
            YouTubeThumbinal thumb = new YouTubeThumbinal((JSONObject) mediaThumbinalObject.get(idx));
            thumbObjList.put(thumb.getType(),thumb.getUrl());
        }
    }

    /**
     * Tries sddefault, then hqdefault, then mqdefault, and otherwise returns the default entry,
     * which is null if that name is missing too. For example, a map holding only mqdefault and
     * default yields the mqdefault URL.
     */
    public String getThumbURL() {
        if (thumbObjList.containsKey(FIELD_MEDIA_THUMBINAL_SD))
            return thumbObjList.get(FIELD_MEDIA_THUMBINAL_SD);
        if (thumbObjList.containsKey(FIELD_MEDIA_THUMBINAL_HQ))
            return thumbObjList.get(FIELD_MEDIA_THUMBINAL_HQ);
        if (thumbObjList.containsKey(FIELD_MEDIA_THUMBINAL_MQ))
            return thumbObjList.get(FIELD_MEDIA_THUMBINAL_MQ);
        return thumbObjList.get(FIELD_MEDIA_THUMBINAL_DQ);
    }

    public String getMediaDescriptionText() {
        return mediaDescriptionText;
    }

}
