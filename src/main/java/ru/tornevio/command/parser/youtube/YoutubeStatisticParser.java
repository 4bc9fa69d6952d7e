/*
 * Copies view and comment counts from a statistics response into a list of videos that already
 * exists, and returns that same list. Items are matched to list entries by position, so the
 * response must list the videos in the list's order and hold no more items than the list.
 */
package ru.tornevio.command.parser.youtube;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.command.parser.Parser;
import ru.tornevio.data.YouTubeVideoData;
import ru.tornevio.util.SLog;

public class YoutubeStatisticParser implements Parser<ArrayList<YouTubeVideoData>> {

    private ArrayList<YouTubeVideoData> data;

    public YoutubeStatisticParser(ArrayList<YouTubeVideoData> data){

       this.data = data;

    }
    @Override

    public ArrayList<YouTubeVideoData> parse(String response) throws JSONException {

        SLog.d("HITECH", "YoutubeDataParser");

        JSONObject jsonResponse = new JSONObject(response);

        JSONArray items= jsonResponse.getJSONArray("items");

        for(int i = 0; i< items.length(); i++) {
            JSONObject stat = ((JSONObject)items.get(i)).getJSONObject("statistics");
           // commentCount is read as a number and viewCount as text.
           data.get(i).setJsonCommentsSize(stat.getInt("commentCount"));

            data.get(i).setJsonViewsCount(stat.getString("viewCount"));



        }


        return  data;
    }
}
