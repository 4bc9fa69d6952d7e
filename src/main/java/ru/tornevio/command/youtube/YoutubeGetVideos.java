/*
 * Builds channel search requests for videos sorted newest first, each parsed by a
 * YoutubeDataParser with no excluded id. The four constructors differ only in how they bound the
 * results: a chosen count, videos published after a date, videos published before a date, or a
 * chosen count that continues from a page token.
 */
package ru.tornevio.command.youtube;

import ru.tornevio.command.parser.youtube.YoutubeDataParser;

public class YoutubeGetVideos extends YoutubeRestCommand<YoutubeDataParser.YoutubeDataWithCount> {

    public YoutubeGetVideos(int count) {

        super("search/?part={part}&" +
                "maxResults={maxResults}&" +
                "channelId={channelId}&" +
                "type=video&" +
                "order=date&" +
                "key={key}");

        params.put("key", API_KEY);
        params.put("part", "snippet");
        // count is sent as text, so 20 becomes maxResults=20.
        params.put("maxResults", String.valueOf(count));
        params.put("channelId", CHANNEL_ID);

        parser = new YoutubeDataParser();
    }

    public YoutubeGetVideos(String date) {

        // maxResults is fixed at 50 here, and the date is passed through unchanged as
        // publishedAfter, so it must already be in a form the API accepts.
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
        params.put("publishedAfter", date);

        parser = new YoutubeDataParser();
    }

    public YoutubeGetVideos(String date, boolean before) {

        // This variant caps results at 10 and filters by publishedBefore.
        super("search/?part={part}&" +
                "maxResults=10&" +
                "publishedBefore={publishedBefore}&" +
                "channelId={channelId}&" +
                "type=video&" +
                "order=date&" +
                "key={key}");

        params.put("key", API_KEY);
        params.put("part", "snippet");
        params.put("channelId", CHANNEL_ID);
        params.put("publishedBefore", date);

        parser = new YoutubeDataParser();
    }

    public YoutubeGetVideos(int count, String nextPageToken) {

        super("search/?part={part}&" +
                "maxResults={maxResults}&" +
                "channelId={channelId}&" +
                "pageToken={nextPageToken}&" +
                "type=video&" +
                "order=date&" +
                "key={key}");

        params.put("key", API_KEY);
        params.put("part", "snippet");
        params.put("maxResults", String.valueOf(count));
        params.put("channelId", CHANNEL_ID);
        // Stored under nextPageToken to match the placeholder name, while the query field sent is
        // pageToken.
        params.put("nextPageToken", nextPageToken);

        parser = new YoutubeDataParser();
    }
}
