/*
 * Tests LoginActivity's Facebook sign-in against the stub server. Each token must get its own user
 * id, and a cancelled sign-in is asked once more and then dropped. A stored API key that the
 * server holds for another user must be replaced. The about panel slides in, and back closes it.
 */
package com.jaldelia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.jaldelia.AppTestCase;
import com.jaldelia.managers.SharedPrefManager;
import com.social.masq.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTestCase {

    @Test
    public void eachFacebookTokenIsItsOwnUser() {
        login("alice");
        int alice = userId();
        assertNotEquals(0, alice);

        // Removing only user_id makes the next login a new one, while api_key and the other stored
        // values stay.
        SharedPrefManager.getInstance().remove("user_id");
        login("bob");
        assertNotEquals(alice, userId());
    }

    @Test
    public void aCancelledSignInIsAskedOnceMoreThenGivenUp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_facebook_button).performClick();
        // Each pass answers the request started just before it: the first cancel starts one more
        // sign-in, and the second ends it.
        for (int i = 0; i < 2; i++) {
            Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
            shadowOf(login).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        }
        // After the second cancel no third request is started.
        assertEquals(null, shadowOf(login).getNextStartedActivityForResult());
        assertEquals(View.GONE, login.findViewById(R.id.login_loading_overlay).getVisibility());
        // 0 is the default that userId falls back to, so no user was stored.
        assertEquals(0, userId());
    }

    @Test
    public void aKeyHeldByAnotherUserIsReplacedAndSentAgain() {
        login("alice");
        // This key stays stored while bob logs in, so the app sends alice's key for bob.
        String aliceKey = SharedPrefManager.getInstance().get("api_key", "");
        // The phone still holds the key that the server knows as alice's.
        SharedPrefManager.getInstance().remove("user_id");
        login("bob");
        // The stored key must now differ from alice's.
        assertTrue(!aliceKey.equals(SharedPrefManager.getInstance().get("api_key", "")));
    }

    @Test
    public void theAboutPanelSlidesInAndBackClosesIt() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.never_post_holder).performClick();
        // Advances the main looper's clock by a second so the slide animation finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(login.findViewById(R.id.about_holder).isShown());
        assertEquals(View.GONE, login.findViewById(R.id.phone_holder).getVisibility());

        // Back must close the panel, not the activity.
        login.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(login.isFinishing());
        assertEquals(View.GONE, login.findViewById(R.id.about_holder).getVisibility());
    }
}
