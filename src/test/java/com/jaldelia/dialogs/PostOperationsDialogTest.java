/*
 * Drives the per-post menu on the home feed end to end. Alice sees posts by carol, bob and
 * herself, then shares bob's post, subscribes and unsubscribes, reports it, flags carol's post so
 * it leaves the feed, and removes her own. Each action opens the menu through menu(), taps a
 * button in the dialog found by its tag, and waits until a toast, the feed count or the server
 * state read back through StubClient shows the effect. All steps run on one feed, so later row
 * positions depend on earlier removals.
 */
package com.jaldelia.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.jaldelia.AppTestCase;
import com.jaldelia.activities.HomeActivity;
import com.jaldelia.stub.StubClient;
import com.social.masq.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PostOperationsDialogTest extends AppTestCase {

    /** Taps the menu button of the feed row at position (0 is the pull-to-refresh header). */
    private static void menu(HomeActivity home, int position) {
        ListView feed = home.findViewById(R.id.posts_list_view);
        // getView with no recycled view builds a fresh row bound to that post, and clicking its
        // menu button opens the same menu as a tap on the visible row.
        feed.getAdapter().getView(position, null, feed).findViewById(R.id.post_pop_over).performClick();
    }

    @Test
    public void postMenuSharesSubscribesFlagsBlocksAndRemoves() throws Exception {
        StubClient bob = client("bob");
        addPost(client("carol"), "carol post");
        int bobs = addPost(bob, "bob post");
        addPost(client("alice"), "my post");

        HomeActivity home = startHome(login("alice"));
        ListView feed = home.findViewById(R.id.posts_list_view);
        // Four rows: the refresh header at 0, then the three posts newest first, so alice's own
        // post is at 1, bob's at 2 and carol's at 3.
        assertEquals(4, feed.getAdapter().getCount());

        menu(home, 2);
        tapInDialog(home, "PostOperationsDialog", R.id.btn_share);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the base URL followed by the post id, then the post text in quotes on
        // a new line; for post id 7 it would be base_url + "7\n\"bob post\"".
        assertEquals(home.getString(R.string.base_url) + bobs + "\n\"bob post\"", share.getStringExtra(Intent.EXTRA_TEXT));

        // The app's own session, to read what the server keeps for alice.
        StubClient me = appClient();
        menu(home, 2);
        tapInDialog(home, "PostOperationsDialog", R.id.btn_subscribe);
        // Subscribing takes no confirmation, and the server's user_subscribed flag for alice turns
        // to "1".
        waitUntil("subscribed", () -> "1".equals(StubClient.field(me.get("posts/api_view/" + bobs), "user_subscribed")));
        menu(home, 2);
        // On a post already subscribed, the same button opens a confirm dialog, so unsubscribing
        // takes a second tap.
        tapInDialog(home, "PostOperationsDialog", R.id.btn_subscribe);
        tapInDialog(home, "SubscribePostDialog", R.id.img_confirm_icon);
        waitUntil("unsubscribed", () -> "0".equals(StubClient.field(me.get("posts/api_view/" + bobs), "user_subscribed")));

        menu(home, 2);
        tapInDialog(home, "PostOperationsDialog", R.id.btn_flag);
        tapInDialog(home, "flg", R.id.button2);
        waitUntil("reported", () -> "Thank you, the post was reported".equals(ShadowToast.getTextOfLatestToast()));

        menu(home, 3);
        tapInDialog(home, "PostOperationsDialog", R.id.btn_flag);
        tapInDialog(home, "flg", R.id.button5);
        // This flag choice also hides the post, so the feed drops to three rows.
        waitUntil("carol's post gone", () -> feed.getAdapter().getCount() == 3);

        menu(home, 1);
        tapInDialog(home, "PostOperationsDialog", R.id.btn_remove);
        tapInDialog(home, "RemovePostDialog", R.id.img_confirm_icon);
        waitUntil("own post gone", () -> feed.getAdapter().getCount() == 2);
        // With alice's post gone, bob's post moves up to position 1.
        assertEquals("bob post", row(feed, 1, R.id.post_text));
    }
}
