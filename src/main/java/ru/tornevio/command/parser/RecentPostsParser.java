/*
 * Builds PostDto objects from each object entry of "posts" in a recent-posts response, with id,
 * slug, url, decoded title, date, author and comment count. A missing "author" becomes an empty
 * AuthorDto. The author mapping is a private copy of PostParser.getAuthor, so changes to author
 * fields have to be made in each copy.
 */
package ru.tornevio.command.parser;

import android.text.Html;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.dto.AuthorDto;
import ru.tornevio.dto.PostDto;

/**
 * Parses "posts" with no "count" check and reads "thumbnail" instead of the md/lg pair. Tags and
 * the large thumbnail stay unset. A response without "posts" gives an empty list.
 */
public class RecentPostsParser implements Parser<ArrayList<PostDto>> {
	@Override
	public ArrayList<PostDto> parse(String response) throws JSONException {
		ArrayList<PostDto> result = new ArrayList<>();

		JSONObject jsonObjectResponse = new JSONObject(response);

		JSONArray responseJSON = jsonObjectResponse.optJSONArray("posts");

		for (int i = 0; responseJSON != null && i < responseJSON.length(); i++) {
            JSONObject json = responseJSON.optJSONObject(i);

            // Entries that are not JSON objects, such as numbers or null, are skipped without
            // affecting the others.
            if (json != null) {
                PostDto post = new PostDto();

                post.setId(json.optInt("id"));
                post.setSlug(json.optString("slug"));
                post.setUrl(json.optString("url"));
                // Html.fromHtml strips tags and decodes entities, e.g. "<b>New</b> &amp; hot"
                // becomes "New & hot".
                post.setTitle(Html.fromHtml(json.optString("title")).toString());
                post.setDate(json.optString("date"));

                JSONObject jsonAuthor = json.optJSONObject("author");
                if (jsonAuthor != null) {
                    AuthorDto author = getAuthor(jsonAuthor);
                    post.setAuthor(author);
                } else {
                    post.setAuthor(new AuthorDto());
                }

                // The comment count falls back to 0 when the key is missing or not numeric.
                post.setCommentCount(json.optInt("comment_count"));
                post.setThumbnail(json.optString("thumbnail"));

                result.add(post);
            }
        }

		return result;
	}

    /**
     * Every author field uses opt*, so a partial author object gives 0 or empty strings rather
     * than failing the post.
     */
    private AuthorDto getAuthor(JSONObject jsonAuthor) {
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
