/*
 * Receives either the loaded bytes or a failure reason for a URL.
 */
package com.galvivo.helper;

public interface HiveImageLoadingListener {
    void onLoadingComplete(String url, byte[] data);
    
    void onLoadingFailed(String url, String reason);
}
