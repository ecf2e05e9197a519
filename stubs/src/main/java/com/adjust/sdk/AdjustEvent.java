// Stand-in for com.adjust.sdk.AdjustEvent (Adjust Android SDK 4.x).
package com.adjust.sdk;

import java.util.Map;
import java.util.TreeMap;

public class AdjustEvent {
    private final String eventToken;
    private Double revenue;
    private String currency;
    private String orderId;
    private final Map<String, String> callbackParameters = new TreeMap<>();

    public AdjustEvent(String eventToken) { this.eventToken = eventToken; }

    boolean isValid() { return eventToken != null && !eventToken.isEmpty() && (revenue == null || currency != null); }

    public void setRevenue(double revenue, String currency) { this.revenue = revenue; this.currency = currency; }

    public void setOrderId(String orderId) { this.orderId = orderId; }

    public void addCallbackParameter(String key, String value) {
        if (key != null && value != null && !key.isEmpty() && !value.isEmpty()) callbackParameters.put(key, value);
    }

    @Override public String toString() {
        return "event " + eventToken + (revenue == null ? "" : " revenue=" + revenue + " " + currency)
                + (orderId == null ? "" : " order=" + orderId) + (callbackParameters.isEmpty() ? "" : " callback=" + callbackParameters);
    }
}
