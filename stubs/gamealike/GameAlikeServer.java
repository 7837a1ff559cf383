package gamealike;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the GameAlike HTTP API, written from what RenvoVio.ApiInterface sends. It binds to
 * loopback only and keeps users, sessions and genre preferences in memory, beside a small built-in
 * catalogue of genres and games. Every answer is computed from the request and that state.
 */
public class GameAlikeServer {

    static final String[] GENRES = {"Action", "Adventure", "Puzzle", "Strategy", "RPG"};
    static final String[] TITLES = {"Sky Raiders", "Lost Temple", "Block Logic", "Empire Dawn",
        "Dragon Oath", "Maze Runner", "Iron Legion", "Quest of Ash", "Tile Quest", "Star Tactics"};
    static final int[][] GAME_GENRES = {{1, 2}, {2}, {3}, {4}, {5, 2}, {3, 1}, {1, 4}, {5, 2, 1}, {3, 2}, {4, 5}};
    static final int PAGE_SIZE = 5;

    static class User {
        int id;
        String username, email, password;
        Set<Integer> preferences = new LinkedHashSet<>();
    }

    final Map<String, User> usersByEmail = new HashMap<>();
    final Map<String, User> sessions = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("GameAlike stand-in at http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        GameAlikeServer api = new GameAlikeServer();
        server.createContext("/", api::handle);
        server.start();
        return server;
    }

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            String[] path = ex.getRequestURI().getPath().split("/");
            String route = ex.getRequestMethod() + " /" + (path.length > 1 ? path[1] : "")
                    + (path.length > 2 && path[1].equals("user") ? "/" + path[2] : "");
            JSONObject body = route.startsWith("POST")
                    ? new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : null;
            switch (route) {
                case "POST /create_user": out = createUser(ex, body); status = 201; break;
                case "POST /login": out = login(ex, body); break;
                case "GET /genres": out = genres(); break;
                case "GET /gameinfo": out = game(Integer.parseInt(path[2]) - 1); break;
                default: out = userRoute(route, path, body, session(ex));
            }
        } catch (ApiError e) {
            status = e.status;
            out = new JSONObject().put("message", e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            out = new JSONObject().put("message", "Bad request: " + e.getMessage());
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    JSONObject userRoute(String route, String[] path, JSONObject body, User user) {
        switch (route) {
            case "GET /user/get_info":
                return new JSONObject().put("user_id", user.id).put("username", user.username).put("email", user.email);
            case "GET /user_preferences":
                return preferences(user);
            case "POST /user/set_prefs":
                Set<Integer> chosen = new LinkedHashSet<>();
                for (Object genre : new JSONArray(body.get("preferences").toString())) {
                    chosen.add(genre(genre));
                }
                user.preferences = chosen;
                return preferences(user);
            case "POST /user/add_pref":
                user.preferences.add(genre(body.get("preference")));
                return preferences(user);
            case "GET /recommendations":
                return recommendations(user, Integer.parseInt(path[2]));
            default:
                throw new ApiError(404, "No such path: " + route);
        }
    }

    JSONObject createUser(HttpExchange ex, JSONObject body) {
        User user = new User();
        user.email = body.optString("email");
        user.password = body.optString("password");
        user.username = body.optString("username");
        if (user.email.isEmpty() || user.password.isEmpty() || user.username.isEmpty()) {
            throw new ApiError(400, "email, password and username are required");
        }
        if (usersByEmail.containsKey(user.email)) {
            throw new ApiError(409, "Email already in use");
        }
        user.id = usersByEmail.size() + 1;
        usersByEmail.put(user.email, user);
        return newSession(ex, user, "User created");
    }

    JSONObject login(HttpExchange ex, JSONObject body) {
        User user = usersByEmail.get(body.optString("email"));
        if (user == null || !user.password.equals(body.optString("password"))) {
            throw new ApiError(401, "Wrong email or password");
        }
        return newSession(ex, user, "Logged in");
    }

    JSONObject newSession(HttpExchange ex, User user, String message) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        ex.getResponseHeaders().set("Set-Cookie", "session=" + token + "; Path=/; HttpOnly");
        return new JSONObject().put("message", message).put("user_id", user.id);
    }

    User session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        for (String part : cookie == null ? new String[0] : cookie.split(";")) {
            part = part.trim();
            if (part.startsWith("session=") && sessions.containsKey(part.substring(8))) {
                return sessions.get(part.substring(8));
            }
        }
        throw new ApiError(401, "Not logged in");
    }

    JSONObject genres() {
        JSONArray list = new JSONArray();
        for (int i = 0; i < GENRES.length; i++) {
            list.put(new JSONObject().put("id", i + 1).put("name", GENRES[i]));
        }
        return new JSONObject().put("genres", list);
    }

    int genre(Object id) {
        int genre = Integer.parseInt(id.toString().trim());
        if (genre < 1 || genre > GENRES.length) {
            throw new ApiError(400, "Unknown genre: " + genre);
        }
        return genre;
    }

    JSONObject game(int index) {
        if (index < 0 || index >= TITLES.length) {
            throw new ApiError(404, "Unknown game: " + (index + 1));
        }
        return new JSONObject().put("id", index + 1).put("title", TITLES[index]).put("genres", GAME_GENRES[index]);
    }

    JSONObject preferences(User user) {
        return new JSONObject().put("preferences", user.preferences);
    }

    JSONObject recommendations(User user, int page) {
        if (page < 1) {
            throw new ApiError(400, "Pages start at 1");
        }
        List<int[]> ranked = new ArrayList<>();   // {shared genres, game index}
        for (int i = 0; i < TITLES.length; i++) {
            int shared = 0;
            for (int genre : GAME_GENRES[i]) {
                shared += user.preferences.contains(genre) ? 1 : 0;
            }
            if (shared > 0) {
                ranked.add(new int[] {shared, i});
            }
        }
        ranked.sort((a, b) -> a[0] != b[0] ? b[0] - a[0] : a[1] - b[1]);
        JSONArray games = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(ranked.size(), page * PAGE_SIZE); i++) {
            games.put(game(ranked.get(i)[1]));
        }
        return new JSONObject().put("page", page).put("games", games);
    }

    static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
