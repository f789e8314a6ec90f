package com.jaldelia.managers;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.analytics.Tracker;
import com.jaldelia.AppTestCase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AnalyticsManagerTest extends AppTestCase {

    @Test
    public void screensAndLoginEventsReachTheTracker() throws Exception {
        startHome(login("alice"));
        Field field = AnalyticsManager.class.getDeclaredField("mTracker");
        field.setAccessible(true);
        List<String> hits = new ArrayList<>();
        for (Map<String, String> hit : ((Tracker) field.get(AnalyticsManager.getInstance())).sent) {
            hits.add(hit.get("&t").equals("screenview") ? "screen " + hit.get("&cd") : hit.get("&ec") + "/" + hit.get("&ea") + "/" + hit.get("&el"));
        }
        assertEquals(List.of("screen LoginActivity", "User/Login Try First/Request",
                "User/Login Try First/Login Success", "screen HomeActivity"), hits);
    }
}
