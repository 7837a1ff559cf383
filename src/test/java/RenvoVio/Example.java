/*
 * Walks one account through the library in order: register or fall back to login, read the genres,
 * set two preferences and add a third, fetch the first page of recommendations, then look up the
 * first game on it. The session cookie from the first step is passed to every later call.
 */
package RenvoVio;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the library's jobs in order against the server whose base URL is args[0].
 */
public class Example {

    public static void main(String[] args) {
        ApiInterface.BASE_URL = args[0];
        JSONObject user = ApiInterface.createUser("example@example.test", "example-password", "example");
        // An error key means registration failed, for instance because the email already exists,
        // so the same credentials log in instead.
        if (user.has("error")) {
            user = ApiInterface.userLogin("example@example.test", "example-password");
        }
        System.out.println("User: " + user);
        String cookie = user.getString("cookie");
        JSONArray genres = ApiInterface.getGenres(cookie).getJSONArray("genres");
        System.out.println("Genres: " + genres);
        // The first three genres are used here and below, so the server must list at least three.
        List<Integer> chosen = List.of(genres.getJSONObject(0).getInt("id"), genres.getJSONObject(1).getInt("id"));
        System.out.println("Set preferences: " + ApiInterface.setUserPreferences(chosen, cookie));
        System.out.println("Add preference: " + ApiInterface.addUserPreferences(genres.getJSONObject(2).getInt("id"), cookie));
        JSONObject recommendations = ApiInterface.getRecommendations(1, cookie);
        System.out.println("Recommendations: " + recommendations);
        // This throws if the first page holds no games.
        int first = recommendations.getJSONArray("games").getJSONObject(0).getInt("id");
        System.out.println("First game: " + ApiInterface.getGameInfo(first, cookie));
    }
}
