/*
 * Checks that Home sends the device location on resume only once the stored last-send time is more
 * than two days old. After it is sent, a refresh shows a stranger's post as nearby.
 */
package com.jaldelia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.jaldelia.AppTestCase;
import com.jaldelia.managers.SharedPrefManager;
import com.social.masq.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HomeActivityLocationTest extends AppTestCase {

    @Test
    public void homeSendsTheLocationOnResumeOnlyAfterTwoDays() {
        Intent loggedIn = login("alice"); // the login sent 0,0 and marked the time
        Location amsterdam = new Location(LocationManager.GPS_PROVIDER);
        amsterdam.setLatitude(52.37);
        amsterdam.setLongitude(4.89);
        // Robolectric's LocationManager shadow returns this fix as the last known GPS location.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, amsterdam);
        client("dave").post("posts/add", "text", "near", "color", "1", "pattern", "1"); // a stranger in Amsterdam

        SharedPrefManager prefs = SharedPrefManager.getInstance();
        // The time the login stored. The first Home opens right after the login, so this time must
        // stay unchanged and the feed shows its no-post message.
        long marked = prefs.get("last_gps_update", 0L);
        assertTrue(startHome(loggedIn).findViewById(R.id.txt_no_post_middle).isShown());
        assertEquals(marked, prefs.get("last_gps_update", 0L));

        // 49 hours back is just past two days, so the next resume must send the location and store
        // a later time.
        prefs.set("last_gps_update", System.currentTimeMillis() - 49 * 3600 * 1000L);
        HomeActivity home = startHome(loggedIn);
        waitUntil("location sent", () -> prefs.get("last_gps_update", 0L) > marked);
        ListView list = home.findViewById(R.id.posts_list_view);
        // Refresh fetches the feed again now that the server has alice's new position.
        home.findViewById(R.id.title_bar_refresh).performClick();
        // dave is a stranger to alice: his post shows only as nearby
        waitUntil("nearby post", () -> list.getAdapter().getCount() == 2);
        assertEquals("near", row(list, 1, R.id.post_text));
    }
}
