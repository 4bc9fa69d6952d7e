/*
 * Fetches up to count posts from get_recent_posts_by_date with no publishedBefore or
 * publishedAfter bound, optionally filtered by tag. PostsWithCountParser parses them into posts
 * plus a count.
 */
package ru.tornevio.command;

import ru.tornevio.command.parser.PostsWithCountParser;

public class GetPostsCommand extends
        GetRestCommand<PostsWithCountParser.PostsWithCount> {

    public GetPostsCommand(int count) {
        super(
                "get_recent_posts_by_date/?count={count}&include=id,slug,date,thumbnail,title,url,comment_count,author,tags");
        params.put("count", String.valueOf(count));
        this.parser = new PostsWithCountParser();
    }

    public GetPostsCommand(int count, String tag) {
        super("get_recent_posts_by_date/?count={count}&include=id,slug,date,thumbnail,title,url,comment_count,author,tags&tag={tag}");
        // String.valueOf sends a null tag as the text null.
        params.put("tag", String.valueOf(tag));
        params.put("count", String.valueOf(count));
        this.parser = new PostsWithCountParser();
    }

}
