/*
 * Fetches up to count posts from get_recent_posts_by_date published before a given time,
 * optionally filtered by tag. PostsWithCountParser parses the reply.
 */
package ru.tornevio.command;

import ru.tornevio.command.parser.PostsWithCountParser;
import ru.tornevio.util.SLog;
import ru.tornevio.util.Tools;

public class GetPostsBeforeCommand extends
        GetRestCommand<PostsWithCountParser.PostsWithCount> {

    public GetPostsBeforeCommand(int count, String timeStamp) {
        super(
                "get_recent_posts_by_date/?count={count}&include=id,slug,date,thumbnail,title,url,comment_count,author,tags&publishedBefore={publishedBefore}");

        // Logs the raw timestamp before conversion, so the log shows the caller's string rather
        // than the value that is sent.
        SLog.d("GetRestCommand", "publishedBefore: " + timeStamp);

        params.put("publishedBefore", String.valueOf( Tools.strToTime(timeStamp)) );
        params.put("count", String.valueOf(count));
        this.parser = new PostsWithCountParser();
    }

    public GetPostsBeforeCommand(int count, String timeStamp, String tag) {
        super("get_recent_posts_by_date/?count={count}&include=id,slug,date,thumbnail,title,url,comment_count,author,tags&tag={tag}&publishedBefore={publishedBefore}");

        // A null tag becomes the text null through String.valueOf and is still sent as a filter.
        params.put("tag", String.valueOf(tag));
        params.put("publishedBefore", String.valueOf( Tools.strToTime(timeStamp)) );
        params.put("count", String.valueOf(count));
        this.parser = new PostsWithCountParser();


    }

}
