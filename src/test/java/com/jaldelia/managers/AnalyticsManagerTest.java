/*
 * Checks the hits AnalyticsManager sends to its Tracker: screen views, plus events tagged with the
 * screen that was current when they were sent. hits() flattens the tracker's sent maps into
 * readable strings. The test moves Home to AddPost and back with lifecycle calls in Android's
 * order, unlinks a post, then compares the full list in order.
 */
package com.jaldelia.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.analytics.Tracker;
import com.jaldelia.AppTestCase;
import com.jaldelia.activities.AddPostActivity;
import com.jaldelia.activities.HomeActivity;
import com.social.masq.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AnalyticsManagerTest extends AppTestCase {

    private static List<String> hits(Tracker tracker) {
        List<String> hits = new ArrayList<>();
        for (Map<String, String> hit : tracker.sent) {
            // A screen view becomes "screen <name>"; an event becomes category/action/label, then
            // @ and the current screen, taken from &ec, &ea, &el and &cd. For example,
            // "Posts/Unlink/Success @HomeActivity".
            hits.add(hit.get("&t").equals("screenview") ? "screen " + hit.get("&cd")
                    : hit.get("&ec") + "/" + hit.get("&ea") + "/" + hit.get("&el") + " @" + hit.get("&cd"));
        }
        return hits;
    }

    @Test
    public void screensAndEventsReachTheTrackerWithTheScreenShownAfterAScreenChange() throws Exception {
        ActivityController<HomeActivity> homeScreen = Robolectric.buildActivity(HomeActivity.class, login("alice")).setup();
        HomeActivity home = homeScreen.get();
        // To the add-post screen and back, in Android's order: the leaving screen stops last.
        home.findViewById(R.id.btn_add_post).performClick();
        Intent addPost = shadowOf(home).getNextStartedActivityForResult().intent;
        homeScreen.pause();
        ActivityController<AddPostActivity> add = Robolectric.buildActivity(AddPostActivity.class, addPost).setup();
        homeScreen.stop();
        add.pause();
        // Home resumes before AddPost stops, so the last screen view expected is HomeActivity,
        // after AddPostActivity.
        homeScreen.restart().resume();
        add.stop().destroy();

        home.findViewById(R.id.unLink).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.imageView3).performClick();
        // The tracker is a private field, so it is read from the singleton through reflection.
        Field field = AnalyticsManager.class.getDeclaredField("mTracker");
        field.setAccessible(true);
        Tracker tracker = (Tracker) field.get(AnalyticsManager.getInstance());
        waitUntil("unlinked", () -> hits(tracker).stream().anyMatch(hit -> hit.startsWith("Posts/Unlink/Success")));
        // The LoginActivity hits come from logging in; each event's Request hit precedes its
        // Success hit.
        assertEquals(List.of("screen LoginActivity", "User/Login Try First/Request @LoginActivity",
                "User/Login Try First/Login Success @LoginActivity", "screen HomeActivity", "screen AddPostActivity",
                "screen HomeActivity", "Posts/Unlink/Request @HomeActivity", "Posts/Unlink/Success @HomeActivity"), hits(tracker));
    }
}
