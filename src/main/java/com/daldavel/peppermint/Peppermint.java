package com.daldavel.peppermint;

import android.content.Context;

import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.social.SocialHiveImpl;

import org.json.JSONObject;

/**
 * The hub requests of the engine bridge (C2SModuleSnsHub, PeppermintUtilManager), made through
 * the SDK's social part. A request returns 0 once started (its callback then gets the answer) or a
 * negative code when it was not started. Every answer carries "type" (the request name),
 * "error_code" (0 on success) and, for an SNS request, "service".
 */
public class Peppermint {

    /**
     * Keeps no state; the context is not used.
     */
    public Peppermint() {
    }

    public Peppermint(Context context) {
    }

    /** Sets the app id the hub requests are made for; zoneType (0 live, 1 sandbox, 2 staging) is the configuration's. */
    public int initializeEx(String appId, int zoneType) {
        // A null or empty appId leaves the configuration unchanged.
        if (appId == null || appId.isEmpty()) {
            return ResultAPI.Companion.getINVALID_PARAM();
        }
        // zoneType is not used here.
        ConfigurationImpl.INSTANCE.setPeppermintInitAppId(appId);
        return 0;
    }

    /** A request of an SNS (facebook, googleplus, ...) named serial, such as "social/connect". */
    public int socialRequest(String service, String serial, JSONObject data, final PeppermintCallback callback) {
        // The callback gets the SDK's json with "type" set to serial and "service" set to service,
        // unless json already has them.
        return SocialHive.INSTANCE.socialRequest(service, serial, data, (result, json) -> callback.run(answer(serial, service, result, json)));
    }

    /** A request of the hub server named serial, such as "savedata/upload", with data as its body. */
    public int asyncRequest(String serial, JSONObject data, final PeppermintCallback callback) {
        SocialHive.AsyncRequestListener listener = (result, json) -> callback.run(answer(serial, null, result, json));
        // A null data becomes an empty body, so the typed requests read every missing field as ""
        // through optString.
        JSONObject body = data != null ? data : new JSONObject();
        switch (serial) {
            case "user/me/notifications":
                return SocialHiveImpl.INSTANCE.requestUserMeNotification(listener);
            case "message/noticount":
                return SocialHiveImpl.INSTANCE.requestMessageNotiCount(listener);
            case "savedata/upload":
                return SocialHiveImpl.INSTANCE.requestUploadSaveData(new SocialHive.UploadSaveDataParam(body.optString("data"), body.optString("hash")), listener);
            case "savedata/download":
                return SocialHiveImpl.INSTANCE.requestDownloadSaveData(listener);
            case "wall/write":
                return SocialHiveImpl.INSTANCE.requestWallWrite(new SocialHive.WallWriteParam(body.optString("text"), body.optString("picture"), body.optString("video_link")), listener);
            case "upload/image_with_json":
                return SocialHiveImpl.INSTANCE.requestUploadImage(new SocialHive.UploadImageParam(body.optString("image")), listener);
            default:
                // Any other serial goes through the generic request with data as given, even null.
                return SocialHiveImpl.INSTANCE.asyncRequest(serial, data, listener);
        }
    }

    /** Opens the hub page of type (home, user, message, message/view/{uid}, inquiry, ...) with queryData posted to it. */
    public int showDialog(String type, String queryData, final PeppermintCallback callback) {
        String vid = "";
        // "message/view/123" opens the message page for uid "123"; a vid of "0" from the map means
        // none, so the page opens without one.
        if (type.startsWith("message/view/")) {
            vid = SocialHiveImpl.INSTANCE.getVidFromUidWithMap(type.substring("message/view/".length()));
            vid = "0".equals(vid) ? "" : vid;
            type = "message";
        }
        // Only a type equal to a dialog type's value opens a page. Anything else returns
        // INVALID_PARAM, and the callback is never called.
        for (SocialHive.HiveDialogType dialogType : SocialHive.HiveDialogType.values()) {
            if (dialogType.getValue().equals(type)) {
                // The answer's type is the dialog value, so "message/view/123" answers as
                // "message".
                SocialHiveImpl.INSTANCE.showHiveDialog(dialogType, vid, queryData, result -> callback.run(answer(dialogType.getValue(), null, result, null)));
                return 0;
            }
        }
        return ResultAPI.Companion.getINVALID_PARAM();
    }

    public int showDialogForChatbot(String additionalInfo, final PeppermintCallback callback) {
        // additionalInfo goes out as the chatbot page's queryData.
        return showDialog(SocialHive.HiveDialogType.CHATBOT.getValue(), additionalInfo, callback);
    }

    /**
     * Fields already in json are kept; only missing ones are filled. error_msg is added only
     * together with error_code, so a json carrying its own error_code keeps its own message or
     * none.
     */
    private static JSONObject answer(String type, String service, ResultAPI result, JSONObject json) {
        // A given json is filled in place and returned, not copied.
        JSONObject answer = json != null ? json : new JSONObject();
        try {
            if (!answer.has("type")) {
                answer.put("type", type);
            }
            if (service != null && !answer.has("service")) {
                answer.put("service", service);
            }
            if (!answer.has("error_code")) {
                answer.put("error_code", result.isSuccess() ? 0 : result.getCode().getValue());
                answer.put("error_msg", result.isSuccess() ? "" : result.getErrorMessage());
            }
        } catch (Exception e) {
            // A failed put still returns the answer filled so far.
            e.printStackTrace();
        }
        return answer;
    }
}
