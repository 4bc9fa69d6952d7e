/*
 * Represents one video from a feed entry JSON and is mapped as a row of youtubevideodata, with its
 * parsed media group stored in a single serialized column. The JSON constructor extracts the
 * title, source, publish time, short video id, view count and comments feed link. The getters
 * derive the embed URL, thumbnail and description from these fields, the last two through the
 * media group. getVideoComments fetches and parses a comments feed over HTTP, blocking the calling
 * thread. The watched and favorite flags read as false until they are set.
 */
package ru.tornevio.data;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.dto.IData;
import ru.tornevio.util.SLog;

@DatabaseTable(tableName = "youtubevideodata")
public class YouTubeVideoData extends IData implements Serializable {

    private static final String FIELD_TITLE = "title";
    private static final String FIELD_CONTENT = "content";
    private static final String FIELD_SRC = "src";
    private static final String FIELD_PUBLISHED = "published";
    private static final String FIELD_STATISTICS = "yt$statistics";
    private static final String FIELD_VIEW_COUNT = "viewCount";
    private static final String FIELD_GD_COMMENTS = "gd$comments";
    private static final String FIELD_GD_FEEDLINK = "gd$feedLink";
    private static final String FIELD_HREF = "href";
    private static final String FIELD_COUNT_HINT = "countHint";
    private static final String FIELD_ID = "id";
    private static final String FIELD_STR_VIDEO = ":video:";
    private static final String FIELD_MEDIA_GROUP = "media$group";
    private static final String FIELD_T = "$t";

    private static final String COMMENTS_SUB_JSON_PARAMS = "&alt=json&max-results=50";
    private static final String FORMAT_DATE= "yyyy-MM-dd HH:mm:ss";
    private static final String EMBED_LINK = "http://www.youtube.com/embed/";

    public static final String TITLE_ID_STR = "idStr";
    public static final String TITLE_COMMENTS_LINK = "jsonCommentsLink";
    public static final String TITLE_COMMENTS_SIZE = "jsonCommentsSize";
    public static final String TITLE_VIEWS_COUNT = "jsonViewsCount";
    public static final String TITLE_PUBLISHED = "published";
    public static final String TITLE_WATCHED = "isWatched";
    public static final String TITLE_MEDIA_GROUP = "mediaGroupObj";
    public static final String TITLE_TITLE = "title";
    public static final String TITLE_SRC = "src";
    public static final String TITLE_FAVORITE = "is_favorite";
    public static final String ID_FIELD = "id";

    /**
     * URL template with one %s for the video id; the system property "tornevio.gdata.comments" can
     * replace it.
     */
    private static final String YOUTUBE_CHANNEL_COMMENTS_URL = System.getProperty("tornevio.gdata.comments", "https://gdata.youtube.com/feeds/api/videos/%s/comments?v=2&alt=json&max-results=50");

    /**
     * The database generates this id on insert, so objects built from JSON carry a null id until
     * they are saved.
     */
    @DatabaseField(generatedId = true, columnName = ID_FIELD, useGetSet = true)
    private Integer id;

    @DatabaseField(columnName = TITLE_TITLE, useGetSet = true)
    private String title;

    @DatabaseField(columnName = TITLE_SRC, useGetSet = true)
    private String src;

    @DatabaseField(columnName = TITLE_ID_STR, useGetSet = true)
    private String idStr;

    @DatabaseField(columnName = TITLE_COMMENTS_LINK, useGetSet = true)
    private String jsonCommentsLink;

    @DatabaseField(columnName = TITLE_COMMENTS_SIZE, useGetSet = true)
    private int jsonCommentsSize;

    /**
     * Stored as the string the feed gives; it stays null when the entry has no statistics.
     */
    @DatabaseField(columnName = TITLE_VIEWS_COUNT, useGetSet = true)
    private String jsonViewsCount;

    @DatabaseField(columnName = TITLE_PUBLISHED, useGetSet = true)
    private String published;

    @DatabaseField(columnName = TITLE_FAVORITE, useGetSet = true)
    private Boolean favorite;

    @DatabaseField(columnName = TITLE_WATCHED, useGetSet = true)
    private Boolean watched;

    /**
     * Uses Java serialization, the same form that deserializeYouTubeMediaGroupData reads back from
     * bytes.
     */
    @DatabaseField(columnName = TITLE_MEDIA_GROUP, dataType = DataType.SERIALIZABLE, useGetSet = true)
    private YouTubeMediaGroupData mediaGroupObj;

    public YouTubeVideoData(JSONObject videoObject) throws JSONException {
        // Every object read here with get is required and throws JSONException when missing; only
        // the statistics object is optional.
        JSONObject mediaGroupObject = (JSONObject) videoObject.get(FIELD_MEDIA_GROUP);
        mediaGroupObj = new YouTubeMediaGroupData(mediaGroupObject);
        JSONObject publishObject = (JSONObject) videoObject.get(FIELD_PUBLISHED);
        published = (String) publishObject.get(FIELD_T);
        JSONObject titleObject = (JSONObject) videoObject.get(FIELD_TITLE);
        title = (String) titleObject.get(FIELD_T);
        JSONObject contentObject = (JSONObject) videoObject.get(FIELD_CONTENT);
        src =  (String) contentObject.get(FIELD_SRC);
        JSONObject idObject = (JSONObject) videoObject.get(FIELD_ID);
        String idObjectVal = (String) idObject.get(FIELD_T);
        // The id text must contain ":video:"; the part after it becomes idStr. For example,
        // "prefix:video:abc123" gives "abc123". Without the marker the split has one element, and
        // index 1 throws ArrayIndexOutOfBoundsException.
        String[] idStrArr = idObjectVal.split(FIELD_STR_VIDEO);
        idStr =idStrArr[1];

        if (videoObject.has(FIELD_STATISTICS)) {
            JSONObject statisticsObject = (JSONObject) videoObject.get(FIELD_STATISTICS);
            jsonViewsCount = (String) statisticsObject.get(FIELD_VIEW_COUNT);
        }

        JSONObject commentsObject = (JSONObject) videoObject.get(FIELD_GD_COMMENTS);
        JSONObject commentsObjectInner= (JSONObject) commentsObject.get(FIELD_GD_FEEDLINK);
        String xmlCommentsLink = (String) commentsObjectInner.get(FIELD_HREF);
        // The suffix starts with "&", so it extends a query string that the href already carries
        // rather than starting a new one.
        jsonCommentsLink = xmlCommentsLink + COMMENTS_SUB_JSON_PARAMS;
        // countHint must be an integer in the JSON; a string such as "12" makes the Integer cast
        // throw ClassCastException.
        jsonCommentsSize = (Integer) commentsObjectInner.get(FIELD_COUNT_HINT);

    }

    public YouTubeVideoData() {
    }

    /**
     * Builds an entry without parsing. The publish time, view count, comment count and media group
     * stay unset, so getThumbnail and getDescription throw NullPointerException until a media
     * group is set.
     */
    public YouTubeVideoData(String title, String src, String idStr, String xmlCommentsLink) {
        this.title = title;
        this.src = src;
        this.idStr = idStr;
        this.jsonCommentsLink = xmlCommentsLink + COMMENTS_SUB_JSON_PARAMS;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEmbedSrc() {
        return EMBED_LINK + idStr;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getIdStr() {
        return idStr;
    }

    public void setIdStr(String idStr) {
        this.idStr = idStr;
    }

    public String getJsonCommentsLink() {
        return jsonCommentsLink;
    }

    public void setJsonCommentsLink(String jsonCommentsLink) {
        this.jsonCommentsLink = jsonCommentsLink;
    }

    public void setXmlCommentsLink(String xmlCommentsLink) {
        // Applies the same suffix as the JSON constructor, so it expects the raw feed link, not
        // one that already has the suffix.
        this.jsonCommentsLink = xmlCommentsLink + COMMENTS_SUB_JSON_PARAMS;
    }

    public String getPublished() {
        return published;
    }

    public void setPublished(String published) {
        this.published = published;
    }

    public String getJsonViewsCount() {
        return jsonViewsCount;
    }

    public void setJsonViewsCount(String jsonViewsCount) {
        this.jsonViewsCount = jsonViewsCount;
    }

    public int getJsonCommentsSize() {
        return jsonCommentsSize;
    }

    public void setJsonCommentsSize(int jsonCommentsSize) {
        this.jsonCommentsSize = jsonCommentsSize;
    }

    public String getThumbnail(final Context ctx) {
         // The size comes from a string resource read through ctx, as
         // YouTubeMediaGroupData.getThumbURL does.
         return mediaGroupObj.getThumbURL(ctx);
    }

    public String getDescription() {
        return mediaGroupObj.getMediaDescriptionText();
    }

    public YouTubeMediaGroupData getMediaGroupObj() {
        return mediaGroupObj;
    }

    public void setMediaGroupObj(YouTubeMediaGroupData mediaGroupObj) {
        this.mediaGroupObj = mediaGroupObj;
    }

    public YouTubeAlreadyWatched getVideoWatchData() {
        // Only the short video id is copied into the returned record.
        YouTubeAlreadyWatched data = new YouTubeAlreadyWatched();
        data.setId(idStr);
        return data;
    }

    // Loads the comments feed of the given video; returns null on any failure
    public YouTubeComments getVideoComments(String id) {
        // Uses the id argument, not this object's idStr, so it can load comments for any video.
        String infoLink = String.format(YOUTUBE_CHANNEL_COMMENTS_URL, id);
        // Create a new HttpClient and GET request
        HttpGet get = new HttpGet(infoLink);
        // Each call creates a new DefaultHttpClient and waits until the whole response body has
        // been read.
        HttpClient client = new DefaultHttpClient();
        YouTubeComments comments = null;
        try {
            SLog.d("HITECH", "YouTubeComments " + get.getURI().toString());
            HttpResponse r = client.execute(get);
            r.getStatusLine().getStatusCode();
            HttpEntity e = r.getEntity();
            String data = EntityUtils.toString(e);
            JSONObject object = new JSONObject(data);
            comments = new YouTubeComments(object);
        } catch (Exception e) {
        }
        return comments;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public Boolean getWatched() {
        // Replaces a null flag with false and stores it, so later reads, and ORMLite reading
        // through this getter, see false rather than null.
        if (null == watched)
            watched = new Boolean(false);
        return watched;
    }

    public void setWatched(Boolean watched) {
        this.watched = watched;
    }

    public Boolean getFavorite() {
        // Applies the same null-to-false defaulting to the favorite flag.
        if (null == favorite)
            favorite = new Boolean(false);
        return favorite;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public boolean equals(Object obj) {
        // Entries are compared only by database id, so two objects holding the same video but with
        // different ids differ. An entry with a null id equals no entry, not even itself.
        if (obj!=null && obj instanceof YouTubeVideoData) {
            YouTubeVideoData other = (YouTubeVideoData) obj;
            if (null == this.getId() && null == other.getId())
                return false;
            if (null == this.getId())
                return false;
            return this.getId().equals(other.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal entries share their id, so they share this hash.
        return getId() != null ? getId().hashCode() : 0;
    }

    @Override
    public String getDate() {
        // Returns the raw published string from the feed without reformatting it.
        return published;
    }

    /**
     * Replaces the media group with an object read from Java-serialized bytes. On IOException or
     * an unknown class, the previous media group is kept. A payload that holds some other type
     * throws ClassCastException out of the method.
     */
    public void deserializeYouTubeMediaGroupData(byte[] data) {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        try {
            ObjectInputStream is = new ObjectInputStream(in);
            mediaGroupObj = (YouTubeMediaGroupData)is.readObject();
        }catch(ClassNotFoundException e) {
        }catch(IOException e) {
        }
    }
}
