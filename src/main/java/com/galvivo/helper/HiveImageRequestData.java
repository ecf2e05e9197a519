/*
 * Carries one queued load: the URL, the listener to notify, and the Handler whose thread runs the
 * callback. Fields are set once in the constructor and only read afterwards.
 */
package com.galvivo.helper;

import android.os.Handler;

class HiveImageRequestData {
    private Handler handler;
    private String url;
    private HiveImageLoadingListener listener;
    
    HiveImageRequestData(Handler handler, String url, HiveImageLoadingListener listener) {
        this.handler = handler;
        this.url = url;
        this.listener = listener;
    }

    public Handler getHandler() {
        return handler;
    }

    public String getUrl() {
        return url;
    }

    public HiveImageLoadingListener getListener() {
        return listener;
    }
}
