/*
 * Methods for keeping, restoring from an Intent, and going back to a previously shown post.
 */
package ru.tornevio.activity.news;

import android.content.Intent;

import ru.tornevio.dto.PostDto;

public interface CanReturnToPreviousNewsInterface {
    void setPreviousPost(PostDto previousPost);
    PostDto getPreviousPost();
    void onBackPressed();
    void getPreviousPostFromIntent(Intent intent);
}
