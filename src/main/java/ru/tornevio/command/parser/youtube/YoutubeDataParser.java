/*
 * Converts a search response into YouTubeVideoData entries, wraps them with the total count and
 * next page token, and returns them as a YoutubeDataWithCount. Each item's snippet supplies the
 * publish date, title, description and thumbnails, and its id object supplies the video id and
 * watch link. When exclude_id is set, the item with that id is dropped, so the list can hold fewer
 * entries than the response.
 */
package ru.tornevio.command.parser.youtube;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.command.parser.Parser;
import ru.tornevio.data.YouTubeMediaGroupData;
import ru.tornevio.data.YouTubeVideoData;
import ru.tornevio.util.SLog;

public class YoutubeDataParser implements Parser<YoutubeDataParser.YoutubeDataWithCount> {

    /**
     * Result of one parse: totalResults is the count reported in pageInfo and can differ from
     * data.size(), and nextPageToken is null when the response has none.
     */
    public class YoutubeDataWithCount implements Serializable {
        public ArrayList<YouTubeVideoData> data;
        public int totalResults;
        public String nextPageToken;

        public YoutubeDataWithCount(ArrayList<YouTubeVideoData> data, int totalResults, String nextPageToken) {
            this.data = data;
            this.totalResults = totalResults;
            this.nextPageToken = nextPageToken;
        }
    }

    /**
     * Thumbnail sizes looked up in each snippet's thumbnails object; they are also the keys of the
     * map built from them.
     */
    static public String[] thumb_names = {"default", "medium", "high", "standard", "maxres"};
    public String exclude_id;

    public YoutubeDataParser() { }

    public YoutubeDataParser(String exclude_id) {
        this.exclude_id = exclude_id;
    }

    @Override
    public YoutubeDataWithCount parse(String response) throws JSONException {
        SLog.d("HITECH", "YoutubeDataParser");
        JSONObject jsonResponse = new JSONObject(response);
        JSONObject pageInfo = jsonResponse.optJSONObject("pageInfo");
        int totalResults = pageInfo.optInt("totalResults");
        SLog.d("HITECH", "YoutubeDataParser " + totalResults);
        JSONArray items = jsonResponse.optJSONArray("items");
        ArrayList<YouTubeVideoData> result;
        result = new ArrayList<YouTubeVideoData>();
        // Required fields such as snippet, publishedAt, title, id.videoId, description and
        // thumbnails are read with getX, so one item lacking any of them aborts the whole parse
        // with JSONException.
        for(int i = 0; i< items.length(); i++) {
            JSONObject json = items.optJSONObject(i);
            JSONObject snippet = json.getJSONObject("snippet");
            YouTubeVideoData videoData = new YouTubeVideoData();
            videoData.setPublished(snippet.getString("publishedAt"));
            videoData.setTitle(snippet.getString("title"));
            JSONObject id = json.getJSONObject("id");
            String videoId = id.getString("videoId");
            // skip the video that served as the reference point of the query
            if (exclude_id != null && videoId.equals(exclude_id)) { continue; }
            videoData.setIdStr(videoId);
            videoData.setSrc("http://www.youtube.com/watch?v=" + id.getString("videoId"));
            YouTubeMediaGroupData mediaGroupData = new YouTubeMediaGroupData();
            mediaGroupData.setMediaDescriptionText(snippet.getString("description"));
            JSONObject thumbnails = snippet.getJSONObject("thumbnails");
            HashMap<String, String> thumbObjList = new HashMap<String, String>();
            // A size missing from the response is skipped, so a video that lists only default and
            // medium gets a map of two entries.
            for (String thumb_name : thumb_names) {
                try {
                    JSONObject thumb = thumbnails.getJSONObject(thumb_name);
                    thumbObjList.put(thumb_name, thumb.getString("url"));
                } catch (JSONException ex) {}
            }
            mediaGroupData.setThumbObjList(thumbObjList);
            videoData.setMediaGroupObj(mediaGroupData);
            result.add(videoData);

        }

        // Stays null when the response carries no nextPageToken field.
        String nextPageToken = null;

        try {
            nextPageToken = jsonResponse.getString("nextPageToken");
        } catch (JSONException ex) {}

        return new YoutubeDataWithCount(result, totalResults, nextPageToken);
    }
}
