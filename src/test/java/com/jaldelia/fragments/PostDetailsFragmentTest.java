/*
 * Tests the post details screen reached from the feed: adding comments, liking and unliking both
 * the post and a comment, picking up new comments by polling, and the comment menu's remove,
 * report and report-and-hide. view() reads the post as the server returns it, so each UI action is
 * checked against server state. open() taps a feed row and waits for the details list, where row 0
 * is the post itself and later rows are its comments. Each test runs its steps in order on one
 * screen, so row positions and counts follow from the earlier steps.
 */
package com.jaldelia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldelia.AppTestCase;
import com.jaldelia.activities.HomeActivity;
import com.jaldelia.stub.StubClient;
import com.social.masq.R;

import java.time.Duration;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PostDetailsFragmentTest extends AppTestCase {

    /** The post as the client sees it at the server. */
    private static JSONObject view(StubClient c, int postId) {
        try {
            // The post sits under the "post" key of the api_view answer, and a parse failure fails
            // the test.
            return new JSONObject(c.get("posts/api_view/" + postId)).getJSONObject("post");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The first comment's like count at the server. */
    private static int commentLikes(StubClient c, int postId) {
        // Reads like_count from the comment at index 0, which in detailsAddCommentLikeAndPoll is
        // bob's "first".
        return view(c, postId).optJSONArray("comments").optJSONObject(0).optInt("like_count");
    }

    /** Taps the post at the feed position and waits for its details list to hold count rows. */
    private static ListView open(HomeActivity home, int position, int count) {
        ListView feed = home.findViewById(R.id.posts_list_view);
        // Passes a freshly built row view and id 0 to the list's item-click listener, as a tap on
        // that row would.
        feed.performItemClick(feed.getAdapter().getView(position, null, feed), position, 0);
        waitUntil("details", () -> home.getSupportFragmentManager().findFragmentByTag("post_details_fragment") != null);
        ListView list = home.getSupportFragmentManager().findFragmentByTag("post_details_fragment").getView().findViewById(R.id.post_comments_list_view);
        // The count includes the post row, so 2 means the post plus one comment.
        waitUntil("comments", () -> list.getAdapter().getCount() == count);
        return list;
    }

    private static void longPress(ListView list, int position) {
        // Calls the long-press listener directly with a freshly built row for that position.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, 0);
    }

    @Test
    public void detailsAddCommentLikeAndPoll() throws Exception {
        StubClient bob = client("bob");
        int postId = addPost(bob, "bob post");
        bob.post("comment/add/" + postId, "text", "first");

        HomeActivity home = startHome(login("alice"));
        // Bob's post is the only post, so it sits at feed position 1, and its details show the
        // post plus one comment.
        ListView list = open(home, 1, 2);
        assertEquals("bob post", row(list, 0, R.id.post_text));
        assertEquals("first", row(list, 1, R.id.txt_comment));

        EditText input = home.findViewById(R.id.comment_add);
        input.setText("  ");
        home.findViewById(R.id.comment_send).performClick();
        // A comment of only spaces is not sent; the input is disabled only while a send is in
        // progress.
        assertTrue("an empty comment is not sent", input.isEnabled());
        input.setText("hello");
        home.findViewById(R.id.comment_send).performClick();
        waitUntil("comment added", () -> list.getAdapter().getCount() == 3 && input.isEnabled());
        assertEquals("hello", row(list, 2, R.id.txt_comment));
        // comment_count counts both comments and leaves out the post.
        assertEquals("2", view(bob, postId).getString("comment_count"));

        // The like controls come from freshly built rows, and their click listeners act on the
        // same post and comment.
        TextView postLikes = list.getAdapter().getView(0, null, list).findViewById(R.id.txt_like_count);
        postLikes.performClick();
        waitUntil("post liked", () -> view(bob, postId).optInt("like_count") == 1);
        postLikes.performClick();
        waitUntil("post unliked", () -> view(bob, postId).optInt("like_count") == 0);
        TextView commentLikes = list.getAdapter().getView(1, null, list).findViewById(R.id.like_count);
        commentLikes.performClick();
        waitUntil("comment liked", () -> commentLikes(bob, postId) == 1);
        commentLikes.performClick();
        waitUntil("comment unliked", () -> commentLikes(bob, postId) == 0);

        bob.post("comment/add/" + postId, "text", "from bob");
        waitUntil("poll", () -> {
            // Each check moves the main looper clock on by 7.5 seconds, so the screen's periodic
            // refresh gets a chance to fetch bob's new comment.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7500));
            return list.getAdapter().getCount() == 4;
        });
        assertEquals("from bob", row(list, 3, R.id.txt_comment));
    }

    @Test
    public void commentMenuRemovesReportsAndHides() throws Exception {
        StubClient bob = client("bob"), carol = client("carol");
        int postId = addPost(bob, "bob post");
        addPost(carol, "carol post");
        client("alice").post("comment/add/" + postId, "text", "mine");
        bob.post("comment/add/" + postId, "text", "bob says");
        carol.post("comment/add/" + postId, "text", "carol says");

        Intent intent = login("alice");
        HomeActivity home = startHome(intent);
        // Carol's newer post is at feed position 1 and bob's at 2; the details list holds the post
        // plus three comments.
        ListView list = open(home, 2, 4);

        // Row 1 is alice's own comment, so the menu's confirm removes it.
        longPress(list, 1);
        tapInDialog(home, "CommentOperationsDialog", R.id.img_confirm_icon);
        waitUntil("own comment removed", () -> list.getAdapter().getCount() == 3);
        // The server's text fields list the post's text first, then the remaining comments, oldest
        // first.
        assertEquals(List.of("bob post", "bob says", "carol says"), StubClient.fields(bob.get("posts/api_view/" + postId), "text"));

        // Row 1 is now bob's comment; selection 1 leads to a report confirm.
        longPress(list, 1);
        tapInDialog(home, "CommentOperationsDialog", R.id.btn_selection_1);
        tapInDialog(home, "PostReportCommentDialog", R.id.img_confirm_icon);
        waitUntil("reported", () -> "Thank you, the comment was reported".equals(ShadowToast.getTextOfLatestToast()));

        longPress(list, 2);
        // Row 2 is carol's comment; selection 2 reports it and hides its author, so her post also
        // leaves the feed.
        tapInDialog(home, "CommentOperationsDialog", R.id.btn_selection_2);
        tapInDialog(home, "PostReportAndHideDialog", R.id.img_confirm_icon);
        waitUntil("author's comment hidden", () -> list.getAdapter().getCount() == 2);
        assertEquals("bob says", row(list, 1, R.id.txt_comment));

        // A second Home with the same login reloads the feed, which now holds the header and bob's
        // post only.
        ListView feed = startHome(intent).findViewById(R.id.posts_list_view);
        assertEquals("carol's post is gone", 2, feed.getAdapter().getCount());
        assertEquals("bob post", row(feed, 1, R.id.post_text));
    }
}
