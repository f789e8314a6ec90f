/*
 * Checks that bob's comment on alice's post raises the notification badge on Home, is listed in
 * the notifications grid with the post's text, and when tapped opens that post's details and
 * clears the badge. The waits poll until the grid, and then the details fragment, have loaded.
 */
package com.jaldelia.fragments;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.TextView;

import com.jaldelia.AppTestCase;
import com.jaldelia.activities.HomeActivity;
import com.social.masq.R;

import org.junit.Test;

public class NotificationsFragmentTest extends AppTestCase {

    @Test
    public void aCommentOnMyPostIsNotifiedAndOpensThePost() {
        int postId = addPost(client("alice"), "my secret");
        client("bob").post("comment/add/" + postId, "text", "nice one");

        HomeActivity home = startHome(login("alice"));
        TextView badge = home.findViewById(R.id.title_bar_notification_count);
        // One comment by another user gives a badge of "1".
        assertEquals("1", badge.getText().toString());

        home.findViewById(R.id.title_bar_notification).performClick();
        GridView grid = home.findViewById(R.id.gridview_holder);
        waitUntil("notification listed", () -> grid.isShown() && grid.getChildCount() == 1);
        assertEquals("my secret", ((TextView) grid.getChildAt(0).findViewById(R.id.post_text)).getText().toString());

        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        waitUntil("post opened", () -> {
            PostDetailsFragment details = (PostDetailsFragment) home.getSupportFragmentManager().findFragmentByTag("post_details_fragment");
            return details != null && details.getView() != null && details.getView().isShown()
                    && "my secret".equals(((TextView) details.getView().findViewById(R.id.post_text)).getText().toString());
        });
        // Once the notified post is opened, the badge text is empty rather than showing 0.
        assertEquals("", badge.getText().toString());
    }
}
