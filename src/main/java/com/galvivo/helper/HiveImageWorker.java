/*
 * Runs the background side of image loading. work() flips a worker from idle to busy and starts a
 * thread that keeps taking requests from the loader's shared queue until it is empty, then marks
 * the worker idle again. Each request is answered from readCache when possible; otherwise
 * getByteFromUrl downloads it, a successful result is written to the cache on the worker thread,
 * and the outcome is posted to the request's Handler. Several workers can drain the same queue at
 * once, and each request goes to whichever worker polls it.
 */
package com.galvivo.helper;

import android.content.Context;

import com.galvivo.Configuration;
import com.galvivo.base.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class HiveImageWorker {
    private Context context;
    /**
     * Identity hash taken once in the constructor, used only to tell workers apart in logs.
     */
    private int hashCode;
    /**
     * Set false in work() and back to true by the started thread once the queue is empty.
     */
    private boolean isIdle;
    
    HiveImageWorker(final Context context) {
        isIdle = true;
        this.context = context;
        this.hashCode = this.hashCode();
    }
    
    /**
     * Synchronized so two calls on the same worker can't both see it idle and start two threads.
     */
    synchronized void work(){
        Logger.v("[HiveIAPImageWorker](" + this.hashCode + ") work!");
        if (!isIdle) {
            Logger.d("[HiveIAPImageWorker](" + this.hashCode + ") is working");
            return;
        }
        
        // The loader already exists by the time a worker runs, so this returns it and the Context
        // is not used to build another.
        final HiveImageLoader loader = HiveImageLoader.getInstance(context);
        
        isIdle = false;
        Logger.d("[HiveIAPImageWorker](" + this.hashCode + ") worker state: working");
        
        new Thread(new Runnable(){

            @Override
            public void run() {
                while (loader.peekTaskQueue() != null) {
                    final HiveImageRequestData requestData = loader.pollTaskQueue();
                    Logger.d("[HiveIAPImageLoader](" + hashCode + ") pollTaskQueue");
                    // Another worker may have polled the item between peek and poll; the loop then
                    // rechecks the queue.
                    if (requestData == null) {
                        continue;
                    }
                    
                    // The URL itself is the cache key.
                    final byte[] data = loader.readCache(requestData.getUrl());
                    if (data != null) {
                        Logger.d("[HiveIAPImageWorker](" + hashCode + ") cache data exist: " + requestData.getUrl());
                        requestData.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.v("[HiveIAPImageWorker](" + hashCode + ") onLoadingComplete: " + requestData.getUrl());
                                requestData.getListener().onLoadingComplete(requestData.getUrl(), data);
                            }
                        });
                    } else {
                        byte[] newData = null;
                        String failReason = null;
                        // Each catch keeps the exception text as the reason; since getByteFromUrl
                        // returns a non-null array whenever it does not throw, failReason is null
                        // only on success.
                        try {
                            newData = getByteFromUrl(requestData.getUrl());
                        } catch (IllegalArgumentException e) {
                            failReason = e.toString();
                        } catch (IOException e) {
                            failReason = e.toString();
                        } catch (Exception e) {
                            failReason = e.toString();
                        }
                        
                        final byte[] sendData = newData;
                        final String sendFailReason = failReason;
                        if (sendData != null) {
                            // The cache is written before the callback is posted, so a later
                            // request for the same URL can hit the cache.
                            loader.writeCache(requestData.getUrl(), sendData);
                            requestData.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.v("[HiveIAPImageWorker](" + hashCode + ") onLoadingComplete: " + requestData.getUrl());
                                    requestData.getListener().onLoadingComplete(requestData.getUrl(), sendData);
                                }
                            });
                        } else {
                            requestData.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.w("[HiveIAPImageWorker](" + hashCode + ") onLoadingFailed: " + sendFailReason + ", url: " + requestData.getUrl());
                                    requestData.getListener().onLoadingFailed(requestData.getUrl(), sendFailReason);
                                }
                            });
                        }
                        
                    }
                }
                // Reached only after peek finds the queue empty; a request queued later needs
                // another work() call, which loadImage makes.
                isIdle = true;
                Logger.d("[HiveIAPImageWorker](" + hashCode + ") worker state: idle");
            }
            
        }).start();
    }
    
    /**
     * A malformed URL surfaces as IllegalArgumentException because the URL is built outside the
     * main try; any failure while connecting or reading is rethrown as a plain Exception whose
     * message carries the original text. A zero-length body returns an empty array, which the
     * caller treats as success.
     */
    private byte[] getByteFromUrl(String strUrl) 
            throws IOException, IllegalArgumentException, Exception {
        byte[] rtn = null;
        URL url = null;
        
        try {
            url = new URL(strUrl);
        } catch (MalformedURLException e) {
            Logger.w("[HiveIAPImageWorker](" + hashCode + ") invalid url: " + strUrl);
            throw new IllegalArgumentException("[HiveIAPImageWorker](" + hashCode + ") invalid url: " + strUrl);
        }
        Logger.v("[HiveIAPImageLoader] request to " + url);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        HttpURLConnection conn = null;
        InputStream is = null;
        byte[] buf = new byte[8096];
        int readLen = 0;
        
        // download the image data
        try {
            conn = (HttpURLConnection)url.openConnection();
            
            // For HTTPS, a host is accepted only when the session is valid and the platform
            // default verifier also accepts the hostname.
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection conns = (HttpsURLConnection) conn;
                conns.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        Logger.d("[HiveIAPImageWorker](" + hashCode + ") hostname: " + hostname);
                        Logger.d("[HiveIAPImageWorker](" + hashCode + ") session: " + session.isValid());
                        return session.isValid()
                                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
            }
            
            // Configured values are seconds and the setters take milliseconds; a setting of 10
            // becomes 10000 ms.
            conn.setConnectTimeout(Configuration.getHttpConnectTimeout() * 1000);
            conn.setReadTimeout(Configuration.getHttpReadTimeout() * 1000);
            
            // getResponseMessage sends the request and reads the status line; getInputStream then
            // throws for error statuses of 400 and above, which lands in the catch below.
            String message = conn.getResponseMessage();
            Logger.i("[HiveIAPImageWorker](" + hashCode + ") Response Message : " + message);
            
            is = conn.getInputStream();
            // read returns -1 at end of stream, ending the loop.
            while ((readLen = is.read(buf)) > 0) {
                baos.write(buf, 0, readLen);
            }
            
            rtn = baos.toByteArray();
            Logger.i("[HiveIAPImageWorker](" + hashCode + ") Response data success");
        } catch (Exception e) {
            Logger.w("[HiveIAPImageWorker](" + hashCode + ") getByteFromUrl failed with exception: " + e.toString());
            throw new Exception("[HiveIAPImageWorker](" + hashCode + ") getByteFromUrl failed with exception: " + e.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }
            
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {}
            }
            // Releases the connection after the stream is closed, on success and on failure alike.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e2){}
            }
        }
        
        return rtn;
    }
}
