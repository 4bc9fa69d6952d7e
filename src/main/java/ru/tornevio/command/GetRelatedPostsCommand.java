/*
 * Fetches posts related to one post id, with id, thumbnail, title, url, comment_count and tags,
 * parsed by PostsParser into a PostDto list.
 */
package ru.tornevio.command;

import java.util.ArrayList;

import ru.tornevio.command.parser.PostsParser;
import ru.tornevio.dto.PostDto;

public class GetRelatedPostsCommand extends GetRestCommand<ArrayList<PostDto>> {

    public GetRelatedPostsCommand(Integer post_id) {
        super("get_related_posts/?post_id={post_id}&include=id,thumbnail,title,url,comment_count,tags");
        params.put("post_id", String.valueOf(post_id));
        this.parser = new PostsParser();
    }
}
