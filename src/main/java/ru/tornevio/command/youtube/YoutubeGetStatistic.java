/*
 * Builds a videos request for the statistics part of every video in the given list and hands that
 * same list to YoutubeStatisticParser to be filled in.
 */
package ru.tornevio.command.youtube;

import java.util.ArrayList;

import ru.tornevio.command.parser.youtube.YoutubeStatisticParser;
import ru.tornevio.data.YouTubeVideoData;

public class YoutubeGetStatistic extends YoutubeRestCommand<ArrayList<YouTubeVideoData>> {

    public YoutubeGetStatistic(ArrayList<YouTubeVideoData> data) {

        super("videos/?part={part}&" +
                "id={id}&" +
                "key={key}");


        // Joins the ids with commas, so ids a, b and c give "a,b,c"; an empty list sends an empty
        // id.
        String ids_string = "";

        if(data.size()!= 0) {
            ids_string = data.get(0).getIdStr();

            for (int i = 1; i< data.size(); i++ ){

                ids_string = ids_string +","+ data.get(i).getIdStr();
            }
        }
        params.put("key", API_KEY);
        params.put("part", "statistics");
        params.put("id", ids_string);

        parser = new YoutubeStatisticParser(data);
    }
}
