/*
 * Fetches only the id and comment_count of one post by id and parses them into a single PostDto
 * with CommentCountForOnePostParser.
 */
package ru.tornevio.command;

import ru.tornevio.command.parser.CommentCountForOnePostParser;
import ru.tornevio.dto.PostDto;

public class GetCommentsCountForOnePostCommand extends GetRestCommand<PostDto> {

    public GetCommentsCountForOnePostCommand(int post_id){
        super("get_post/?include=id,comment_count&id={id}");
        params.put("id", String.valueOf(post_id));

        this.parser = new CommentCountForOnePostParser();
    }
}
