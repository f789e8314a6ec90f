package com.jaldelia.stub;

import static com.jaldelia.stub.StubClient.field;
import static com.jaldelia.stub.StubClient.fields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import masq.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Rules of the stub server that tests of the app would hardly notice: the request signature and
 * session check, the edges of feed paging, and who sees whose posts.
 * friends.txt: alice - bob - carol - dave; "zed" and "yan" are in nobody's list.
 */
public class StubServerRulesTest {
    private StubServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        Path dir = Paths.get(System.getProperty("stub.dir", "stubs/server"));
        server = StubServer.start(0, dir.resolve("friends.txt"), dir.resolve("images"));
        base = "http://127.0.0.1:" + server.port() + "/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private StubClient login(String token) {
        StubClient c = new StubClient(base);
        assertTrue(token + " logs in", c.login(token) > 0);
        return c;
    }

    private static void assertOk(String json) {
        assertEquals(json, "true", field(json, "success"));
    }

    private static void assertRefused(String json) {
        assertEquals(json, "false", field(json, "success"));
        assertTrue(json, !field(json, "flash").isEmpty());
    }

    private static String addPost(StubClient c, String text) {
        String json = c.post("posts/add", "text", text, "color", "2", "pattern", "3", "lat", "52.37", "lon", "4.89");
        assertOk(json);
        return field(json, "post_id");
    }

    @Test
    public void onlyCorrectlySignedRequestsOfTheCurrentSessionPass() {
        StubClient alice = login("alice");
        // values with '/', '&', '=', '+', '%' and non-ASCII are signed and read as the app sends them
        addPost(alice, "a/b & c=d + 100% grün");
        assertEquals("a/b & c=d + 100% grün", field(alice.get("feed/get/0/1"), "text"));

        String goodKey = alice.key;
        alice.key = "not-the-key";
        assertRefused(alice.get("feed/get/0/1"));
        assertRefused(alice.post("comment/add/1", "text", "hi"));
        alice.key = goodKey;

        String oldSession = alice.sesKey;
        alice.login("alice");
        assertOk(alice.get("api/get_settings"));
        String newSession = alice.sesKey;
        alice.sesKey = oldSession;
        assertRefused(alice.get("api/get_settings"));
        alice.sesKey = newSession;

        assertRefused(new StubClient(base).get("feed/get/0/1")); // no user_id: unsigned

        StubClient other = new StubClient(base);
        other.key = alice.key; // a key already held by alice
        String answer = other.post("facebook/api_login", "token", "bob", "key", alice.key, "uuid", "u", "lat", "1", "lon", "1", "lang", "en");
        assertEquals(answer, "true", field(answer, "change_key"));
        assertEquals("false", field(answer, "success"));

        assertOk(alice.post("home/logout"));
        assertRefused(alice.get("api/get_settings"));
    }

    @Test
    public void feedPagesHoldTwentyPostsNewestFirst() {
        StubClient alice = login("alice"), bob = login("bob");
        for (int i = 1; i <= 20; i++) addPost(bob, "post " + i);
        String first = alice.get("feed/get/0/1");
        assertEquals(20, fields(first, "feed_id").size());
        assertEquals("false", field(first, "can_load_more"));
        assertEquals("true", field(first, "reset_timeline"));

        addPost(bob, "post 21");
        first = alice.get("feed/get/0/1");
        List<String> texts = fields(first, "text"), ids = fields(first, "feed_id");
        assertEquals(20, ids.size());
        assertEquals("post 21", texts.get(0));
        assertEquals("post 2", texts.get(19));
        assertEquals("true", field(first, "can_load_more"));

        String more = alice.get("feed/get/" + ids.get(19) + "/0");
        assertEquals(List.of("post 1"), fields(more, "text"));
        assertEquals("false", field(more, "can_load_more"));
        assertEquals("false", field(more, "reset_timeline"));

        String nothingNew = alice.get("feed/get/" + ids.get(0) + "/1");
        assertEquals(0, fields(nothingNew, "feed_id").size());
        assertEquals("false", field(nothingNew, "reset_timeline"));
        assertEquals(List.of("post 21", "post 20"), fields(alice.get("feed/get/" + ids.get(2) + "/1"), "text"));

        String oldest = field(more, "feed_id");
        String twentyNewer = alice.get("feed/get/" + oldest + "/1");
        assertEquals(20, fields(twentyNewer, "feed_id").size());
        assertEquals("false", field(twentyNewer, "reset_timeline"));
        addPost(bob, "post 22"); // now 21 are newer than the oldest: more than a page, so start over
        String startOver = alice.get("feed/get/" + oldest + "/1");
        assertEquals("true", field(startOver, "reset_timeline"));
        assertEquals(20, fields(startOver, "feed_id").size());
        assertEquals("post 22", field(startOver, "text"));
    }

    @Test
    public void postsShowToFriendsFriendsOfFriendsAndOnlyNearbyStrangers() {
        StubClient alice = login("alice"), bob = login("bob"), carol = login("carol"), zed = login("zed");
        StubClient yan = new StubClient(base);
        yan.login("yan", 40.42, -3.70); // far away
        assertOk(alice.post("api/change_nearby", "nearby", "0"));
        assertEquals("0", field(alice.get("api/get_settings"), "nearby"));
        addPost(alice, "mine");
        addPost(bob, "from bob");
        addPost(carol, "from carol");
        String zedPost = addPost(zed, "from zed");
        yan.post("posts/add", "text", "from yan", "color", "1", "pattern", "1", "lat", "40.42", "lon", "-3.70");

        String feed = alice.get("feed/get/0/1");
        assertEquals(List.of("from carol", "from bob", "mine"), fields(feed, "text"));
        assertEquals(List.of("1", "0", "0"), fields(feed, "relation"));
        assertEquals(List.of("false", "false", "true"), fields(feed, "owner"));
        assertRefused(alice.get("posts/api_view/" + zedPost));

        assertOk(alice.post("api/change_nearby", "nearby", "1"));
        feed = alice.get("feed/get/0/1");
        assertEquals(List.of("from zed", "from carol", "from bob", "mine"), fields(feed, "text"));
        assertEquals("2", field(feed, "relation"));
        assertRefused(alice.post("comment/add/" + zedPost, "text", "hello stranger"));
        assertOk(bob.post("comment/add/" + fields(feed, "id").get(1), "text", "hi carol")); // bob is carol's friend
    }
}
