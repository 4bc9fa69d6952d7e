/*
 * Requests up to 50 channel videos published after the given video's publish time, newest first.
 * That video's own id goes to YoutubeDataParser as exclude_id, so the video itself never appears
 * among the results.
 */
package ru.tornevio.command.youtube;

import ru.tornevio.command.parser.youtube.YoutubeDataParser;
import ru.tornevio.data.YouTubeVideoData;

public class YoutubeGetVideosAfter extends YoutubeRestCommand<YoutubeDataParser.YoutubeDataWithCount> {

    public YoutubeGetVideosAfter(YouTubeVideoData data) {

        super("search/?part={part}&" +
                "maxResults=50&" +
                "publishedAfter={publishedAfter}&" +
                "channelId={channelId}&" +
                "type=video&" +
                "order=date&" +
                "key={key}");

        params.put("key", API_KEY);
        params.put("part", "snippet");
        params.put("channelId", CHANNEL_ID);

        params.put("publishedAfter", data.getPublished());

        parser = new YoutubeDataParser(data.getIdStr());
    }
}
