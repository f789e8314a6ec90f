/*
 * Checks the home feed list: which posts appear and how their relation is labeled,
 * pull-to-refresh, loading older posts on reaching the end, and the no-connection screen that
 * retries on tap. pull() simulates the drag gesture with raw touch events, and waitUntil polls
 * until the adapter count reflects each server answer.
 */
package com.jaldelia.fragments;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldelia.AppTestCase;
import com.jaldelia.activities.HomeActivity;
import com.jaldelia.stub.StubClient;
import com.social.masq.R;

import org.junit.Test;

public class PostsFragmentTest extends AppTestCase {

    private static void pull(ListView list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
        // Down at y 10, a move to y 400 and up there make a 390-pixel downward drag over 200 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    @Test
    public void feedShowsFriendsPostsRefreshesAndPages() {
        StubClient bob = client("bob");
        for (int i = 1; i <= 21; i++) {
            addPost(bob, "bob " + i);
        }
        addPost(client("carol"), "carol");

        HomeActivity home = startHome(login("alice"));
        ListView list = home.findViewById(R.id.posts_list_view);
        // 22 posts exist, but the first page holds 20 of them plus the header, giving 21 rows.
        assertEquals(21, list.getAdapter().getCount());
        assertEquals("Friend of a friend", row(list, 1, R.id.txt_relation_info));
        // Carol's post is the newest at row 1 and is labeled a friend of a friend, while bob's
        // posts read Friend.
        assertEquals("Friend", row(list, 2, R.id.txt_relation_info));

        addPost(bob, "newest");
        pull(list);
        waitUntil("refresh", () -> list.getAdapter().getCount() == 22);

        // Selecting the last row loads the next page, which holds the two oldest posts: 21 posts
        // plus the new one make 23, plus the header gives 24 rows.
        list.setSelection(21);
        waitUntil("older posts", () -> list.getAdapter().getCount() == 24);
        // The oldest post comes last.
        assertEquals("bob 1", row(list, 23, R.id.post_text));
    }

    @Test
    public void noConnectionScreenRetriesOnTap() throws Exception {
        Intent intent = login("alice");
        server.stop();
        HomeActivity home = startHome(intent);
        TextView middle = home.findViewById(R.id.txt_no_post_middle_text);
        assertEquals(home.getString(R.string.please_check_connection), middle.getText().toString());

        // A fresh server answers, though it doesn't know alice: the retry shows an empty feed.
        startServer();
        home.findViewById(R.id.txt_no_post_middle).performClick();
        waitUntil("retry answered", () -> middle.getText().toString().equals(home.getString(R.string.share_what_you_think)));
    }
}
