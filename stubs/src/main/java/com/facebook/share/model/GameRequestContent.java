// Stand-in for the Facebook SDK's com.facebook.share.model.GameRequestContent.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestContent {
    public enum Filters { APP_USERS, APP_NON_USERS }

    private final String message, title, data;
    private final List<String> recipients;
    private final Filters filters;

    private GameRequestContent(Builder b) {
        message = b.message;
        title = b.title;
        data = b.data;
        recipients = b.recipients;
        filters = b.filters;
    }

    public List<String> getRecipients() { return recipients; }

    public static final class Builder {
        private String message, title, data;
        private List<String> recipients = new ArrayList<>();
        private Filters filters;

        public Builder setMessage(String s) { message = s; return this; }
        public Builder setTitle(String s) { title = s; return this; }
        public Builder setData(String s) { data = s; return this; }
        public Builder setRecipients(List<String> r) { recipients = new ArrayList<>(r); return this; }
        public Builder setFilters(Filters f) { filters = f; return this; }
        public GameRequestContent build() { return new GameRequestContent(this); }
    }
}
