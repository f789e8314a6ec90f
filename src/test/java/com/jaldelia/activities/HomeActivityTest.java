/*
 * Runs Home's feed against posts made by other stub users. The first-like tutorial must show only
 * on the very first like, even in a fresh Home, and every like must reach the server. A
 * recreation, as on rotation, must keep a single PostsFragment and the open post details. A report
 * dialog left open over a recreation must still act on the new screen.
 */
package com.jaldelia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.jaldelia.AppTestCase;
import com.jaldelia.fragments.PostsFragment;
import com.jaldelia.stub.StubClient;
import com.social.masq.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeActivityTest extends AppTestCase {

    /**
     * Scrolls to the row and waits until it is laid out, because getChildAt counts from the first
     * visible row. It then taps the like count and gives the main looper one more pass.
     */
    private static void like(HomeActivity home, int position) {
        ListView list = home.findViewById(R.id.posts_list_view);
        list.setSelection(position);
        waitUntil("row shown", () -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.txt_like_count).performClick();
        // A condition that always holds makes waitUntil return after one idle of the main looper.
        waitUntil("idle", () -> true);
    }

    @Test
    public void onlyTheFirstLikeEverShowsTheTutorial() {
        StubClient bob = client("bob");
        // Three posts so that each like below goes to a different post.
        for (int i = 1; i <= 3; i++) {
            addPost(bob, "bob " + i);
        }
        Intent intent = login("alice");
        HomeActivity home = startHome(intent);
        like(home, 1);
        DialogFragment tutorial = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("FirstLikeTutorialDialog");
        assertNotNull(tutorial);
        tutorial.getDialog().findViewById(R.id.img_close_icon).performClick();
        like(home, 2);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("FirstLikeTutorialDialog"));

        // A new Home from the same login intent; the tutorial must not show again there.
        HomeActivity again = startHome(intent);
        like(again, 3);
        assertNull(again.getSupportFragmentManager().findFragmentByTag("FirstLikeTutorialDialog"));
        // Bob sees a like count of 1 on each of the three posts, so every like reached the server
        // once.
        waitUntil("likes at the server", () -> StubClient.fields(bob.get("feed/get/0/1"), "like_count").equals(List.of("1", "1", "1")));
    }

    @Test
    public void aRotationKeepsOneListTheOpenPostAndTheReportMenu() {
        addPost(client("carol"), "carol post");
        addPost(client("bob"), "bob post");
        // The controller is kept so recreate can stand in for a rotation of the same screen.
        ActivityController<HomeActivity> rotating = Robolectric.buildActivity(HomeActivity.class, login("alice")).setup();
        ListView feed = rotating.get().findViewById(R.id.posts_list_view);
        // Two posts plus the extra row give 3.
        waitUntil("feed", () -> feed.getAdapter().getCount() == 3);
        feed.performItemClick(feed.getAdapter().getView(1, null, feed), 1, 0);
        waitUntil("details", () -> rotating.get().getSupportFragmentManager().findFragmentByTag(HomeActivity.POST_DETAILS_FRAGMENT_TAG) != null);

        HomeActivity home = rotating.recreate().get();
        // Exactly one PostsFragment must exist after recreation, so the restored list is not
        // joined by a second one.
        assertEquals(1, home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PostsFragment).count());
        // Back must close the details and leave Home open.
        home.onBackPressed();
        waitUntil("list again", () -> home.getSupportFragmentManager().findFragmentByTag(HomeActivity.POST_DETAILS_FRAGMENT_TAG) == null);
        assertEquals(false, home.isFinishing());

        // The report menu, open over a rotation, acts on the new screen.
        ListView list = home.findViewById(R.id.posts_list_view);
        waitUntil("feed again", () -> list.getAdapter().getCount() == 3);
        // Row 2 is carol's post, as the last wait expects her post to be gone after the flag.
        list.getAdapter().getView(2, null, list).findViewById(R.id.post_pop_over).performClick();
        tapInDialog(home, "PostOperationsDialog", R.id.btn_flag);
        shownDialog(home, "flg");
        // Recreated while the "flg" dialog is open; the button is tapped in the dialog the new
        // screen restored.
        HomeActivity again = rotating.recreate().get();
        tapInDialog(again, "flg", R.id.button5);
        ListView after = again.findViewById(R.id.posts_list_view);
        waitUntil("carol's post gone", () -> after.getAdapter().getCount() == 2);
    }
}
