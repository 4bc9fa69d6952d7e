/*
 * Fetches up to count posts from get_recent_posts_by_date published after a given time, optionally
 * filtered by tag. PostsWithCountParser parses the reply.
 */
package ru.tornevio.command;

import ru.tornevio.command.parser.PostsWithCountParser;
import ru.tornevio.util.Tools;

public class GetPostsAfterCommand extends
        GetRestCommand<PostsWithCountParser.PostsWithCount> {

    public GetPostsAfterCommand(int count, String timeStamp) {
        super(
                "get_recent_posts_by_date/?count={count}&include=id,slug,date,thumbnail,title,url,comment_count,author,tags&publishedAfter={publishedAfter}");

        // The timestamp string is converted by Tools.strToTime, and the result is sent as text in
        // publishedAfter.
        params.put("publishedAfter",String.valueOf(Tools.strToTime(timeStamp) ));
        params.put("count", String.valueOf(count));
        this.parser = new PostsWithCountParser();


    }

    public GetPostsAfterCommand(int count, String timeStamp, String tag) {
        super("get_recent_posts_by_date/?count={count}&include=id,slug,date,thumbnail,title,url,comment_count,author,tags&tag={tag}&publishedAfter={publishedAfter}");

        // String.valueOf turns a null tag into the text null, which is still sent as a filter.
        params.put("tag", String.valueOf(tag));
        params.put("publishedAfter", String.valueOf( Tools.strToTime(timeStamp) ) );
        params.put("count", String.valueOf(count));
        this.parser = new PostsWithCountParser();


    }

}
