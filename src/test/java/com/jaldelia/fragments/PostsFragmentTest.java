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

    private static String relationOf(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt_relation_info)).getText().toString();
    }

    private static void pull(ListView list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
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
        assertEquals(21, list.getAdapter().getCount());
        assertEquals("Friend of a friend", relationOf(list, 1));
        assertEquals("Friend", relationOf(list, 2));

        addPost(bob, "newest");
        pull(list);
        waitUntil("refresh", () -> list.getAdapter().getCount() == 22);

        list.setSelection(21);
        waitUntil("older posts", () -> list.getAdapter().getCount() == 24);
        assertEquals("bob 1", ((TextView) list.getAdapter().getView(23, null, list).findViewById(R.id.post_text)).getText().toString());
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
