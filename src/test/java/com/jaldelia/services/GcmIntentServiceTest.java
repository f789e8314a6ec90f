/*
 * Follows push messages through the app. Home registers for push and stores the registration,
 * GcmBroadcastReceiver passes a received message on to GcmIntentService, and the service posts one
 * notification per post. Tapping a notification opens that post on a new or an already running
 * Home, and logout then clears the stored registration. waitForPost checks the details screen by
 * its first row, and message() builds the extras a push carries.
 */
package com.jaldelia.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.jaldelia.AppTestCase;
import com.jaldelia.activities.HomeActivity;
import com.jaldelia.fragments.PostDetailsFragment;
import com.jaldelia.managers.SharedPrefManager;
import com.jaldelia.receivers.GcmBroadcastReceiver;
import com.social.masq.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

public class GcmIntentServiceTest extends AppTestCase {

    /** Waits until Home shows the post details screen with the post's text. */
    private static void waitForPost(HomeActivity home, String text) {
        waitUntil("post " + text, () -> {
            PostDetailsFragment f = (PostDetailsFragment) home.getSupportFragmentManager().findFragmentByTag(HomeActivity.POST_DETAILS_FRAGMENT_TAG);
            // The fragment or its view may not exist yet, so each is checked before the list is
            // read.
            ListView list = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.post_comments_list_view);
            return list != null && list.getAdapter() != null && text.equals(row(list, 0, R.id.post_text));
        });
    }

    private static Intent message(int postId, String post, String photo) {
        // post_id travels as a string, like the other extras.
        return new Intent().putExtra("post_id", "" + postId).putExtra("post", post).putExtra("message", "New comment").putExtra("photo_src", photo);
    }

    @Test
    public void pushRegistersNotifiesOpensThePostAndLogoutUnregisters() throws Exception {
        Intent loggedIn = login("alice");
        ActivityController<HomeActivity> warm = Robolectric.buildActivity(HomeActivity.class, loggedIn).setup();
        HomeActivity home = warm.get();
        SharedPrefManager prefs = SharedPrefManager.getInstance();
        // Stored only after the server answered success to api/reg_device_gcm.
        waitUntil("registration", () -> prefs.get("gcm_registration_id", "").startsWith("reg-"));
        // The stored app version is 1, the same as app_version=1 in the requests.
        assertEquals(1, prefs.get("app_version_for_gcm", 0));

        // Two messages, one with a photo; one without extras and one of another type show nothing.
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Intent[] taps = new Intent[2];
        String[] texts = {"older", "pushed"}, photos = {server.url() + "images/sea.jpg", ""};
        for (int i = 0; i < 2; i++) {
            int postId = addPost(client("bob"), texts[i]);
            new GcmBroadcastReceiver().onReceive(app, message(postId, texts[i], photos[i]));
            // The receiver only starts the service; the started intent is taken from the
            // application and handled right away.
            Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
            // Notifications are keyed by post id, so each post gets its own.
            Notification n = notifications.getNotification(postId);
            assertEquals("New comment", shadowOf(n).getContentTitle());
            assertEquals(texts[i], shadowOf(n).getContentText());
            // Only the message with a photo URL gets a large icon; an empty photo_src gives none.
            assertEquals(i == 0, n.getLargeIcon() != null);
            // The saved intent is what the notification opens when tapped.
            taps[i] = shadowOf(n.contentIntent).getSavedIntent();
        }
        Robolectric.buildIntentService(GcmIntentService.class, new Intent()).create().handleIntent();
        Robolectric.buildIntentService(GcmIntentService.class, message(1, "gone", "").putExtra("message_type", "deleted_messages")).create().handleIntent();
        assertEquals(2, notifications.size());

        // Cold start: a new Home opens the post; warm: the open Home leaves one post for the next.
        waitForPost(Robolectric.buildActivity(HomeActivity.class, new Intent(taps[1])).setup().get(), "pushed");
        warm.newIntent(new Intent(taps[0]));
        waitForPost(home, "older");
        warm.newIntent(new Intent(taps[1]));
        waitForPost(home, "pushed");

        // Back leaves the details screen before the side menu is opened.
        home.findViewById(R.id.title_bar_back_button).performClick();
        home.findViewById(R.id.title_bar_menu_left).performClick();
        home.findViewById(R.id.menu_left_logout2).performClick();
        tapInDialog(home, "rem", R.id.logout_confirm);
        waitUntil("logged out", home::isFinishing);
        // Logout clears both the registration id and the version it was made for, so the defaults
        // "" and 0 come back.
        assertEquals("", prefs.get("gcm_registration_id", ""));
        assertEquals(0, prefs.get("app_version_for_gcm", 0));
    }
}
