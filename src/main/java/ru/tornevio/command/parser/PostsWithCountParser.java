/*
 * Parses a paged post list into PostsWithCount: the server's "count_total" plus the PostDto
 * entries of "posts", mapped the same way as in PostsParser. The total is read before the "count"
 * check, so it is filled even when the page is empty. The author mapping is another private copy
 * of PostParser.getAuthor.
 */
package ru.tornevio.command.parser;

import android.text.Html;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.dto.AuthorDto;
import ru.tornevio.dto.PostDto;

public class PostsWithCountParser implements Parser<PostsWithCountParser.PostsWithCount> {

    @Override
    public PostsWithCount parse(String response) throws JSONException {
        PostsWithCount result = new PostsWithCount();

        JSONObject jsonResponse = new JSONObject(response);

        Integer count = jsonResponse.optInt("count");
        // getLong, not optLong: a response without a numeric "count_total" throws JSONException,
        // so this is the one required field while every other read is optional.
        result.count_total = jsonResponse.getLong("count_total");

        // A "count" of 0 or absent returns early with the total set and an empty list, e.g.
        // {"count":0,"count_total":42} gives total 42 and no posts.
        if (count == null || count == 0) {
            return result;
        }

        JSONArray responseJSON = jsonResponse.optJSONArray("posts");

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
                    post.setThumbnail(json.optString("thumbnail_md"));
                    post.setThumbnail_large(json.optString("thumbnail_lg"));
                    post.setTags(json.optString("tags"));

                    // Only object entries are appended, so the list length can differ from
                    // "count".
                    result.posts.add(post);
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

    /**
     * Serializable result holder; the no-arg constructor starts at total 0 with an empty mutable
     * list that parse appends to, while the two-argument constructor assigns the given references
     * directly.
     */
    public static class PostsWithCount implements Serializable {
        public Long count_total;
        public ArrayList<PostDto> posts;

        public PostsWithCount() {
            count_total = new Long(0);
            posts = new ArrayList<>();
        }

        public PostsWithCount(Long count_total, ArrayList<PostDto> posts) {
            this.count_total = count_total;
            this.posts = posts;
        }
    }
}
