package com.jaldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.jaldelia.activities.HomeActivity;
import com.jaldelia.activities.LoginActivity;
import com.jaldelia.managers.SharedPrefManager;
import com.jaldelia.stub.StubClient;
import com.social.masq.R;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import masq.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app under Robolectric against the stub server, started afresh for each test on the
 * port that the build hands to the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final Path STUB_DIR = Paths.get(System.getProperty("stub.dir"));
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        int port = URI.create(System.getProperty("masq.base_url")).getPort();
        server = StubServer.start(port, STUB_DIR.resolve("friends.txt"), STUB_DIR.resolve("images"));
        // The sign-in stand-in's active session is static and outlives a test.
        Session.setActiveSession(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; requests finish on real threads. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Signs in through LoginActivity as the Facebook user named by token (the sign-in screen's
     * answer is given as the user's), and returns the Home intent that the login started.
     */
    protected Intent login(String token) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_facebook_button).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra(Session.EXTRA_ACCESS_TOKEN, token));
        waitUntil("login", () -> login.isFinishing());
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        return home;
    }

    /** Another user of the server, logged in as the app would be. */
    protected StubClient client(String token) {
        StubClient client = new StubClient(server.url());
        client.login(token);
        return client;
    }

    /** Posts a text as the client, at 0,0 like the app without a location; returns its id. */
    protected static int addPost(StubClient client, String text) {
        return Integer.parseInt(StubClient.field(client.post("posts/add", "text", text, "color", "2", "pattern", "3",
                "lat", "0", "lon", "0"), "post_id"));
    }

    /** A client that signs as the app's user, with the keys the app holds. */
    protected StubClient appClient() {
        StubClient client = new StubClient(server.url());
        client.key = SharedPrefManager.getInstance().get("api_key", "");
        client.sesKey = SharedPrefManager.getInstance().get("session_id", "");
        client.userId = userId();
        return client;
    }

    /** Opens Home as the login left it and waits for the first page of the feed. */
    protected HomeActivity startHome(Intent intent) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        ListView posts = home.findViewById(R.id.posts_list_view);
        waitUntil("feed", () -> posts.getAdapter().getCount() > 1 || home.findViewById(R.id.txt_no_post_middle).isShown());
        return home;
    }

    protected static int userId() {
        return SharedPrefManager.getInstance().get("user_id", 0);
    }

    /** The dialog shown under tag, once it is shown (shown dialogs are found after an idle). */
    protected static Dialog shownDialog(FragmentActivity activity, String tag) {
        waitUntil(tag + " dialog", () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Taps the view id in the dialog shown under tag. */
    protected static void tapInDialog(FragmentActivity activity, String tag, int id) {
        shownDialog(activity, tag).findViewById(id).performClick();
    }

    /** The text of the view id in the list's row at position. */
    protected static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
