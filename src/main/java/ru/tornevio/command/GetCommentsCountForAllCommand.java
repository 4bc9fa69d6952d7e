/*
 * Fetches id and comment_count from get_recent_posts, first page only, with count taken from the
 * argument. PostsParser turns the reply into a PostDto list.
 */
package ru.tornevio.command;

import java.util.ArrayList;

import ru.tornevio.command.parser.PostsParser;
import ru.tornevio.dto.PostDto;

public class GetCommentsCountForAllCommand extends GetRestCommand<ArrayList<PostDto>> {

    public GetCommentsCountForAllCommand(int count){
        super("get_recent_posts/?count={count}&include=id,comment_count&page=1");
        params.put("count", String.valueOf(count));

        this.parser = new PostsParser();
    }
}
