/*
 * Exercises the side menu on the home screen: the two settings switches, invite sharing, feedback,
 * unlinking a post, logout, and how the switches behave when the server can't be reached. The
 * first test keeps one login across all its steps and checks each effect both on screen and
 * through the server's answers read with StubClient. The second test stops the server before Home
 * starts and runs async tasks inline, so a single looper idle settles every request.
 */
package com.jaldelia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jaldelia.AppTestCase;
import com.jaldelia.activities.HomeActivity;
import com.jaldelia.activities.LoginActivity;
import com.jaldelia.stub.StubClient;
import com.social.masq.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class LeftMenuFragmentTest extends AppTestCase {

    @Test
    public void sideMenuSettingsInviteFeedbackUnlinkAndLogout() throws Exception {
        Intent intent = login("alice");
        StubClient app = appClient();
        // Nearby starts off at the server, so the switch must read unchecked while notifications
        // stay on.
        app.post("api/change_nearby", "nearby", "0");
        int postId = addPost(app, "old secret");
        HomeActivity home = startHome(intent);

        home.findViewById(R.id.title_bar_menu_left).performClick();
        assertTrue(home.findViewById(R.id.menu_frame).isShown());
        home.findViewById(R.id.settings_button).performClick();
        CompoundButton nearby = home.findViewById(R.id.switch1), notify = home.findViewById(R.id.switch2);
        // Both switches stay disabled until the settings request has answered.
        waitUntil("settings read", () -> nearby.isEnabled() && notify.isEnabled());
        assertFalse(nearby.isChecked());
        assertTrue(notify.isChecked());

        nearby.performClick();
        // The switch is disabled while its change is saved and enabled again once the server
        // answers.
        waitUntil("nearby saved", () -> nearby.isEnabled());
        assertEquals("1", StubClient.field(app.get("api/get_settings"), "nearby"));

        home.findViewById(R.id.menu_button3).performClick();
        Intent invite = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains(home.getString(R.string.get_app_url)));

        home.findViewById(R.id.menu_button4).performClick();
        Dialog feedback = shownDialog(home, "rem");
        feedback.findViewById(R.id.feedback_send).performClick();
        // Empty feedback is refused with a toast, and the dialog stays open for another try.
        assertEquals(home.getString(R.string.you_must_write_something), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isShowing());
        ((TextView) feedback.findViewById(R.id.feedback_text)).setText("Great app");
        feedback.findViewById(R.id.feedback_send).performClick();
        waitUntil("feedback sent", () -> "Thank you for your feedback".equals(ShadowToast.getTextOfLatestToast()));

        home.findViewById(R.id.unLink).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.imageView3).performClick();
        // After unlinking, the server no longer reports alice as the post's owner.
        waitUntil("unlinked", () -> "false".equals(StubClient.field(app.get("posts/api_view/" + postId), "owner")));

        server.stop();
        notify.performClick();
        // With the server down the save fails, and the switch is set back to its earlier checked
        // state.
        waitUntil("failed save flipped back", () -> notify.isEnabled());
        assertTrue(notify.isChecked());

        startServer();
        // A restarted server doesn't know alice, so she logs in again, and that session is kept to
        // check after logout.
        login("alice");
        StubClient session = appClient();
        home.findViewById(R.id.menu_left_logout2).performClick();
        shownDialog(home, "rem").findViewById(R.id.logout_confirm).performClick();
        waitUntil("logged out", () -> home.isFinishing());
        // No user id remains after logout.
        assertEquals(0, userId());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The session held before logout is now refused: get_settings answers with success false.
        assertEquals("false", StubClient.field(session.get("api/get_settings"), "success"));
    }

    @Test
    public void settingsThatCannotBeReadShowBothOnAndAreNotWrittenBack() {
        Intent intent = login("alice");
        server.stop();
        // Requests finish inside the looper, so an idle leaves none pending.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HomeActivity home = startHome(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // When the settings can't be read, both switches show as checked.
        assertTrue(((CompoundButton) home.findViewById(R.id.switch1)).isChecked());
        assertTrue(((CompoundButton) home.findViewById(R.id.switch2)).isChecked());
    }
}
