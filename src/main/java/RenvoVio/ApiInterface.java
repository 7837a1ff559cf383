/*
 * Wraps a remote game recommendation web API as static calls that return a JSONObject. The
 * endpoint methods build a URL from BASE_URL plus a path and pass it, with the caller's cookie
 * string, to sendGetRequest or sendPostRequest. userLogin and createUser do their own POST without
 * a cookie and copy the Set-Cookie header into the result. Each request method catches its
 * failures and returns a JSON object with message and error keys instead of throwing. Each call
 * opens and disconnects its own connection, and BASE_URL is the only shared state.
 */
package RenvoVio;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ApiInterface {

    /**
     * Root of every endpoint URL; it is not final, so reassigning it changes the target of all
     * later requests.
     */
    static String BASE_URL = "https://api.gamealike.example";
    /**
     * Empty entry point; running this class does nothing.
     */
    public static void main (String[] args){
    }

    /**
     * The id goes straight into the path, e.g. game_id 42 requests BASE_URL/gameinfo/42.
     */
    public static JSONObject getGameInfo(int game_id, String cookie) {
        String gameInfoUrl = String.format("%s/gameinfo/%d", BASE_URL, game_id);
        return sendGetRequest(gameInfoUrl, cookie);
        
    }

    public static JSONObject getUserPreferences(String cookie) {
        String preferencesUrl = String.format("%s/user_preferences", BASE_URL);
        return sendGetRequest(preferencesUrl, cookie);
    }

    /**
     * page_num is used as given, with no range check, e.g. 3 requests BASE_URL/recommendations/3.
     */
    public static JSONObject getRecommendations(int page_num, String cookie){
        String recommendationUrl = String.format("%s/recommendations/%d", BASE_URL, page_num);
        return sendGetRequest(recommendationUrl, cookie);
        
    }

    public static JSONObject getGenres(String cookie){
        String genreInfoUrl = String.format("%s/genres", BASE_URL);
        return sendGetRequest(genreInfoUrl, cookie);
    }

    public static JSONObject getUserInfo(String cookie) {
        String userInfoUrl = String.format("%s/user/get_info", BASE_URL);
        return sendGetRequest(userInfoUrl, cookie);
    }

    /**
     * genres.toString() sends the list as text, so [3, 7] becomes the body {"preferences":"[3,
     * 7]"}, a string value rather than a JSON array. genres must be non-null because toString runs
     * before any try block.
     */
    public static JSONObject setUserPreferences(List<Integer> genres, String cookie){
        String setPrefsUrl = String.format("%s/user/set_prefs", BASE_URL);
        Map<String, String> genreData = new HashMap<>();
        genreData.put("preferences", genres.toString());
        return sendPostRequest(setPrefsUrl,genreData, cookie);
    }

    public static JSONObject addUserPreferences(int genre, String cookie){
        String addPrefUrl = String.format("%s/user/add_pref", BASE_URL);
        Map<String, String> genreData = new HashMap<>();
        // The id is sent as a decimal string, e.g. 5 becomes {"preference":"5"}.
        genreData.put("preference", String.valueOf(genre));
        return sendPostRequest(addPrefUrl,genreData, cookie);
    }



    /**
     * POSTs postData as a flat JSON object of string fields with the given cookie, then parses the
     * whole reply as one JSON object. The message in the error object shows the stage that failed:
     * writing the body, reading the reply, or anything before that.
     */
    public static JSONObject sendPostRequest(String apiUrl,Map<String, String> postData, String cookie) {
        // Shared by the three catch blocks; only one of them runs per call, so the map holds a
        // single message and error.
        Map<String, Object> errorMap = new HashMap<>();
        try {
            // Create URL object
            URL url = new URL(apiUrl);
            
            // Open connection
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Headers must be set before getOutputStream or getResponseCode is called, because
            // those calls send the request and later header changes throw.
            connection.setRequestProperty("Cookie", cookie);
            // Set request method to POST
            connection.setRequestMethod("POST");
            // Enable output stream
            connection.setDoOutput(true);
            
            // Set request headers
            connection.setRequestProperty("Content-Type", "application/json");
            // JSONObject(Map) turns each entry into a string field, e.g. {"email":"a@b"}.
            JSONObject outJson = new JSONObject(postData);
            
            // Write post data to request body
            try (OutputStream outputStream = connection.getOutputStream()) {
                // setDoOutput(true) above is what allows getOutputStream; without it the call
                // throws and lands in the catch below.
                byte[] postDataBytes = outJson.toString().getBytes("UTF-8");
                outputStream.write(postDataBytes);
                outputStream.flush();
            } catch(Exception e) {
                errorMap.put("message", "Post request failed");
                errorMap.put("error", e.toString());
                return new JSONObject(errorMap);
            }
            
            
            // Get response code
            int responseCode = connection.getResponseCode();
            // The status is only printed. A code of 400 or above makes getInputStream throw, so
            // the caller gets the retrieve-data error object instead of the server's body.
            System.out.println("Response Code: " + responseCode);
            
            // Read response
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                StringBuilder responseStringBuilder = new StringBuilder();
                String line;
                // Lines are joined without separators, which JSON parsing does not need.
                while ((line = reader.readLine()) != null) {
                    responseStringBuilder.append(line);
                }

                // Throws if the body is not a single JSON object, e.g. an array or plain text, and
                // that falls into the catch below. The finally block disconnects after either
                // return.
                return new JSONObject(responseStringBuilder.toString());
            } catch(Exception e) {
                errorMap.put("message", "\"Failed to retrieve data.");
                errorMap.put("error", e.toString());
                return new JSONObject(errorMap);
            } finally {
                // Close connection
                connection.disconnect();
            }
        } catch(Exception e) {
            // Reached for a malformed URL or a failure while opening the connection, setting the
            // method or getting the response code.
            errorMap.put("message", "\"Failed to connect.");
            errorMap.put("error", e.toString());
            return new JSONObject(errorMap);
            
        }
    }

    /**
     * Same flow as sendPostRequest without a body: attach the cookie, send a GET, and parse the
     * reply as a JSON object, or return the error object with the message for the failed stage.
     */
    public static JSONObject sendGetRequest(String apiUrl, String cookie) {
        Map<String, Object> errorMap = new HashMap<>();
        try {
            // Create URL object
            URL url = new URL(apiUrl);
            
            // Open connection
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Cookie", cookie);
            // Set request method to GET
            connection.setRequestMethod("GET");
            
            // Get response code
            int responseCode = connection.getResponseCode();
            // A 4xx or 5xx status makes getInputStream throw, which yields the retrieve-data error
            // rather than the server's error body.
            System.out.println("Response Code: " + responseCode);
            
            // Read response
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                StringBuilder responseStringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseStringBuilder.append(line);
                }

                // Parsing fails for any reply that is not a single JSON object, including an empty
                // body.
                return new JSONObject(responseStringBuilder.toString());
            } catch(Exception e) {
                errorMap.put("message", "\"Failed to retrieve data.");
                errorMap.put("error", e.toString());
                return new JSONObject(errorMap);
            } finally {
                // Close connection
                connection.disconnect();
            }
        } catch(Exception e) {
            errorMap.put("message", "\"Failed to connect.");
            errorMap.put("error", e.toString());
            return new JSONObject(errorMap);
            
        }
    }

    /**
     * Logs in without sending a cookie. It returns the server's JSON plus a cookie field holding
     * the Set-Cookie header value, which can be passed as the cookie argument of the other
     * methods.
     */
    public static JSONObject userLogin(String email, String password) {
        Map<String, Object> errorMap = new HashMap<>();
        try {
            String loginUrl = String.format("%s/login", BASE_URL);
            Map<String, String> loginData = new HashMap<>();
            loginData.put("email", email);
            loginData.put("password", password);
            
            // Create URL object
            URL url = new URL(loginUrl);
            
            // Open connection
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            
            // Set request method to POST
            connection.setRequestMethod("POST");
            // Enable output stream
            connection.setDoOutput(true);
            
            // Set request headers
            connection.setRequestProperty("Content-Type", "application/json");
            // The body is {"email":...,"password":...}, sent as UTF-8 below.
            JSONObject outJson = new JSONObject(loginData);
            
            // Write post data to request body
            try (OutputStream outputStream = connection.getOutputStream()) {
                byte[] postDataBytes = outJson.toString().getBytes("UTF-8");
                outputStream.write(postDataBytes);
                outputStream.flush();
            } catch(Exception e) {
                errorMap.put("message", "Post request failed");
                errorMap.put("error", e.toString());
                return new JSONObject(errorMap);
            }
            
            
            // Get response code
            int responseCode = connection.getResponseCode();
            System.out.println("Response Code: " + responseCode);
            // Read after getResponseCode, once the response headers are available; getHeaderField
            // returns null when the server sent no Set-Cookie.
            String cookie_str = connection.getHeaderField("Set-Cookie");
            // Read response
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                StringBuilder responseStringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseStringBuilder.append(line);
                }
                // Add the session cookie as a "cookie" field of the response object
                JSONObject data = new JSONObject(responseStringBuilder.toString());
                // String.valueOf turns a missing header into the text "null", so the cookie field
                // is present whenever the body parsed.
                data.put("cookie", String.valueOf(cookie_str));
                return data;
            } catch(Exception e) {
                // For a 4xx or 5xx login reply, getInputStream throws, so the cookie field is not
                // added.
                errorMap.put("message", "\"Failed to retrieve data.");
                errorMap.put("error", e.toString());
                return new JSONObject(errorMap);
            } finally {
                // Close connection
                connection.disconnect();
            }
        } catch(Exception e) {
            errorMap.put("message", "\"Failed to connect.");
            errorMap.put("error", e.toString());
            return new JSONObject(errorMap);
            
        }
    }

    /**
     * Same flow as userLogin, with username added to the body. A Set-Cookie from the server is
     * attached to the result in the same way.
     */
    public static JSONObject createUser(String email, String password, String username) {
        Map<String, Object> errorMap = new HashMap<>();
        try {
            String createUserUrl = String.format("%s/create_user", BASE_URL);
            Map<String, String> userData = new HashMap<>();
            userData.put("email", email);
            userData.put("password", password);
            userData.put("username", username);
            // Create URL object
            URL url = new URL(createUserUrl);
            
            // Open connection
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            
            // Set request method to POST
            connection.setRequestMethod("POST");
            // Enable output stream
            connection.setDoOutput(true);
            
            // Set request headers
            connection.setRequestProperty("Content-Type", "application/json");
            JSONObject outJson = new JSONObject(userData);
            
            // Write post data to request body
            try (OutputStream outputStream = connection.getOutputStream()) {
                byte[] postDataBytes = outJson.toString().getBytes("UTF-8");
                outputStream.write(postDataBytes);
                outputStream.flush();
            } catch(Exception e) {
                errorMap.put("message", "Post request failed");
                errorMap.put("error", e.toString());
                return new JSONObject(errorMap);
            }
            
            
            // Get response code
            int responseCode = connection.getResponseCode();
            System.out.println("Response Code: " + responseCode);
            // Captured before the body is read, for the same reason as in userLogin.
            String cookie_str = connection.getHeaderField("Set-Cookie");
            // Read response
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                StringBuilder responseStringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseStringBuilder.append(line);
                }
                // Add the session cookie as a "cookie" field of the response object
                JSONObject data = new JSONObject(responseStringBuilder.toString());
                // Gives "null" as text when no Set-Cookie header came back.
                data.put("cookie", String.valueOf(cookie_str));
                return data;
            } catch(Exception e) {
                errorMap.put("message", "\"Failed to retrieve data.");
                errorMap.put("error", e.toString());
                return new JSONObject(errorMap);
            } finally {
                // Close connection
                connection.disconnect();
            }
        } catch(Exception e) {
            errorMap.put("message", "\"Failed to connect.");
            errorMap.put("error", e.toString());
            return new JSONObject(errorMap);
            
        }
    }
}
