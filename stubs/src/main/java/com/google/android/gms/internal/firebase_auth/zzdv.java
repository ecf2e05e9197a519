// Stand-in for firebase-auth internal request/response type zzdv (obfuscated name; callers use only the name).
package com.google.android.gms.internal.firebase_auth;

public class zzdv {
}
