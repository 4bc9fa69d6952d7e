/*
 * Turns a post-list response into PostDto objects, one per object entry in "posts", each with
 * author, comment count, medium and large thumbnails and tags. Unlike PostParser it leaves content
 * unset. The author mapping is a private copy of PostParser.getAuthor, so a change to author
 * fields must be made in both.
 */
package ru.tornevio.command.parser;

import android.text.Html;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.dto.AuthorDto;
import ru.tornevio.dto.PostDto;

public class PostsParser implements Parser<ArrayList<PostDto>> {

    private boolean xbox = false;

    public PostsParser() {

    }

    public PostsParser(boolean xbox) {
        this.xbox = xbox;
    }

	@Override
	public ArrayList<PostDto> parse(String response) throws JSONException {
		ArrayList<PostDto> result = new ArrayList<>();

		JSONObject jsonResponse = new JSONObject(response);

		// optInt gives 0 for a missing or non-numeric "count", and that returns an empty list
		// without reading "posts", e.g. a response holding only {"posts":[...]} yields nothing.
		Integer count = jsonResponse.optInt("count");
		if (count == null || count == 0) {
			return result;
		}

		JSONArray responseJSON = jsonResponse.optJSONArray("posts");

        // A missing "posts" array gives an empty list, and entries that are not objects are
        // skipped, so the list may be shorter than "count".
        if (responseJSON != null) {
            for (int i = 0; i < responseJSON.length(); i++) {
                JSONObject json = responseJSON.optJSONObject(i);

                if (json != null) {
                    PostDto post = new PostDto();

                    post.setId(json.optInt("id"));
                    post.setSlug(json.optString("slug"));
                    post.setUrl(json.optString("url"));
                    post.setTitle(Html.fromHtml(json.optString("title")).toString());
                    post.setDate(json.optString("date"));

                    JSONObject jsonAuthor = json.optJSONObject("author");
                    if (jsonAuthor != null) {
                        AuthorDto author = getAuthor(jsonAuthor);

                        post.setAuthor(author);
                    } else {
                        post.setAuthor(new AuthorDto());
                    }

                    post.setCommentCount(json.optInt("comment_count"));
					// "thumbnail_md" fills the normal thumbnail and "thumbnail_lg" the large one;
					// absent keys give empty strings.
					post.setThumbnail(json.optString("thumbnail_md"));
					post.setThumbnail_large(json.optString("thumbnail_lg"));
                    post.setTags(json.optString("tags"));

					result.add(post);
				}
			}
		}
		return result;
	}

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
