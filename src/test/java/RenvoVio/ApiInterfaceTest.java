/*
 * Calls each ApiInterface method over real HTTP against a GameAlikeServer that is started once for
 * the whole class. The server keeps its users in memory between tests, so tests register distinct
 * emails, mostly through newUserCookie, to avoid its duplicate-email rejection.
 * ApiInterface.BASE_URL is a shared static that some tests repoint at a throwaway server or a dead
 * address, so pointAtServer restores it before each test. The expected ids, titles and pages
 * follow from the server's fixed catalogue.
 */
package RenvoVio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import gamealike.GameAlikeServer;

/**
 * Runs each job of ApiInterface against the stand-in GameAlike server on a free loopback port.
 */
public class ApiInterfaceTest {

    static HttpServer server;
    static String url;
    /**
     * Counts the accounts that newUserCookie makes; it only grows, so the generated emails never
     * repeat within one run of the class.
     */
    static int users = 0;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, and the URL then reads back the port that was
        // actually bound.
        server = GameAlikeServer.start(0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    @BeforeEach
    void pointAtServer() {
        // Undoes any repointing left by an earlier test, so every test starts against the shared
        // server.
        ApiInterface.BASE_URL = url;
    }

    /**
     * Registers a fresh account (user1@..., user2@..., and so on) and returns its session cookie,
     * for tests that only need to be logged in.
     */
    static String newUserCookie() {
        users++;
        return ApiInterface.createUser("user" + users + "@example.test", "secret", "user" + users).getString("cookie");
    }

    @Test
    void createUserReturnsIdAndSessionCookie() {
        JSONObject created = ApiInterface.createUser("new@example.test", "pw", "newbie");
        // The server numbers users as its count of registered emails plus one, so any created id
        // is at least 1.
        assertTrue(created.getInt("user_id") > 0);
        assertTrue(created.getString("cookie").startsWith("session="));
    }

    @Test
    void userLoginStartsANewSession() {
        JSONObject created = ApiInterface.createUser("login@example.test", "pw", "logger");
        JSONObject login = ApiInterface.userLogin("login@example.test", "pw");
        assertEquals(created.getInt("user_id"), login.getInt("user_id"));
        // Each login gets a fresh random session token, so the login cookie differs from the one
        // issued at creation even though both belong to the same user.
        assertNotEquals(created.getString("cookie"), login.getString("cookie"));
        assertEquals("login@example.test", ApiInterface.getUserInfo(login.getString("cookie")).getString("email"));
    }

    @Test
    void createUserAndUserLoginAddCookieToAnEmptyObject() throws Exception {
        // This throwaway server answers every path with status 200, a session=empty cookie and a
        // JSON body that holds no fields.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", ex -> {
            ex.getResponseHeaders().set("Set-Cookie", "session=empty");
            // The length 3 matches the three bytes of "{} " written next.
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write("{} ".getBytes());
            ex.close();
        });
        empty.start();
        // This repointing lasts only until pointAtServer runs before the next test.
        ApiInterface.BASE_URL = "http://127.0.0.1:" + empty.getAddress().getPort();
        // The body carries no fields, so the cookie value can only have come from the Set-Cookie
        // header.
        assertEquals("session=empty", ApiInterface.createUser("e@example.test", "pw", "e").getString("cookie"));
        assertEquals("session=empty", ApiInterface.userLogin("e@example.test", "pw").getString("cookie"));
        empty.stop(0);
    }

    @Test
    void getUserInfoGivesTheSessionsUser() {
        JSONObject created = ApiInterface.createUser("info@example.test", "pw", "informed");
        JSONObject info = ApiInterface.getUserInfo(created.getString("cookie"));
        assertEquals(created.getInt("user_id"), info.getInt("user_id"));
        assertEquals("informed", info.getString("username"));
    }

    @Test
    void getGenresListsTheCatalogue() {
        JSONObject genres = ApiInterface.getGenres(newUserCookie());
        // The server builds its genres from five names with ids starting at 1, so the entry at
        // index 2 is Puzzle, with id 3.
        assertEquals(5, genres.getJSONArray("genres").length());
        assertEquals("Puzzle", genres.getJSONArray("genres").getJSONObject(2).getString("name"));
    }

    @Test
    void getGameInfoGivesOneGame() {
        // Game 8 is the eighth catalogue entry, and the server keeps its genre list in the order
        // 5, 2, 1.
        JSONObject game = ApiInterface.getGameInfo(8, newUserCookie());
        assertEquals(8, game.getInt("id"));
        assertEquals("Quest of Ash", game.getString("title"));
        assertEquals(List.of(5, 2, 1), game.getJSONArray("genres").toList());
    }

    @Test
    void setThenGetUserPreferences() {
        String cookie = newUserCookie();
        assertEquals(List.of(3, 5), ApiInterface.setUserPreferences(List.of(3, 5), cookie).getJSONArray("preferences").toList());
        assertEquals(List.of(3, 5), ApiInterface.getUserPreferences(cookie).getJSONArray("preferences").toList());
        // A second set replaces the stored list rather than merging with it, which leaves only
        // genre 4.
        ApiInterface.setUserPreferences(List.of(4), cookie);
        assertEquals(List.of(4), ApiInterface.getUserPreferences(cookie).getJSONArray("preferences").toList());
    }

    @Test
    void addUserPreferencesAppendsOneGenre() {
        String cookie = newUserCookie();
        ApiInterface.setUserPreferences(List.of(1), cookie);
        // The server keeps preferences in insertion order, so the added genre 4 comes after genre
        // 1.
        assertEquals(List.of(1, 4), ApiInterface.addUserPreferences(4, cookie).getJSONArray("preferences").toList());
        assertEquals(List.of(1, 4), ApiInterface.getUserPreferences(cookie).getJSONArray("preferences").toList());
    }

    @Test
    void getRecommendationsPagesThroughMatchingGames() {
        String cookie = newUserCookie();
        ApiInterface.setUserPreferences(List.of(1, 2), cookie);
        // With genres 1 and 2, games 1 and 8 share two genres and games 2, 5, 6, 7 and 9 share
        // one. The server sorts by shared count and then by id, and pages five at a time, so page
        // 1 holds 1, 8, 2, 5, 6 and page 2 holds 7 and 9.
        JSONObject first = ApiInterface.getRecommendations(1, cookie);
        assertEquals(1, first.getInt("page"));
        assertEquals(List.of(1, 8, 2, 5, 6), ids(first));
        assertEquals(List.of(7, 9), ids(ApiInterface.getRecommendations(2, cookie)));
    }

    /**
     * Collects one page's game ids in the order the page lists them; the cast is needed because
     * JSONArray yields plain objects.
     */
    static List<Integer> ids(JSONObject page) {
        List<Integer> ids = new ArrayList<>();
        page.getJSONArray("games").forEach(game -> ids.add(((JSONObject) game).getInt("id")));
        return ids;
    }

    @Test
    void httpErrorStatusComesBackAsErrorMap() {
        // Registers the account first, so that the wrong password and the repeated email below
        // meet an existing user.
        ApiInterface.createUser("wrong@example.test", "right", "wrong");
        // Each call meets a different server rejection: wrong password (401), taken email (409),
        // unknown game 99 (404), unknown session (401) and genre 9, which lies outside 1 to 5
        // (400). All five calls run before any of them is checked.
        JSONObject[] failures = {
            ApiInterface.userLogin("wrong@example.test", "wrong"),
            ApiInterface.createUser("wrong@example.test", "right", "again"),
            ApiInterface.getGameInfo(99, newUserCookie()),
            ApiInterface.getUserInfo("session=unknown"),
            ApiInterface.addUserPreferences(9, newUserCookie()),
        };
        for (JSONObject failure : failures) {
            // The expected text begins with a literal double quote, so the message must match
            // exactly; the error text must also contain the base URL that was called.
            assertEquals("\"Failed to retrieve data.", failure.getString("message"));
            assertTrue(failure.getString("error").contains(url), failure.getString("error"));
        }
    }

    @Test
    void unreachableOrMalformedServerComesBackAsErrorMap() throws Exception {
        // Binding port 0 and then closing the socket at once leaves a port with nothing listening,
        // so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            ApiInterface.BASE_URL = "http://127.0.0.1:" + socket.getLocalPort();
        }
        // Against a refused port, GET calls report a connect failure while POST calls report a
        // failed post, and the error text names ConnectException.
        assertEquals("\"Failed to connect.", ApiInterface.getGenres(null).getString("message"));
        assertEquals("Post request failed", ApiInterface.addUserPreferences(1, "").getString("message"));
        assertEquals("Post request failed", ApiInterface.userLogin("a@example.test", "pw").getString("message"));
        assertEquals("Post request failed", ApiInterface.createUser("a@example.test", "pw", "a").getString("message"));
        assertTrue(ApiInterface.getGenres(null).getString("error").contains("ConnectException"));
        // With a malformed base URL, both a GET and a POST call give the connect message, unlike
        // the refused-port case above, where POST gave a different one.
        ApiInterface.BASE_URL = "not a url";
        assertEquals("\"Failed to connect.", ApiInterface.getUserInfo("").getString("message"));
        assertEquals("\"Failed to connect.", ApiInterface.userLogin("a@example.test", "pw").getString("message"));
    }
}
