// Stand-in for the Facebook SDK's com.facebook.GraphRequest. There is no Graph server: answers are built from
// the request's token and path (no token: an error; /me: the token's user id and, of the requested fields,
// what a test set for that user; /me/friends: the friends a test set, else empty; the other /me lists: empty;
// /{id}/picture: a silhouette picture).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GraphRequest {
    public interface Callback { void onCompleted(GraphResponse response); }

    public interface GraphJSONArrayCallback { void onCompleted(JSONArray objects, GraphResponse response); }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private Callback callback;

    private static final Map<String, JSONObject> testUsers = new ConcurrentHashMap<>();

    /** Test hook: the name, picture url and friends (user ids) Graph has for a user; none by default. */
    public static void setTestProfile(String userId, String name, String pictureUrl, String... friendIds) {
        List<Object> friends = new ArrayList<>();
        for (String id : friendIds) friends.add(Map.of("id", id));
        testUsers.put(userId, new JSONObject(Map.of("name", name, "picture", Map.of("data", Map.of("url", pictureUrl)), "friends", Map.of("data", friends))));
    }

    /**
     * The httpMethod argument is ignored, so a POST is answered like a GET; the SDK's GraphRequest
     * sends it as the request's method.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.callback = callback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "/me/friends", null, HttpMethod.GET, response ->
                callback.onCompleted(response.getJSONObject() != null ? response.getJSONObject().optJSONArray("data") : null, response));
    }

    public void setParameters(Bundle parameters) { this.parameters = parameters; }

    public void setCallback(Callback callback) { this.callback = callback; }

    public GraphResponse executeAndWait() {
        GraphResponse response = answer();
        if (callback != null) callback.onCompleted(response);
        return response;
    }

    public void executeAsync() {
        // Returns nothing and runs the whole request, answer included, on the main thread; the
        // SDK's executeAsync returns a GraphRequestAsyncTask and makes the call off the main
        // thread.
        new Handler(Looper.getMainLooper()).post(this::executeAndWait);
    }

    private GraphResponse answer() {
        if (accessToken == null) {
            return error(104, "OAuthException", "An access token is required to request this resource.");
        }
        try {
            JSONObject body, user = testUsers.getOrDefault(accessToken.getUserId(), new JSONObject());
            if ("/me".equals(graphPath)) {
                body = new JSONObject().put("id", accessToken.getUserId());
                for (String field : parameters.getString("fields", "id").split(",(?![^{]*})")) {
                    String name = field.replaceAll("\\{.*", "");
                    if (user.has(name)) body.put(name, user.get(name));
                }
            } else if ("/me/friends".equals(graphPath) && user.has("friends")) {
                body = user.getJSONObject("friends");
            } else if ("/me/friends".equals(graphPath) || "/me/apprequests".equals(graphPath)
                    || "/me/invitable_friends".equals(graphPath) || "/me/ids_for_business".equals(graphPath)) {
                body = new JSONObject().put("data", new JSONArray());
            } else if (graphPath.matches("/[^/]+/picture")) {
                body = new JSONObject().put("data", new JSONObject().put("is_silhouette", true)
                        .put("url", "https://graph.facebook.com" + graphPath + "?type=" + parameters.getString("type", "normal")));
            } else {
                return error(2500, "OAuthException", "Unknown path components: " + graphPath);
            }
            return new GraphResponse(body.toString(), body, null, null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static GraphResponse error(int code, String type, String message) {
        return new GraphResponse(null, null, null, new FacebookRequestError(code, type, message));
    }
}
