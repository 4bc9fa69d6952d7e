package ru.tornevio.command.parser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.activity.CommentsActivity;
import ru.tornevio.dto.CommentDto;

/**
 * Builds a comment tree. Top-level comments go into the result list, and replies are attached to
 * their parent's children.
 */
public class CommentsParser implements Parser<CommentsActivity.CommentsResult> {
    private static final String JSON_NULL = "null";

    @Override
    public CommentsActivity.CommentsResult parse(String response) throws JSONException {
        ArrayList<CommentDto> result = new ArrayList<>();
        // Stays true when the response is "null" or has no "can_comment".
        Boolean canComment = true;

        // Если пост не содержит коментариев, то ответ будет содержать null значение
        if (!response.equals(JSON_NULL)) {
            JSONObject jsonResponse = new JSONObject(response);

            try {
                canComment = jsonResponse.getBoolean("can_comment");
            } catch (JSONException ex) {
                // Do nothing
            }

            JSONObject responseJSON = jsonResponse.optJSONObject("post");

            if (responseJSON != null) {
                JSONArray comments = responseJSON.optJSONArray("comments");

                // A post without "comments" gives no comments. A reply is placed only if its parent
                // came earlier in the array; otherwise it is dropped. Depth is the parent's depth
                // plus one, so a reply to a top-level comment gets level 1.
                for (int i = 0; comments != null && i < comments.length(); i++) {
                    JSONObject json = comments.optJSONObject(i);
                    if (json != null) {
                        CommentDto comment = new CommentDto();

                        comment.setId(json.optInt("id"));
                        comment.setContent(json.optString("content"));
                        comment.setDate(json.optString("date"));
                        comment.setAuthor(json.optString("name"));
                        comment.setParent(json.optInt("parent"));

                        // Если парент коммента равно 0, то это коммент первого уровня
                        if (comment.getParent() == 0) {
                            comment.setLvl(0);

                            // Помещаем коммент в общий список
                            result.add(comment);
                        } else {
                            CommentDto parent = findCommentById(result, comment.getParent());

                            if (parent != null) {
                                comment.setLvl(parent.getLvl() + 1);

                                parent.getChilds().add(comment);
                            }
                        }
                    }
                }
            }
        }

        return new CommentsActivity.CommentsResult(result, canComment);
    }

    /**
     * Depth-first search through the list and all nested children. Returns the first match, or
     * null.
     */
    private CommentDto findCommentById(ArrayList<CommentDto> list, int id) {
        for (CommentDto child : list) {
            if (child.getId() == id) {
                return child;
            }

            if (child.getChilds().size() == 0) {
                continue;
            }

            child = findCommentById(child.getChilds(), id);

            if (child != null) {
                return child;
            }
        }

        return null;
    }
}
