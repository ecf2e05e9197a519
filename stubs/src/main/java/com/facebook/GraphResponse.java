// Stand-in for the Facebook SDK's com.facebook.GraphResponse: one Graph answer (a body or an error).
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphResponse {
    public enum PagingDirection { NEXT }

    private final String rawResponse;
    private final JSONObject jsonObject;
    private final JSONArray jsonArray;
    private final FacebookRequestError error;

    public GraphResponse(String rawResponse, JSONObject jsonObject, JSONArray jsonArray, FacebookRequestError error) {
        this.rawResponse = rawResponse;
        this.jsonObject = jsonObject;
        this.jsonArray = jsonArray;
        this.error = error;
    }

    public FacebookRequestError getError() { return error; }
    public JSONObject getJSONObject() { return jsonObject; }
    public JSONArray getJSONArray() { return jsonArray; }
    public String getRawResponse() { return rawResponse; }

    /** Answers hold every item in one page, so there is never a next page. */
    public GraphRequest getRequestForPagedResults(PagingDirection direction) { return null; }

    @Override
    public String toString() { return "{Response: responseCode: " + (error == null ? 200 : 400) + ", graphObject: " + rawResponse + ", error: " + error + "}"; }
}
