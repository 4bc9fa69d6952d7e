/*
 * Builds a full PostDto, including content, from the "post" object of a response or from a JSON
 * object already parsed. The string overload only unwraps "post" and delegates to the JSONObject
 * overload, and the static getAuthor is also called by PostContentParser. Missing fields fall back
 * to 0 or empty strings, and a missing "author" gets an empty AuthorDto, so the author is never
 * null.
 */
package ru.tornevio.command.parser;

import android.text.Html;

import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.dto.AuthorDto;
import ru.tornevio.dto.PostDto;
import ru.tornevio.util.SLog;

public class PostParser implements Parser<PostDto> {
    @Override
    public PostDto parse(String response) throws JSONException {
        JSONObject jsonObjectResponse = new JSONObject(response);
        JSONObject responseJSON = jsonObjectResponse.optJSONObject("post");

        // A response without a "post" object returns null rather than throwing, so callers must
        // check the result.
        if (responseJSON != null) {
            return parse(responseJSON);
        }

        return null;
    }

    public PostDto parse(JSONObject json) {
        PostDto post = new PostDto();

        post.setId(json.optInt("id"));
        post.setSlug(json.optString("slug"));
        post.setUrl(json.optString("url"));
        // The title is HTML-decoded to plain text, e.g. "A &amp; B" becomes "A & B".
        post.setTitle(Html.fromHtml(json.optString("title")).toString());
        post.setDate(json.optString("date"));
        post.setContent(json.optString("content"));

        JSONObject jsonAuthor = json.optJSONObject("author");
        if (jsonAuthor != null) {
            AuthorDto author = getAuthor(jsonAuthor);

            post.setAuthor(author);
        } else {
            post.setAuthor(new AuthorDto());
        }

        post.setCommentCount(json.optInt("comment_count"));
        post.setThumbnail(json.optString("thumbnail"));
        post.setTags(json.optString("tags"));
        SLog.d("HITECH", "PostParser tags: " + json.optString("tags"));

        return post;
    }

    /**
     * PostContentParser also calls this; every field uses opt*, so missing keys give 0 or "".
     */
    public static AuthorDto getAuthor(JSONObject jsonAuthor) {
        AuthorDto author = new AuthorDto();
        author.setId(jsonAuthor.optInt("id"));
        author.setSlug(jsonAuthor.optString("slug"));
        author.setName(jsonAuthor.optString("name"));
        author.setFirst_Name(jsonAuthor.optString("first_name"));
        author.setLast_Name(jsonAuthor.optString("last_name"));
        author.setNickname(jsonAuthor.optString("nickname"));
        author.setUrl(jsonAuthor.optString("url"));
        author.setDescription(jsonAuthor.optString("description"));
        return author;
    }

}
