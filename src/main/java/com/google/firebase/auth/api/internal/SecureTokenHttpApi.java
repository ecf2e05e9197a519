/*
 * Retrofit 1 service that POSTs a request to /token with a "key" query parameter and delivers the
 * parsed response asynchronously through the callback.
 */
package com.google.firebase.auth.api.internal;

import com.google.android.gms.internal.firebase_auth.zzcp;
import com.google.android.gms.internal.firebase_auth.zzcz;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Query;

public interface SecureTokenHttpApi {
    @POST("/token")
    public void getAccessToken(@Query("key") String key, @Body zzcp request, Callback<zzcz> callback);
}
