/*
 * Wraps the Facebook SDK behind one shared instance that signs the user in, reads profile and
 * friend data from the Graph API, and opens game-request and share dialogs, reporting each outcome
 * to a caller-supplied listener as a ResultAPI. The listener-based operations (profile, friends,
 * messages, invitations, posts) first check that the legacy Auth or AuthV4 layer is ready. They
 * then act on the current access token, or open sign-in through connect and call themselves again
 * once sign-in reports success. Dialogs and the login screen run inside a HiveUiActivity that
 * hosts a HostedRequest, which hands onActivityResult to the one shared callbackManager these
 * dialogs and LoginManager register with. The social hub calls go through withSession and graph
 * and answer with a JSON string built by hubAnswer, while isConnected refreshes the cached
 * currentAccessToken just before requests read it.
 */
package com.galvivo.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.FacebookServiceException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.WebDialog;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.ResultAPI.Code;
import com.galvivo.SocialFacebook;
import com.galvivo.SocialFacebook.ProfileFacebook;
import com.galvivo.SocialFacebook.SocialFacebookMessage;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.auth.AuthImpl;
import com.galvivo.authv4.AuthV4Impl;
import com.galvivo.ui.HiveUiActivity;
import com.galvivo.ui.OnActivityLifecycle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialFacebookImpl {
    
    private static final String TAG = SocialFacebookImpl.class.getSimpleName();

    /**
     * Cached copy of the SDK's current token, overwritten by isConnected, getAccessToken and a
     * successful tryCreateAccessTokenFromIntent; Graph requests read it right after isConnected
     * has refreshed it, so they carry the token current at that moment.
     */
    private AccessToken currentAccessToken;
    /**
     * The single CallbackManager for every dialog and login result in this class; it is created
     * once in facebookSdkInitialize and fed only by HostedRequest.onActivityResult.
     */
    private CallbackManager callbackManager = null;

    /**
     * Extra read permissions from setPermissions or setFacebookPermissions; null until set, and
     * read only when getPermissions builds the list for the next sign-in.
     */
    private List<String> permissions;

    /**
     * Built eagerly when the class loads, so the SDK setup in the constructor runs on first use of
     * the class and needs Configuration's context to be available by then.
     */
    private static final SocialFacebookImpl socialFacebookImpl = new SocialFacebookImpl();

    public static SocialFacebookImpl getInstance(){
        return socialFacebookImpl;
    }

    private SocialFacebookImpl() {
        facebookSdkInitialize();
    }

    /**
     * Builds a new list each call: public_profile and email first, then the extras set here, then
     * those from Configuration, with no de-duplication; e.g. extras ["user_friends"] plus
     * configured ["user_friends"] give ["public_profile","email","user_friends","user_friends"].
     */
    public List<String> getPermissions() {
        List<String> result = new ArrayList(Arrays.asList("public_profile", "email"));
        if(this.permissions != null && !this.permissions.isEmpty()) {
            result.addAll(this.permissions);
        }

        // Configured permissions are appended after the set ones, and an empty configured list
        // adds nothing.
        if (Configuration.INSTANCE.getFacebookPermissions() != null && !Configuration.INSTANCE.getFacebookPermissions().isEmpty()) {
            result.addAll(Configuration.INSTANCE.getFacebookPermissions());
        }

        return result;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    /**
     * Delivers the signed-in user's own profile as a one-element list, or a failure ResultAPI with
     * a null list, signing in first when no token exists.
     */
    public void getMyProfile(final SocialFacebook.ProfileListener listener) {
        // Either the legacy Auth or AuthV4 being set up is enough here, as in every call below.
        if(!AuthImpl.INSTANCE.isInitialize() && !AuthV4Impl.INSTANCE.isSetup()) {
            // Only this not-initialized path checks the listener for null; the later paths call it
            // directly, so a null listener reaches them only as a crash.
            if (listener != null) {
                listener.onProfile(new ResultAPI(-7, Code.SocialFacebookNotInitialized, ""), null);
            }
            return;
        }

        // isConnected also stores the SDK token in currentAccessToken, which the request below is
        // built with.
        if (isConnected()) {
            // Asks Graph for id, email, name and the nested picture url.
            Bundle params = new Bundle();
            params.putString("fields", "id,email,name,picture{url}");

            final GraphRequest request = new GraphRequest(
                    currentAccessToken, "/me", params, HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            ResultAPI result;
                            List<ProfileFacebook> profiles = null;

                            // On success, exactly one profile is built and the result is the
                            // no-argument ResultAPI, which this class uses for successful answers.
                            if (response.getError() == null) {
                                ProfileFacebook prof = new ProfileFacebook();
                                final JSONObject obj = response.getJSONObject();
                                // optString yields "" for an absent field, so a user whose email
                                // Graph does not return gets email "" rather than null.
                                prof.uid = obj.optString("id");
                                prof.email = obj.optString("email");
                                prof.username = obj.optString("name");
                                try {
                                    // The picture{url} expansion comes back nested as
                                    // picture.data.url; if any level is missing, the JSONException
                                    // is caught and the image url becomes "".
                                    prof.profileImageUrl = obj.getJSONObject("picture").getJSONObject("data").getString("url");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    prof.profileImageUrl = "";
                                }
                                profiles = new ArrayList<>();
                                profiles.add(prof);
                                result = new ResultAPI();
                            } else {
                                // A Graph error with an attached exception is mapped through
                                // exceptionToResultAPI; without one, the raw response text becomes
                                // the error message under code -1.
                                FacebookException fe = response.getError().getException();
                                if(fe != null) {
                                    result = exceptionToResultAPI(fe);
                                } else {
                                    result = new ResultAPI(-1, Code.SocialFacebookResponseFailGetProfile, response.getRawResponse());
                                }
                            }
                            listener.onProfile(result, profiles);
                        }
                    });

            // The request is started from the main looper, so getMyProfile may be called from any
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    request.executeAsync();
                }
            });
        } else {
            // With no token, sign-in is opened first and its outcome decides whether the profile
            // is fetched.
            this.connect(new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    LoggerImpl.INSTANCE.i("Facebook getMyProfile(LoginResult)-onSuccess(result:" + result + ")");
                    if (result.getAccessToken() != null) {
                    }
                    // Re-entering getMyProfile makes isConnected read the token produced by
                    // sign-in, so the connected branch above runs with it.
                    getMyProfile(listener);
                }

                @Override
                public void onCancel() {
                    LoggerImpl.INSTANCE.i("Facebook getMyProfile(LoginResult)-onCancel");
                    // A cancelled sign-in is reported as -6 with the profile cancel code and no
                    // profiles.
                    ResultAPI result = new ResultAPI(-6, Code.SocialFacebookCancelGetProfile, "Login is canceled!");
                    listener.onProfile(result, null);
                }

                @Override
                public void onError(FacebookException exception) {
                    LoggerImpl.INSTANCE.i("Facebook getMyProfile(LoginResult)-onError(FacebookException:" + exception + ")");
                    // A failed sign-in is reported as -99 with the exception's message appended to
                    // "Login failed! : ".
                    ResultAPI result = new ResultAPI(-99, Code.SocialFacebookResponseFailGetProfile, "Login failed! : " + exception.getMessage());
                    listener.onProfile(result, null);
                }
            });
        }
    }

    /**
     * Collects the ids of the user's friends across all Graph pages and reports them in one
     * listener call, signing in first when no token exists.
     */
    public void getFriends(final SocialFacebook.ProfileListener listener) {
        if(!AuthImpl.INSTANCE.isInitialize() && !AuthV4Impl.INSTANCE.isSetup()) {
            if (listener != null) {
                listener.onProfile(new ResultAPI(-7, Code.SocialFacebookNotInitialized, ""), null);
            }
            return;
        }

        if (isConnected()) {
            // The friends request is created here, but its parameters are replaced below before it
            // is executed.
            final GraphRequest request = GraphRequest.newMyFriendsRequest(currentAccessToken,
                    new GraphRequest.GraphJSONArrayCallback() {
                        // Lives on this callback instance, which handles every page, so ids from
                        // all pages accumulate in this one list.
                        private final List<ProfileFacebook> collected = new ArrayList<>();

                        @Override
                        public void onCompleted(JSONArray friendsJsonArray,
                                                GraphResponse response) {

                            ResultAPI result;
                            List<ProfileFacebook> profiles = null;

                            if (response.getError() == null) {
                                JSONArray rawResult = friendsJsonArray;
                                // profiles aliases collected, so each page adds to the same list
                                // instead of starting a new one.
                                profiles = collected;

                                // Page through friends until the SDK returns no NEXT request. Each
                                // next page is fetched asynchronously and handled by this same
                                // callback, which keeps adding to the collected profiles.
                                int rawResultLength = rawResult.length();

                                // Only uid is filled for each friend; other profile fields stay at
                                // their defaults because only the id field is requested.
                                for (int i = 0; i < rawResultLength; i++) {
                                    ProfileFacebook fb = new ProfileFacebook();
                                    JSONObject json = rawResult.optJSONObject(i);
                                    fb.uid = json.optString("id");
                                    profiles.add(fb);
                                }
                                // Paging is driven by the current page's response object.
                                GraphRequest nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                                // While another page exists the method returns without calling the
                                // listener, so the listener is called once, after the last page;
                                // e.g. pages of 5000, 5000 and 1200 friends yield one call with
                                // 11200 profiles.
                                if (nextRequest != null) {
                                    final GraphRequest.GraphJSONArrayCallback self = this;
                                    // The next page's plain Callback pulls the "data" array out of
                                    // the page body and feeds it back into this same callback; a
                                    // missing body becomes an empty array, so that page adds
                                    // nothing.
                                    nextRequest.setCallback(new GraphRequest.Callback() {
                                        @Override
                                        public void onCompleted(GraphResponse nextResponse) {
                                            JSONObject page = nextResponse.getJSONObject();
                                            self.onCompleted(page != null ? page.optJSONArray("data") : new JSONArray(), nextResponse);
                                        }
                                    });
                                    // Later pages are started directly from the callback, not
                                    // through the main-looper post used for the first page.
                                    nextRequest.executeAsync();
                                    return;
                                }
                                result = new ResultAPI();
                            } else {
                                // On an error, profiles stays null, so ids gathered from earlier
                                // pages are dropped from the report.
                                FacebookException fe = response.getError().getException();
                                if(fe != null) {
                                    result = exceptionToResultAPI(fe);
                                } else {
                                    result = new ResultAPI(-1, Code.SocialFacebookResponseFailGetFriends, response.getRawResponse());
                                }
                            }
                            listener.onProfile(result, profiles);
                        }
                    });

            // The request's parameters become fields=id and limit=5000, asking Graph for only ids
            // and up to 5000 friends per page; they are set before the posted executeAsync runs.
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id");
            parameters.putString("limit", "5000");
            request.setParameters(parameters);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    request.executeAsync();
                }
            });
        } else {
            this.connect(new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    LoggerImpl.INSTANCE.i("Facebook getFriends(LoginResult)-onSuccess(result:" + result + ")");
                    // The retry happens only when sign-in returned a token; otherwise no listener
                    // call is made from this branch.
                    if (result.getAccessToken() != null) {
                        getFriends(listener);
                    }
                }

                @Override
                public void onCancel() {
                    LoggerImpl.INSTANCE.i("Facebook getFriends(LoginResult)-onCancel");
                    ResultAPI result = new ResultAPI(-6, Code.SocialFacebookCancelGetFriends, "Login is canceled!");
                    listener.onProfile(result, null);
                }

                @Override
                public void onError(FacebookException exception) {
                    LoggerImpl.INSTANCE.i("Facebook getFriends(LoginResult)-onError(FacebookException:" + exception + ")");
                    ResultAPI result = new ResultAPI(-99, Code.SocialFacebookResponseFailGetFriends, "Login failed! : " + exception.getMessage());
                    listener.onProfile(result, null);
                }
            });
        }
    }

    /**
     * Opens a game request dialog to send content to chosen recipients or to the app's users,
     * signing in first when no token exists.
     */
    public void sendMessageFacebook(final SocialFacebookMessage content, final SocialFacebook.SendMessageFacebookListener listener) {
        if (!AuthImpl.INSTANCE.isInitialize() && !AuthV4Impl.INSTANCE.isSetup()) {
            if (listener != null) {
                listener.onSendMessageFacebook(new ResultAPI(-7, Code.SocialFacebookNotInitialized, ""));
            }
            return;
        }

        if (isConnected()) {

            // The result callback is built before the hosted dialog opens, so the dialog can
            // register it on the shared callbackManager.
            final FacebookCallback<GameRequestDialog.Result> gameRequestCallback = new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    final String requestId = result.getRequestId();
                    List<String> tos = result.getRequestRecipients();
                    ResultAPI resultAPI = new ResultAPI(0, Code.Success, "");
                    // The listener learns only that the request was sent; unlike
                    // showInvitationDialog, no recipient list reaches it.
                    listener.onSendMessageFacebook(resultAPI);
                }

                @Override
                public void onCancel() {
                    ResultAPI resultAPI = new ResultAPI(-6, Code.SocialFacebookCancelSendMessage, "user canceled");
                    listener.onSendMessageFacebook(resultAPI);
                }

                @Override
                public void onError(FacebookException error) {
                    ResultAPI resultAPI = exceptionToResultAPI(error);
                    listener.onSendMessageFacebook(resultAPI);
                }
            };

            // launch opens a hosting activity whose onCreate calls request(), so the dialog is
            // built and shown there, on the main thread.
            launch(new HostedRequest() {
                GameRequestDialog requestDialog;

                @Override
                boolean request(Activity activity) {
                    // The dialog is bound to the hosting activity, so its result comes back to
                    // that activity's onActivityResult.
                    requestDialog = new GameRequestDialog(activity);
                    final GameRequestContent.Filters filter = GameRequestContent.Filters.APP_USERS;
                    GameRequestContent.Builder builder = new GameRequestContent.Builder()
                            .setMessage(content.message)
                            .setTitle(content.dialogTitle)
                            .setData(content.data);
                    // Explicit recipients take precedence over the filter; e.g. recipients
                    // {"123","456"} send to those two ids, while a null or empty array lets the
                    // user pick among app users.
                    if (content.recipients != null && content.recipients.length > 0) {
                        builder.setRecipients(Arrays.asList(content.recipients));
                    } else {
                        builder.setFilters(filter);
                    }
                    GameRequestContent requestContent = builder.build();
                    // Registering on the shared callbackManager is what lets the host's
                    // onActivityResult deliver the dialog's outcome to gameRequestCallback.
                    requestDialog.registerCallback(callbackManager, gameRequestCallback);
                    requestDialog.show(requestContent);

                    // Returning true keeps the host open until onActivityResult delivers the
                    // dialog's outcome and closes it.
                    return true;
                }
            });
        } else {
            this.connect(new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    LoggerImpl.INSTANCE.i("Facebook sendMessageFacebook(LoginResult)-onSuccess(result:" + result + ")");
                    if (result.getAccessToken() != null) {
                        sendMessageFacebook(content, listener);
                    }
                }

                @Override
                public void onCancel() {
                    LoggerImpl.INSTANCE.i("Facebook sendMessageFacebook(LoginResult)-onCancel");
                    ResultAPI resultAPI = new ResultAPI(-6, Code.SocialFacebookCancelSendMessage, "Login is canceled!");
                    listener.onSendMessageFacebook(resultAPI);
                }

                @Override
                public void onError(FacebookException exception) {
                    LoggerImpl.INSTANCE.i("Facebook sendMessageFacebook(LoginResult)-onError(FacebookException:" + exception + ")");
                    ResultAPI resultAPI = new ResultAPI(-99, Code.SocialFacebookResponseFailSendMessage, "Login failed! : " + exception.getMessage());
                    listener.onSendMessageFacebook(resultAPI);
                }
            });
        }
    }

    /**
     * Opens a game request dialog limited to people who do not use the app and reports the chosen
     * recipients, signing in first when no token exists.
     */
    public void showInvitationDialog(final SocialFacebookMessage content, final SocialFacebook.ShowInvitationDialogListener listener) {
        if (!AuthImpl.INSTANCE.isInitialize() && !AuthV4Impl.INSTANCE.isSetup()) {
            if (listener != null) {
                listener.onShowInvitationDialog(new ResultAPI(-7, Code.SocialFacebookNotInitialized, ""), null);
            }
            return;
        }

        if (isConnected()) {
            final FacebookCallback<GameRequestDialog.Result> gameRequestCallback = new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    List<String> tos = result.getRequestRecipients();
                    ResultAPI resultAPI = new ResultAPI(0, Code.Success, "");
                    // The recipient ids chosen in the dialog are passed on with the success
                    // result.
                    listener.onShowInvitationDialog(resultAPI, tos);
                }

                @Override
                public void onCancel() {
                    ResultAPI resultAPI = new ResultAPI(-6, Code.SocialFacebookCancelShowInvitation, "user canceled");
                    listener.onShowInvitationDialog(resultAPI, null);
                }

                @Override
                public void onError(FacebookException error) {
                    ResultAPI resultAPI = exceptionToResultAPI(error);
                    listener.onShowInvitationDialog(resultAPI, null);
                }
            };

            launch(new HostedRequest() {
                GameRequestDialog requestDialog;

                @Override
                boolean request(Activity activity) {
                    requestDialog = new GameRequestDialog(activity);
                    // APP_NON_USERS restricts the picker to people not using the app;
                    // content.recipients is not read on this path.
                    final GameRequestContent.Filters filter = GameRequestContent.Filters.APP_NON_USERS;
                    GameRequestContent.Builder builder = new GameRequestContent.Builder()
                            .setMessage(content.message)
                            .setTitle(content.dialogTitle)
                            .setData(content.data)
                            .setFilters(filter);
                    GameRequestContent requestContent = builder.build();
                    requestDialog.registerCallback(callbackManager, gameRequestCallback);
                    requestDialog.show(requestContent);

                    return true;
                }
            });
        } else {
            this.connect(new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    LoggerImpl.INSTANCE.i("Facebook showInvitationDialog(LoginResult)-onSuccess(result:" + result + ")");
                    if (result.getAccessToken() != null) {
                        showInvitationDialog(content, listener);
                    }
                }

                @Override
                public void onCancel() {
                    LoggerImpl.INSTANCE.i("Facebook showInvitationDialog(LoginResult)-onCancel");
                    ResultAPI resultAPI = new ResultAPI(-6, Code.SocialFacebookCancelShowInvitation, "Login is canceled!");
                    listener.onShowInvitationDialog(resultAPI, null);
                }

                @Override
                public void onError(FacebookException exception) {
                    LoggerImpl.INSTANCE.i("Facebook showInvitationDialog(LoginResult)-onError(FacebookException:" + exception + ")");
                    ResultAPI resultAPI = new ResultAPI(-99, Code.SocialFacebookResponseFailShowInvitation, "Login failed! : " + exception.getMessage());
                    listener.onShowInvitationDialog(resultAPI, null);
                }
            });
        }
    }

    /**
     * Shares contentURL through the share dialog and reports the post id, signing in first when no
     * token exists.
     */
    public void postFacebook(final String contentURL, final SocialFacebook.PostFacebookListener listener) {
        if (!AuthImpl.INSTANCE.isInitialize() && !AuthV4Impl.INSTANCE.isSetup()) {
            if (listener != null) {
                listener.onPostFacebook(new ResultAPI(-7, Code.SocialFacebookNotInitialized, ""));
            }
            return;
        }

        if (isConnected()) {
            // The empty-URL check runs only on the connected path, which a signed-out call reaches
            // through the retry after sign-in.
            if (contentURL.isEmpty()) {
                ResultAPI result = new ResultAPI(-1, Code.SocialFacebookInvalidParamPost, "contentURL is empty");
                listener.onPostFacebook(result);
                return;
            }
            final FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    final String postId = result.getPostId();
                    ResultAPI resultAPI;
                    // A null post id counts as a cancel only when publish_actions is granted; e.g.
                    // with that permission and postId null the result is -6, without it the result
                    // is success with a null message.
                    if (AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions") && postId == null) {
                        // publish_actions granted but no post id: treated as a cancel
                        resultAPI = new ResultAPI(-6, Code.SocialFacebookCancelPost, "user canceled");
                    } else {
                        // On success the post id travels as the ResultAPI message.
                        resultAPI = new ResultAPI(0, Code.Success, postId);
                    }
                    listener.onPostFacebook(resultAPI);
                }

                @Override
                public void onCancel() {
                    ResultAPI resultAPI = new ResultAPI(-6, Code.SocialFacebookCancelPost, "user canceled");
                    listener.onPostFacebook(resultAPI);
                }

                @Override
                public void onError(FacebookException error) {
                    ResultAPI resultAPI = exceptionToResultAPI(error);
                    listener.onPostFacebook(resultAPI);
                }
            };

            launch(new HostedRequest() {
                ShareDialog shareDialog;

                @Override
                boolean request(Activity activity) {
                    boolean success = false;

                    final ShareLinkContent shareContent = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(contentURL))
                            .build();
                    // When the share dialog cannot be shown, the listener is told here and
                    // request() returns false.
                    if (ShareDialog.canShow(shareContent.getClass())) {
                        shareDialog = new ShareDialog(activity);
                        shareDialog.registerCallback(callbackManager, callback);
                        shareDialog.show(shareContent);
                        success = true;
                    } else {
                        // -2 with "client not supported" signals that the share dialog is
                        // unavailable on this device.
                        ResultAPI result = new ResultAPI(-2, Code.SocialFacebookResponseFailPost, "client not supported");
                        listener.onPostFacebook(result);
                    }

                    // false makes HostedRequest.onCreate close the host, since no dialog result
                    // will arrive.
                    return success;
                }
            });
        } else {
            this.connect(new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    LoggerImpl.INSTANCE.i("Facebook postFacebook(LoginResult)-onSuccess(result:" + result + ")");
                    if (result.getAccessToken() != null) {
                        // The retry re-enters postFacebook, so the empty-URL check and share
                        // dialog run with the new token.
                        postFacebook(contentURL, listener);
                    }
                }

                @Override
                public void onCancel() {
                    LoggerImpl.INSTANCE.i("Facebook postFacebook(LoginResult)-onCancel");
                    ResultAPI result = new ResultAPI(-6, Code.SocialFacebookCancelPost, "Login is canceled!");
                    listener.onPostFacebook(result);
                }

                @Override
                public void onError(FacebookException exception) {
                    LoggerImpl.INSTANCE.i("Facebook postFacebook(LoginResult)-onError(FacebookException:" + exception + ")");
                    ResultAPI result = new ResultAPI(-99, Code.SocialFacebookResponseFailPost, "Login failed! : " + exception.getMessage());
                    listener.onPostFacebook(result);
                }
            });
        }
    }
    
    /**
     * social/connect: signs in when needed and answers with the session's token and app id.
     */
    public int requestConnect(final SocialFacebook.SocialRequestListener listener) {
        // withSession returns 0 in every case, so the int carries no outcome; tokenJson is
        // evaluated only when the answer runs, after any sign-in, so it holds the new token.
        return withSession("social/connect", listener, () -> answer("social/connect", tokenJson(), listener));
    }

    /**
     * social/request_user_token: the session's token and app id, signing in when needed.
     */
    public int requestUserTokenWithResponseCallback(final SocialFacebook.SocialRequestListener listener) {
        // Same flow as requestConnect, differing only in the type string written into the answer.
        return withSession("social/request_user_token", listener, () -> answer("social/request_user_token", tokenJson(), listener));
    }

    /**
     * social/is_authorized: is_authorized is 1 while a session is open, else 0.
     */
    public int isAuthorized(final SocialFacebook.SocialRequestListener listener) {
        // Answers synchronously from the current token without opening sign-in, and returns 0
        // whatever the state.
        answer("social/is_authorized", put(new JSONObject(), "is_authorized", isConnected() ? 1 : 0), listener);
        return 0;
    }

    /**
     * social/logout: closes the session; result is 1 when one was open, else 0.
     */
    public int logout(final SocialFacebook.SocialRequestListener listener) {
        // The state is captured before disconnect so the answer tells whether a session was open
        // before logout.
        boolean connected = isConnected();
        if (connected) {
            disconnect();
        }
        answer("social/logout", put(new JSONObject(), "result", connected ? 1 : 0), listener);
        return 0;
    }

    /**
     * social/set_permission: the "permissions" array becomes the extra read permissions of the
     * next sign-in.
     */
    public int setFacebookPermissions(JSONObject params, final SocialFacebook.SocialRequestListener listener) {
        // A null params or missing array yields an empty list, which getPermissions then ignores;
        // e.g. {"permissions":["user_friends",5]} yields ["user_friends","5"], since optString
        // converts non-strings.
        JSONArray array = params != null ? params.optJSONArray("permissions") : null;
        List<String> permissions = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            permissions.add(array.optString(i));
        }
        setPermissions(permissions);
        // The answer body holds only the hub fields that hubAnswer adds.
        answer("social/set_permission", new JSONObject(), listener);
        return 0;
    }

    /**
     * social/received_invite: the app requests sent to the user, at most params' "limit".
     */
    public int requestReceivedInvite(JSONObject params, final SocialFacebook.SocialRequestListener listener) {
        Bundle query = new Bundle();
        // The limit is forwarded as a string only when present; otherwise no limit parameter is
        // sent.
        if (params != null && params.has("limit")) {
            query.putString("limit", params.optString("limit"));
        }
        return graph("social/received_invite", "/me/apprequests", query, listener, body -> body);
    }

    /**
     * social/user_profile_image: the picture url of params' "user_id", under data.url.
     */
    public int requestUserProfileImage(JSONObject params, final SocialFacebook.SocialRequestListener listener) {
        Bundle query = new Bundle();
        // redirect=false makes Graph return a JSON description of the picture instead of the image
        // bytes, and type=large selects the large size.
        query.putString("redirect", "false");
        query.putString("type", "large");
        // The path is built from user_id; e.g. user_id "123" gives "/123/picture", and the Graph
        // body is answered unchanged.
        return graph("social/user_profile_image", "/" + (params != null ? params.optString("user_id") : "") + "/picture", query, listener, body -> body);
    }

    /**
     * social/request_invitation_list: the friends who can be invited, as users with uid, name and
     * picture.
     */
    public void requestInvitationList(final SocialFacebook.SocialRequestListener listener) {
        Bundle query = new Bundle();
        query.putString("fields", "id,name,picture{url}");
        // Reshapes each invitable friend into uid, name and picture; e.g.
        // {"id":"1","name":"A","picture":{"data":{"url":"u"}}} becomes
        // {"uid":"1","name":"A","picture":"u"}, and a friend without picture data gets "".
        graph("social/request_invitation_list", "/me/invitable_friends", query, listener, body -> {
            JSONArray data = body.optJSONArray("data");
            JSONArray users = new JSONArray();
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject friend = data.optJSONObject(i);
                JSONObject picture = friend.optJSONObject("picture");
                JSONObject pictureData = picture != null ? picture.optJSONObject("data") : null;
                users.put(new JSONObject().put("uid", friend.optString("id")).put("name", friend.optString("name"))
                        .put("picture", pictureData != null ? pictureData.optString("url") : ""));
            }
            // A JSONException from put here is caught in graph, which then answers with an empty
            // body.
            return new JSONObject().put("users", users);
        });
    }

    /**
     * social/query: any Graph path ("graph_path") with its parameters ("params").
     */
    public void queryWithParams(JSONObject params, final SocialFacebook.SocialRequestListener listener) {
        Bundle query = new Bundle();
        JSONObject graphParams = params != null ? params.optJSONObject("params") : null;
        if (graphParams != null) {
            // Every value under "params" becomes a string through optString, so a nested object or
            // number is sent as its JSON text.
            for (java.util.Iterator<String> keys = graphParams.keys(); keys.hasNext(); ) {
                String key = keys.next();
                query.putString(key, graphParams.optString(key));
            }
        }
        // graph_path defaults to "/me" when absent or when params is null, and the Graph body is
        // answered unchanged.
        graph("social/query", params != null ? params.optString("graph_path", "/me") : "/me", query, listener, body -> body);
    }

    /**
     * social/business_model: the user's ids in the other apps of the same business.
     */
    public void sendBusinessModel(final SocialFacebook.SocialRequestListener listener) {
        // An empty Bundle sends no fields parameter, so Graph chooses the returned fields.
        graph("social/business_model", "/me/ids_for_business", new Bundle(), listener, body -> body);
    }

    /** Shapes a Graph answer into the body a social hub call answers with. */
    private interface HubBody {
        /**
         * Implementations may throw JSONException; graph catches it and answers with an empty body
         * instead of failing.
         */
        JSONObject of(JSONObject graphAnswer) throws JSONException;
    }

    /**
     * Runs the Graph GET for a social hub call once a session is open, and answers with its
     * shaped body.
     */
    private int graph(final String type, final String graphPath, final Bundle query, final SocialFacebook.SocialRequestListener listener, final HubBody hubBody) {
        // Inside withSession, currentAccessToken has just been refreshed by isConnected when
        // already signed in; after a fresh sign-in it holds whatever was last cached.
        return withSession(type, listener, () -> {
            final GraphRequest request = new GraphRequest(currentAccessToken, graphPath, query, HttpMethod.GET, response -> {
                if (response.getError() == null) {
                    JSONObject body;
                    try {
                        // A response without a JSON object hands the shaper an empty object, so
                        // shapers never receive null.
                        body = hubBody.of(response.getJSONObject() != null ? response.getJSONObject() : new JSONObject());
                    } catch (JSONException e) {
                        body = new JSONObject();
                    }
                    answer(type, body, listener);
                } else {
                    FacebookException fe = response.getError().getException();
                    // An attached exception goes through exceptionToResultAPI; otherwise the raw
                    // response becomes the message under the generic service-exception code.
                    ResultAPI result = fe != null ? exceptionToResultAPI(fe)
                            : new ResultAPI(-1, Code.SocialFacebookServiceException, response.getRawResponse());
                    // Failures still carry a hub body, with error_code 2003 and the result's error
                    // message.
                    listener.onComplete(result, hubAnswer(type, new JSONObject(), result));
                }
            });
            // The request starts from the main looper, so hub calls may come from any thread.
            new Handler(Looper.getMainLooper()).post(request::executeAsync);
        });
    }

    /**
     * Runs onSession at once while a session is open; otherwise signs in first. A cancelled or
     * failed sign-in is answered to the listener with the call's type.
     */
    private int withSession(final String type, final SocialFacebook.SocialRequestListener listener, final Runnable onSession) {
        // With a token already present, onSession runs synchronously on the caller's thread.
        if (isConnected()) {
            onSession.run();
            return 0;
        }
        connect(new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // After sign-in reports success, onSession runs without checking the returned
                // token.
                onSession.run();
            }

            @Override
            public void onCancel() {
                // Every hub call reports a cancelled sign-in with the same connect-cancel code,
                // with the call's type in the hub body.
                ResultAPI result = new ResultAPI(-6, Code.SocialCancelConnect, "Login is canceled!");
                listener.onComplete(result, hubAnswer(type, new JSONObject(), result));
            }

            @Override
            public void onError(FacebookException exception) {
                // A failed sign-in carries the exception message and the connect-failure code,
                // with error_code 2003 in the body.
                ResultAPI result = new ResultAPI(-99, Code.SocialResponseFailConnect, "Login failed! : " + exception.getMessage());
                listener.onComplete(result, hubAnswer(type, new JSONObject(), result));
            }
        });
        // The int is 0 whether the work ran now or waits on sign-in.
        return 0;
    }

    /**
     * Sends a success result with body turned into its hub form; body is modified in place by
     * hubAnswer.
     */
    private void answer(String type, JSONObject body, SocialFacebook.SocialRequestListener listener) {
        ResultAPI result = new ResultAPI();
        listener.onComplete(result, hubAnswer(type, body, result));
    }

    private JSONObject tokenJson() {
        // When signed out, getAccessToken returns null and JSONObject.put with a null value
        // removes the key, so the answer then has no token field.
        return put(put(new JSONObject(), "token", getAccessToken()), "appid", getApplicationId());
    }

    /**
     * Puts and returns the same object for chaining; a JSONException, raised by org.json for
     * non-finite numbers, is printed and the key is left unset.
     */
    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The social hub form of an answer: the body with service, type, error_code (0, or 2003 on
     * failure) and error_msg.
     */
    private static String hubAnswer(String type, JSONObject body, ResultAPI result) {
        // The hub fields overwrite any same-named keys already in body; e.g. a Graph answer
        // containing "type" loses it to the call's type string.
        put(body, "service", "facebook");
        put(body, "type", type);
        // error_code depends only on isSuccess, so every failure maps to 2003 whatever its
        // ResultAPI code.
        put(body, "error_code", result.isSuccess() ? 0 : 2003);
        put(body, "error_msg", result.getErrorMessage());
        return body.toString();
    }

    /**
     * A screen of the Facebook SDK that answers through onActivityResult. It is opened from a
     * HiveUiActivity hosting it; the host hands the result to the shared callbackManager and
     * closes. request() opens the screen and returns false when it could not.
     */
    private abstract class HostedRequest extends OnActivityLifecycle {
        /**
         * Called once from the host's onCreate; must open the SDK screen and return true, or
         * return false after reporting its own failure.
         */
        abstract boolean request(Activity activity);

        @Override
        public void onCreate(Activity activity, Bundle savedInstanceState) {
            // Closing the host when nothing was opened keeps an empty activity from staying on
            // screen.
            if (!request(activity)) {
                activity.finish();
            }
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // The result is forwarded before finish so the registered callback runs while the host
            // activity still exists.
            callbackManager.onActivityResult(requestCode, resultCode, data);
            activity.finish();
        }
    }

    private void launch(final HostedRequest request) {
        // Posted to the main looper because activities must be started there, and it hosts on the
        // most recent activity.
        new Handler(Looper.getMainLooper()).post(() -> HiveUiActivity.Companion.launch(HiveActivity.getRecentActivity(), request));
    }

    /**
     * Checks the SDK token directly and, unlike isConnected, leaves currentAccessToken untouched.
     */
    public static boolean isLogin() {
        return (AccessToken.getCurrentAccessToken() != null) ? true : false;
    }

    public boolean isConnected() {
        // Refreshes the cache as a side effect; callers rely on this before reading
        // currentAccessToken.
        currentAccessToken = AccessToken.getCurrentAccessToken();
        return (currentAccessToken != null) ? true : false;
    }

    public void connect(final FacebookCallback<LoginResult> loginCallback) {
        if (isConnected()) {
            // When a token exists, it is only refreshed asynchronously and loginCallback is not
            // called, so this class calls connect only after isConnected has returned false.
            AccessToken.refreshCurrentAccessTokenAsync();
            LoggerImpl.INSTANCE.i("Facebook session is already opened!");
        } else {
            launch(new HostedRequest() {
                @Override
                boolean request(Activity activity) {
                    // Permissions are read when the login screen opens, so the latest
                    // setPermissions call applies.
                    final List<String> permissions = SocialFacebookImpl.getInstance().getPermissions();
                    // Registering on the shared callbackManager lets
                    // HostedRequest.onActivityResult route the login result to loginCallback.
                    LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
                    LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
                    LoggerImpl.INSTANCE.i("socialFacebookImpl-conncet-openForRead()");
                    return true;
                }
            });
        }
    }
    
    public void disconnect() {
        // LoginManager.logOut clears the SDK's current token, so isConnected returns false
        // afterwards.
        LoginManager.getInstance().logOut();
    }

    public String getAccessToken() {
        currentAccessToken = AccessToken.getCurrentAccessToken();
        // Returns null when signed out, and refreshes the cache like isConnected.
        return (currentAccessToken != null) ? currentAccessToken.getToken() : null;
    }
    
    public String getApplicationId() {
        return FacebookSdk.getApplicationId();
    }
    
    // 페이스북 sdk를 초기화 합니다.
    private void facebookSdkInitialize() {
        // Initialization is skipped when the SDK is already up, so building the singleton runs it
        // at most once per process.
        if (FacebookSdk.isInitialized() == false) {
            // Bounded executor for the SDK on pre-Honeycomb devices
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // A task first fills the 5 core threads, then the queue of 10, then extra threads
                // up to 128; e.g. the 16th concurrent task starts a sixth thread, and extra
                // threads idle for 1 second end.
                FacebookSdk.setExecutor(new ThreadPoolExecutor(5, 128,
                        1, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(10),
                        new ThreadFactory() {
                            private final AtomicInteger counter = new AtomicInteger(0);
                            @Override
                            public Thread newThread(Runnable r) {
                                // Threads are numbered from 1 in creation order, as "FacebookSdk
                                // #1", "FacebookSdk #2" and so on.
                                return new Thread(r, "FacebookSdk #" + counter.incrementAndGet());
                            }
                        }));
            }
            // Set before sdkInitialize so web dialogs opened later use the black no-title theme.
            WebDialog.setWebDialogTheme(android.R.style.Theme_Black_NoTitleBar);
            FacebookSdk.sdkInitialize(Configuration.getContext(), new FacebookSdk.InitializeCallback() {
                @Override
                public void onInitialized() {
                    // The completion callback only logs; no call in this class waits for it.
                    LoggerImpl.INSTANCE.i("FacebookSdk-onInitialized!");
                }
            });
        }

        // The manager is created even when the SDK was already initialized, so callbackManager is
        // non-null after construction.
        if(this.callbackManager == null) {
            this.callbackManager = CallbackManager.Factory.create();
        }
    }

    /**
     * Builds a token from the most recent activity's intent when the SDK is initialized and
     * installs it as both the SDK's current token and the cache.
     */
    private void tryCreateAccessTokenFromIntent() {
        if (FacebookSdk.isInitialized()) {
            AccessToken.createFromNativeLinkingIntent(
                    HiveActivity.getRecentActivity().getIntent(),
                    FacebookSdk.getApplicationId(),
                    new AccessToken.AccessTokenCreationCallback() {
                        @Override
                        public void onSuccess(AccessToken accessToken) {
                            AccessToken.setCurrentAccessToken(accessToken);
                            currentAccessToken = accessToken;
                        }
                        // Errors are ignored, leaving both the SDK token and currentAccessToken
                        // unchanged.
                        @Override
                        public void onError(FacebookException error) { }
                    });
        }
    }

    /**
     * Maps SDK exceptions to ResultAPI: a cancellation gives -6 "user canceled", a service
     * exception gives -1 with Graph's error message, and any other exception gives -6 with its
     * localized message.
     */
    private ResultAPI exceptionToResultAPI(FacebookException execption) {
        ResultAPI result;
        if (execption instanceof FacebookOperationCanceledException) {

            result = new ResultAPI(-6, Code.SocialFacebookOperationException, "user canceled");
        } else if (execption instanceof FacebookServiceException) {
            // The request error carried by a service exception supplies the message Graph sent
            // back.
            FacebookRequestError errorMessage = ((FacebookServiceException)execption).getRequestError();
            result = new ResultAPI(-1, Code.SocialFacebookServiceException, errorMessage.getErrorMessage());
        } else {
            result = new ResultAPI(-6, Code.SocialFacebookException, execption.getLocalizedMessage());
        }
        return result;
    }
}
