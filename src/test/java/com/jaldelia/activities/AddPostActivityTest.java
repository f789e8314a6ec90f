/*
 * Drives a new text post from Home through AddPostActivity against the stub server. An empty send
 * is refused with a toast; then text, colour and pattern taps are sent, read back by a second
 * user, and Home reloads its feed once it is handed the OK result.
 */
package com.jaldelia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.jaldelia.AppTestCase;
import com.social.masq.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AddPostActivityTest extends AppTestCase {

    @Test
    public void textPostWithColorAndPatternReachesTheServerAndTheFeed() throws Exception {
        HomeActivity home = startHome(login("alice"));
        home.findViewById(R.id.btn_add_post).performClick();
        Intent addPost = shadowOf(home).getNextStartedActivityForResult().intent;
        AddPostActivity add = Robolectric.buildActivity(AddPostActivity.class, addPost).setup().get();

        // With the text box still empty, the send must only show the toast and leave the screen
        // open.
        add.findViewById(R.id.btn_send_post).performClick();
        assertEquals(add.getString(R.string.you_must_write_something), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.add_post_text)).setText("my secret");
        // Two colour taps and one pattern tap; the asserts below expect colour 3 and pattern 2 at
        // the server.
        add.findViewById(R.id.btn_post_color).performClick();
        add.findViewById(R.id.btn_post_color).performClick();
        add.findViewById(R.id.btn_post_pattern).performClick();
        add.findViewById(R.id.btn_send_post).performClick();
        waitUntil("post sent", add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Another user reads the feed straight from the server, so the check does not depend on
        // the app's own list.
        JSONObject post = new JSONObject(client("bob").get("feed/get/0/1")).getJSONArray("posts").getJSONObject(0);
        assertEquals("my secret", post.getString("text"));
        assertEquals(3, post.getInt("color"));
        assertEquals(2, post.getInt("pattern"));

        // Home reloads only when it gets this result. The adapter counts one row more than there
        // are posts, as the other feed tests also expect, so a count of 2 means the new post is
        // listed.
        shadowOf(home).receiveResult(addPost, Activity.RESULT_OK, null);
        ListView list = home.findViewById(R.id.posts_list_view);
        waitUntil("feed reloaded", () -> list.getAdapter().getCount() == 2);
    }
}
