/*
 * Tests the comments screen on Robolectric against the shared StubServer: opening a thread from a
 * post link, sending comments and replies, arriving from a reply push, failing offline, inline
 * images and closed posts. Each test reads state from the rows the adapter builds, the comments
 * the server recorded for a post, and the PostDto stored through DatabaseHelper. Screen titles
 * carry the comment count in its Russian plural form, following the same rules as Tools.nget_text.
 */
package ru.tornevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.tornevio.activity.AuthTabActivity;
import ru.tornevio.activity.CommentsActivity;
import ru.tornevio.activity.ShowNewsActivity;
import ru.tornevio.command.CommandExecutor;
import ru.tornevio.command.GetLoginCommand;
import ru.tornevio.command.GetSendCommentCommand;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.dto.PostDto;
import stubserver.StubServer;

/** Read a post's comments, write a comment or a reply. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    private final Phone phone = new Phone();

    /** Opens post {@code id} from a site link, then its comments from the reader's counter. */
    private void openComments(int id) {
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ShowNewsActivity.LINK + "/?p=" + id)));
        phone.click(R.id.comments_counter);
    }

    private String title() {
        return ((TextView) phone.view(R.id.ab_text)).getText().toString();
    }

    /** The row the list shows at {@code position}. */
    private View row(int position) {
        ListView list = phone.view(R.id.comments_list);
        // A null convertView makes the adapter build a new row, so the result does not depend on
        // which rows the ListView has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private String rowText(int position) {
        return ((TextView) row(position).findViewById(R.id.comment_content)).getText().toString();
    }

    private PostDto stored(int id) throws Exception {
        // Reads the post row straight from the ORMLite DAO, so the checks see what the app saved,
        // not what it shows.
        return OpenHelperManager.getHelper(phone.app, DatabaseHelper.class).getPostDao().queryForId(id);
    }

    private List<StubServer.Comment> serverComments(int postId) {
        // The tests take index 4 as the comment just sent, relying on the server keeping a post's
        // comments in the order they arrived.
        return Phone.server().comments().stream().filter(c -> c.postId() == postId).toList();
    }

    /** A session on the server; the start's session check then stores the user. */
    private void loggedInAs(String login, String password) {
        // Runs the login command directly, without the UI, before any screen is opened.
        new CommandExecutor().executeCommand(phone.app, new GetLoginCommand(login, password));
    }

    @Test
    public void counterOpensThreadWithRepliesIndentedUnderParents() throws Exception {
        openComments(112);

        assertTrue(phone.top() instanceof CommentsActivity);
        // 4 takes the few form.
        assertEquals("4 комментария", title());
        assertEquals("Наконец-то!", rowText(0));
        assertEquals("Посмотрим, что будет с ценами.", rowText(1));
        assertEquals("Дешёвыми точно не будут.", rowText(2));
        assertEquals("А когда продажи?", rowText(3));
        assertEquals("Аноним", ((TextView) row(3).findViewById(R.id.comment_author)).getText().toString());
        int top = row(0).findViewById(R.id.comment_item_layout).getPaddingLeft();
        int reply = row(1).findViewById(R.id.comment_item_layout).getPaddingLeft();
        int replyToReply = row(2).findViewById(R.id.comment_item_layout).getPaddingLeft();
        // Padding grows with depth, so the top-level row, the reply and the reply to that reply
        // must be strictly increasing.
        assertTrue(top < reply && reply < replyToReply);
        assertEquals(View.GONE, row(0).findViewById(R.id.comment_item_level_layout).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.comment_item_level_layout).getVisibility());
        // Row 3 is another top-level comment, back at the first row's padding.
        assertEquals(top, row(3).findViewById(R.id.comment_item_layout).getPaddingLeft());
        // Opening the thread marks the post as having its comments read and stores the thread's
        // count.
        assertTrue(stored(112).getIsReadingComment());
        assertEquals(4, (int) stored(112).getCommentCount());
    }

    @Test
    public void guestIsAskedToLogInThenSendsCommentAndSeesItInThread() throws Exception {
        openComments(112);
        phone.type(R.id.send_comment_input, "Жду обзор");
        phone.click(R.id.send_comment_button);

        assertEquals(phone.app.getString(R.string.dialog_title_auth),
                ((TextView) phone.dialog().findViewById(R.id.custom_dialog_title)).getText().toString());
        // Nothing reaches the server until the guest logs in.
        assertEquals(4, serverComments(112).size());
        phone.tapInDialog(R.id.custom_dialog_yes_button);
        assertTrue(phone.top() instanceof AuthTabActivity);
        phone.type(R.id.auth_email, "maria");
        phone.type(R.id.auth_password, "qwerty2");
        phone.click(R.id.auth_button_auth);
        assertTrue(phone.top() instanceof CommentsActivity);
        // The typed text survives the trip through the login screen, so a second tap sends it.
        phone.click(R.id.send_comment_button);

        StubServer.Comment sent = serverComments(112).get(4);
        assertEquals("Жду обзор", sent.content());
        assertEquals("maria", sent.name());
        assertEquals("maria@example.com", sent.email());
        assertEquals("a1b2c3d4e5f60718", sent.uuid());
        // parent 0 marks a top-level comment.
        assertEquals(0, sent.parent());
        // 5 takes the many form.
        assertEquals("5 комментариев", title());
        assertEquals("Жду обзор", rowText(4));
        // The input is cleared only after a send succeeds.
        assertEquals("", ((TextView) phone.view(R.id.send_comment_input)).getText().toString());
        assertEquals(5, (int) stored(112).getCommentCount());
        phone.back();
        // Back on the post, its counter shows the new count as well.
        assertEquals("5", ((TextView) phone.view(R.id.comments_counter)).getText().toString());
    }

    @Test
    public void replyToTappedCommentGoesUnderIt() {
        loggedInAs("ivan", "secret1");
        openComments(109);

        // Tapping a row opens a reply box for that comment and hides the main add block until the
        // reply is sent.
        row(1).performClick();
        phone.settle();
        assertEquals(View.GONE, phone.view(R.id.comment_add_block).getVisibility());
        phone.type(R.id.answer_text, "Спасибо!");
        phone.click(R.id.answer_button);

        StubServer.Comment sent = serverComments(109).get(2);
        assertEquals("Спасибо!", sent.content());
        // The reply's parent is the id of the tapped comment, 7 on the server.
        assertEquals(7, sent.parent());
        assertEquals("ivan", sent.name());
        assertEquals("ivan@example.com", sent.email());
        assertEquals("3 комментария", title());
        assertEquals("Спасибо!", rowText(2));
        // The reply is drawn deeper than its parent.
        assertTrue(row(2).findViewById(R.id.comment_item_layout).getPaddingLeft()
                > row(1).findViewById(R.id.comment_item_layout).getPaddingLeft());
        assertEquals(View.VISIBLE, phone.view(R.id.comment_add_block).getVisibility());
    }

    @Test
    public void replyNotificationScrollsToCommentAndBackOpensPost() {
        // All three extras are passed as strings, not numbers.
        Intent push = new Intent(phone.app, CommentsActivity.class)
                .putExtra(CommentsActivity.EXTRA_CID, "3").putExtra(CommentsActivity.EXTRA_PID, "112")
                .putExtra(CommentsActivity.EXTRA_RID, "1");
        phone.open(push);

        assertEquals("4 комментария", title());
        // The list scrolls smoothly to the pushed comment, at row 3.
        assertEquals(3, shadowOf((ListView) phone.view(R.id.comments_list)).getSmoothScrolledPosition());
        // Opened straight from a push, back leads to the post itself instead of leaving the app.
        phone.back();
        assertTrue(phone.top() instanceof ShowNewsActivity);
        assertTrue(phone.screen().contains("Android для очков дополненной реальности"));

        // A comment gone from the thread: its root is shown instead.
        phone.open(push.putExtra(CommentsActivity.EXTRA_CID, "99").putExtra(CommentsActivity.EXTRA_RID, "2"));
        // For this thread that root is at row 2.
        assertEquals(2, shadowOf((ListView) phone.view(R.id.comments_list)).getSmoothScrolledPosition());
    }

    @Test
    public void replyNotificationOfflineForAPostNotStoredShowsTheLoadingError() {
        // Offline, and with post 112 never stored, the thread cannot load.
        phone.network(false);
        phone.open(new Intent(phone.app, CommentsActivity.class).putExtra(CommentsActivity.EXTRA_CID, "3")
                .putExtra(CommentsActivity.EXTRA_PID, "112").putExtra(CommentsActivity.EXTRA_RID, "1"));

        assertTrue(phone.top() instanceof CommentsActivity);
        assertTrue(phone.screen().contains(phone.app.getString(R.string.label_loading_error)));
        // No add block is offered when the thread failed to load.
        assertEquals(View.GONE, phone.view(R.id.comment_add_block).getVisibility());
    }

    @Test
    public void emptyCommentIsRefusedAndOfflineSendKeepsText() {
        loggedInAs("ivan", "secret1");
        openComments(112);

        // Text made only of spaces counts as empty.
        phone.type(R.id.send_comment_input, "  ");
        phone.click(R.id.send_comment_button);
        assertEquals("Введите комментарий", phone.toasts.get(phone.toasts.size() - 1));

        phone.network(false);
        phone.type(R.id.send_comment_input, "Без сети");
        phone.click(R.id.send_comment_button);
        // A send that fails for lack of network keeps the typed text and leaves both controls
        // enabled for a retry, while the server still holds only the first 4 comments.
        assertEquals(phone.app.getString(R.string.error_connection), phone.toasts.get(phone.toasts.size() - 1));
        assertEquals("Без сети", ((TextView) phone.view(R.id.send_comment_input)).getText().toString());
        assertTrue(phone.view(R.id.send_comment_button).isEnabled());
        assertTrue(phone.view(R.id.send_comment_input).isEnabled());
        assertEquals(4, serverComments(112).size());
    }

    @Test
    public void imageInCommentShowsOnceLoaded() {
        loggedInAs("ivan", "secret1");
        // Posts a comment with an img tag before the screen opens, so it becomes the third comment
        // of post 109, at row 2.
        new CommandExecutor().executeCommand(phone.app, new GetSendCommentCommand("ivan", "ivan@example.com",
                "Вот он: <img src=\"" + Phone.server().url() + "img/thumb.jpg\">", "a1b2c3d4e5f60718", 109, 0));
        openComments(109);

        // Images load asynchronously, so the loop runs until the span holds the 240-pixel-wide
        // bitmap instead of a placeholder.
        phone.settleUntil(() -> image().getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image().getDrawable()).getBitmap().getWidth() == 240);

        Rect bounds = image().getDrawable().getBounds();
        assertEquals(240, ((BitmapDrawable) image().getDrawable()).getBitmap().getWidth());
        // Nonzero bounds show the drawable was sized after loading; with empty bounds it would
        // draw nothing.
        assertTrue(bounds.width() > 0 && bounds.height() > 0);
    }

    private ImageSpan image() {
        Spanned text = (Spanned) ((TextView) row(2).findViewById(R.id.comment_content)).getText();
        // Takes the first ImageSpan of row 2's comment text.
        return text.getSpans(0, text.length(), ImageSpan.class)[0];
    }

    @Test
    public void closedPostShowsNoticeInsteadOfAddBlock() {
        loggedInAs("ivan", "secret1");
        openComments(105);

        // 1 takes the one form.
        assertEquals("1 комментарий", title());
        // For a closed post a notice replaces the add block, and rows have no click listener for
        // replies.
        assertEquals(View.VISIBLE, phone.view(R.id.cant_comment_layout).getVisibility());
        assertEquals(View.GONE, phone.view(R.id.comment_add_block).getVisibility());
        assertFalse(row(0).hasOnClickListeners());
    }
}
