package ru.tornevio.command.parser;

import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.dto.PostDto;

/**
 * Returns a bare PostDto holding only the id and the new comment count from "post". Its other
 * fields stay unset. A response without "post" throws JSONException.
 */
public class CommentCountForOnePostParser implements Parser<PostDto> {
    @Override
    public PostDto parse(String response) throws JSONException {
        PostDto postWithNewCommentCount = new PostDto();

        JSONObject jsonObjectResponse = new JSONObject(response);
        JSONObject jsonPost = jsonObjectResponse.getJSONObject("post");

        postWithNewCommentCount.setId(jsonPost.optInt("id"));
        postWithNewCommentCount.setCommentCount(jsonPost.optInt("comment_count"));

        return postWithNewCommentCount;
    }
}
