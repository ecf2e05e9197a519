// Stand-in for the ONE store IAP SDK v4 (com.skplanet.dodo; not served here): the JSON content of an answer.
package com.skplanet.dodo;

public final class IapResponse {
    private final String content;

    IapResponse(String content) { this.content = content; }

    public String getContentToString() { return content; }

    public long getContentLength() { return content.length(); }
}
