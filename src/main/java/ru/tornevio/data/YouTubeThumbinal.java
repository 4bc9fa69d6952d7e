/*
 * Holds one thumbnail's name and URL, either read from the "yt$name" and "url" keys of a JSON
 * object or passed in directly. The string constants list known thumbnail names.
 */
package ru.tornevio.data;

import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeThumbinal {
    public static final String START_THUMBINAL = "start";
    public static final String MIDDLE_THUMBINAL = "middle";
    public static final String END_THUMBINAL = "end";
    public static final String DEFAULT_THUMBINAL = "default";
    public static final String SD_DEFAULT_THUMBINAL = "sddefault";
    public static final String MQ_DEFAULT_THUMBINAL = "mqdefault";
    public static final String HQ_DEFAUL_THUMBINAL = "hqdefault";

    public static final String FIELD_URL = "url";
    public static final String FIELD_TYPE = "yt$name";

    private String type;
    private String url;

    /**
     * Both keys are required: a missing key throws JSONException, and a non-string value throws
     * ClassCastException.
     */
    public YouTubeThumbinal(JSONObject mediaObject) throws JSONException {
        type = (String) mediaObject.get(FIELD_TYPE);
        url = (String) mediaObject.get(FIELD_URL);
    }

    public YouTubeThumbinal(String type, String url) {
        this.type = type;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
