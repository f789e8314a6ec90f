/*
 * Checks MainActivity's routing. With no stored user id it starts LoginActivity. With one stored,
 * it starts HomeActivity and keeps a shared text in preferences.
 */
package com.jaldelia.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jaldelia.AppTestCase;
import com.jaldelia.managers.SharedPrefManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestCase {

    private String launch(Intent intent) {
        // Only create() is run, as the routing happens there; the next started activity shows
        // where it went.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).create().get();
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void routesToLoginOrHomeAndKeepsASharedText() {
        assertEquals(LoginActivity.class.getName(), launch(new Intent(Intent.ACTION_MAIN)));

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a secret");
        // A stored user id makes the same kind of launch route to Home.
        SharedPrefManager.getInstance().set("user_id", 7);
        assertEquals(HomeActivity.class.getName(), launch(share));
        // The shared text is kept in preferences under this key, not just in the started intent.
        assertEquals("a secret", SharedPrefManager.getInstance().get("shared_text_share_intent", ""));
    }
}
