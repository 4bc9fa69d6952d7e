package ru.tornevio.command.parser;

import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.dto.AuthorDto;
import ru.tornevio.dto.PostDto;
import ru.tornevio.util.SLog;

/**
 * Fills the post given to the constructor in place and returns that same instance, not a new one.
 * A response without "post" throws JSONException.
 */
public class PostContentParser implements Parser<PostDto> {
    private PostDto post;

    public PostContentParser(PostDto post) {
        this.post = post;
    }

    @Override
    public PostDto parse(String response) throws JSONException {
        JSONObject jsonObjectResponse = new JSONObject(response);
        JSONObject jsonPost = jsonObjectResponse.getJSONObject("post");
        SLog.d("HITECH", post.getId() + "");
        SLog.d("HITECH", jsonPost.toString());

        post.setContent(jsonPost.optString("content"));
        post.setTags(jsonPost.optString("tags"));

        // A missing author becomes an empty AuthorDto, so the post's author is never left null
        // here.
        JSONObject jsonAuthor = jsonPost.optJSONObject("author");
        if (jsonAuthor != null) {
            AuthorDto author = PostParser.getAuthor(jsonAuthor);

            post.setAuthor(author);
        } else {
            post.setAuthor(new AuthorDto());
        }

        return post;
    }
}
