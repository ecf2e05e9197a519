/*
 * Declares a Retrofit 1 service interface; a RestAdapter builds the implementation at runtime.
 * Every method is a POST whose path is resolved against the adapter's endpoint. Each one sends its
 * request object through the adapter's converter as the body and appends the key as a "key" query
 * parameter. The methods return void and take a Callback last, so Retrofit runs each call
 * asynchronously and reports the parsed response or the failure through that callback.
 */
package com.google.firebase.auth.api.internal;

import com.google.android.gms.internal.firebase_auth.zzci;
import com.google.android.gms.internal.firebase_auth.zzcj;
import com.google.android.gms.internal.firebase_auth.zzcl;
import com.google.android.gms.internal.firebase_auth.zzcm;
import com.google.android.gms.internal.firebase_auth.zzcn;
import com.google.android.gms.internal.firebase_auth.zzcq;
import com.google.android.gms.internal.firebase_auth.zzcr;
import com.google.android.gms.internal.firebase_auth.zzcx;
import com.google.android.gms.internal.firebase_auth.zzdf;
import com.google.android.gms.internal.firebase_auth.zzdg;
import com.google.android.gms.internal.firebase_auth.zzdl;
import com.google.android.gms.internal.firebase_auth.zzdm;
import com.google.android.gms.internal.firebase_auth.zzdn;
import com.google.android.gms.internal.firebase_auth.zzdo;
import com.google.android.gms.internal.firebase_auth.zzdr;
import com.google.android.gms.internal.firebase_auth.zzdt;
import com.google.android.gms.internal.firebase_auth.zzdu;
import com.google.android.gms.internal.firebase_auth.zzdv;
import com.google.android.gms.internal.firebase_auth.zzdx;
import com.google.android.gms.internal.firebase_auth.zzdy;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Query;

public interface IdentityToolkitHttpApi {
    @POST("/getAccountInfo")
    public void getAccountInfo(@Query("key") String key, @Body zzcq request, Callback<zzcr> callback);

    @POST("/verifyAssertion")
    public void verifyAssertion(@Query("key") String key, @Body zzdr request, Callback<zzdt> callback);

    @POST("/verifyPassword")
    public void verifyPassword(@Query("key") String key, @Body zzdx request, Callback<zzdy> callback);

    @POST("/resetPassword")
    public void resetPassword(@Query("key") String key, @Body zzdf request, Callback<zzdg> callback);

    /**
     * The callback is typed as Object, so the response is not mapped to a dedicated result class
     * and callers must not rely on a structured result here.
     */
    @POST("/getOobConfirmationCode")
    public void getOobConfirmationCode(@Query("key") String key, @Body zzcx request, Callback<Object> callback);

    /**
     * The URL comes from the path string, not the method name. That is why the path is spelled
     * signupNewUser while the method is signUpNewUser; renaming the method changes nothing on the
     * wire.
     */
    @POST("/signupNewUser")
    public void signUpNewUser(@Query("key") String key, @Body zzdn request, Callback<zzdo> callback);

    @POST("/setAccountInfo")
    public void setAccountInfo(@Query("key") String key, @Body zzdl request, Callback<zzdm> callback);

    @POST("/createAuthUri")
    public void createAuthUri(@Query("key") String key, @Body zzci request, Callback<zzcj> callback);

    @POST("/verifyCustomToken")
    public void verifyCustomToken(@Query("key") String key, @Body zzdu request, Callback<zzdv> callback);

    @POST("/emailLinkSignin")
    public void emailLinkSignIn(@Query("key") String key, @Body zzcm request, Callback<zzcn> callback);

    /**
     * The callback is typed with Void, so callers act on success or failure rather than on a
     * parsed result.
     */
    @POST("/deleteAccount")
    public void delete(@Query("key") String key, @Body zzcl request, Callback<Void> callback);
}
