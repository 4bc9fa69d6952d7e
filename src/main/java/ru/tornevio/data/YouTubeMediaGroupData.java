/*
 * Parses a video's media group JSON into a map from thumbnail name to URL and a description whose
 * links are rewritten as HTML anchors, and is mapped as a row of its own ORMLite table. The JSON
 * constructor fills both fields and then runs updateTextLinks, which needs a non-null description.
 * The no-arg constructor and the setters exist for ORMLite, which goes through them because of
 * useGetSet. getThumbURL chooses the thumbnail size from the string resource thumbinal_size, so
 * the same data yields different URLs depending on that resource.
 */
package ru.tornevio.data;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.R;

@DatabaseTable(tableName = "youtubemediagroupdata")
public class YouTubeMediaGroupData implements Serializable {

    private final String FIELD_MEDIA_THUMBINAL = "media$thumbnail";
    private final String FIELD_MEDIA_DESCRIPTION = "media$description";
    private final String FIELD_MEDIA_DESCRIPTION_TEXT = "$t";
    private final String HI_NEWS_LINK = "Hi-News.ru";
    private final String HTML_LINK = "<a href=\"$1\">$1</a>";
    private final String HTML_LINK2 = "<a href=\"http://$1\">$1</a>";

    private static final String ID_FIELD = "id";
    private static final String TITLE_TH_OBJ = "thumbObjList";
    private static final String TITLE_DESCR_TEXT = "mediaDescriptionText";

    /**
     * The key is assigned rather than generated, and the JSON constructor leaves it null.
     */
    @DatabaseField(id = true, columnName = ID_FIELD, useGetSet = true)
    private Integer id;

    /**
     * The whole map is stored as one serialized column rather than as separate rows.
     */
    @DatabaseField(columnName = TITLE_TH_OBJ, dataType = DataType.SERIALIZABLE, useGetSet = true)
    private HashMap<String, String> thumbObjList = new HashMap<String, String>();

    @DatabaseField(columnName = TITLE_DESCR_TEXT , useGetSet = true)
    private String mediaDescriptionText;

    public YouTubeMediaGroupData(JSONObject mediaGroupObject) throws JSONException {
        JSONArray mediaThumbinalObject = (JSONArray) mediaGroupObject.get(FIELD_MEDIA_THUMBINAL);
        // A repeated thumbnail name overwrites the earlier entry, so the last URL for each name is
        // kept.
        for (int idx=0; idx<mediaThumbinalObject.length();idx++) {
            YouTubeThumbinal thumb = new YouTubeThumbinal((JSONObject) mediaThumbinalObject.get(idx));
            thumbObjList.put(thumb.getType(),thumb.getUrl());
        }
        JSONObject medieDescriptionObject = (JSONObject) mediaGroupObject.get(FIELD_MEDIA_DESCRIPTION);
        mediaDescriptionText = (String) medieDescriptionObject.get(FIELD_MEDIA_DESCRIPTION_TEXT);
        updateTextLinks();
    }

    public YouTubeMediaGroupData() {
    }

    /**
     * Returns null when no parsed thumbnail carries the name held in the resource.
     */
    public String getThumbURL(Context ctx) {
        String thumbinalSize = ctx.getString(R.string.thumbinal_size);
        return thumbObjList.get(thumbinalSize);
    }

    public void setThumbObjList(HashMap<String, String> thumbObjList) {
        this.thumbObjList = thumbObjList;
    }

    public HashMap<String, String> getThumbObjList() {
        return thumbObjList;
    }

    public void setMediaDescriptionText(String mediaDescriptionText) {
        this.mediaDescriptionText = mediaDescriptionText;
    }

    public String getMediaDescriptionText() {
        return mediaDescriptionText;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    // Wraps URLs and the site name in the description into HTML links
    private void updateTextLinks() {
        Pattern patt = Pattern.compile ("(?i)\\b((?:https?://|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/)(?:[^\\s()<>]+|\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\))+(?:\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\)|[^\\s`!()\\[\\]{};:'\".,<>?\u00ab\u00bb\u201c\u201d\u2018\u2019]))");
        mediaDescriptionText = patt.matcher(mediaDescriptionText).replaceAll(HTML_LINK);
        String regexTorneVio = "\\b(Hi-News.ru)\\b";
        // Skips a site name that is already inside a link made above, in its href or its text.
        Pattern hipattern = Pattern.compile(regexTorneVio + "(?![^<]*</a>)");
        Matcher himatcher = hipattern.matcher(mediaDescriptionText);
        mediaDescriptionText = himatcher.replaceAll(HTML_LINK2);
    }

}
