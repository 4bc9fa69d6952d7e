/*
 * Holds one banner read from a JSON object: image, link, title, ping link and an integer position,
 * exposed only through getters. As an IData it reports a fixed id of 0, ignores any id passed to
 * setId and has no date.
 */
package ru.tornevio.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.dto.IData;

public class BannerData extends IData implements Serializable {
    private String image;
    private String url;
    private int position;
    private String title;
    private String url_ping;

    private String JSON_FIELD_IMAGE = "image";
    private String JSON_FIELD_URL = "url";
    private String JSON_FIELD_POSITION = "position";
    private String JSON_FIELD_TITLE = "title";
    private String JSON_FIELD_PING = "ping";

    public BannerData() {

    }

    /**
     * Every key must be present, or JSONObject.get throws JSONException. The string fields are
     * cast, so a non-string value fails with ClassCastException. The position may be any value
     * that getInt can turn into an int. The ping link is read from the key "ping".
     */
    public BannerData(JSONObject bannerJson) throws JSONException {
        image = (String) bannerJson.get(JSON_FIELD_IMAGE);
        url = (String) bannerJson.get(JSON_FIELD_URL);
        position = bannerJson.getInt(JSON_FIELD_POSITION);
        title = (String) bannerJson.get(JSON_FIELD_TITLE);
        url_ping = (String) bannerJson.get(JSON_FIELD_PING);
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl_ping() {
        return url_ping;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public Integer getId() {
        return 0;
    }

    @Override
    public void setId(Integer id) {

    }

    @Override
    public String getDate() {
        return null;
    }
}
