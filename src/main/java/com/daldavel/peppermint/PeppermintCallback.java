package com.daldavel.peppermint;

import org.json.JSONObject;

/**
 * Receives the JSON answer of one Peppermint request.
 */
public interface PeppermintCallback {
    /**
     * From Peppermint, jsonObject is never null.
     */
    void run(JSONObject jsonObject);
}
