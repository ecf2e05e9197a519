package com.galvivo.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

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
import com.facebook.internal.CallbackManagerImpl.RequestCodeOffset;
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
import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.impl.SocialHiveImpl.ActivityRequestManager;
import com.galvivo.impl.SocialHiveImpl.ActivityResult;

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

/**
 * Process-wide singleton around the Facebook SDK. Each public call that needs a session first
 * tries to log in, then calls itself again once a token exists.
 */
public class SocialFacebookImpl {
    
    private static final String TAG = SocialFacebookImpl.class.getSimpleName();

    private AccessToken currentAccessToken;
    private CallbackManager callbackManager = null;

    private List<String> permissions;

    /**
     * Built eagerly at class load, so the constructor's SDK initialization runs when this class is
     * first touched. Configuration.getContext() must be ready by then.
     */
    private static final SocialFacebookImpl socialFacebookImpl = new SocialFacebookImpl();

    public static SocialFacebookImpl getInstance(){
        return socialFacebookImpl;
    }

    private SocialFacebookImpl() {
        facebookSdkInitialize();
    }

    public List<String> getPermissions() {
        // Always starts with public_profile and email. Extra lists that are null or empty are
        // skipped.
        List<String> result = new ArrayList(Arrays.asList("public_profile", "email"));
        if(this.permissions != null && !this.permissions.isEmpty()) {
            result.addAll(this.permissions);
        }

        if (Configuration.getFacebookPermissions() != null && !Configuration.getFacebookPermissions().isEmpty()) {
            result.addAll(Configuration.getFacebookPermissions());
        }

        return result;
    }

    /**
     * The list is stored by reference. Later changes by the caller show up in getPermissions().
     */
    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public void getMyProfile(final SocialFacebook.ProfileListener listener) {
        // Either the legacy Auth or AuthV4 being set up is enough here. sendMessageFacebook,
        // showInvitationDialog and postFacebook check only AuthImpl.
        if(!AuthImpl.getInstance().getIsInitialize() && !AuthV4Impl.getInstance().isSetup()) {
            if (listener != null) {
                listener.onProfile(new ResultAPI(-7, Code.SocialFacebookNotInitialized, ""), null);
            }
            return;
        }

        if (isConnected()) {
            // Asks Graph for id, email, name and the nested picture url. Gender, country, language
            // and bio are always left null.
            Bundle params = new Bundle();
            params.putString("fields", "id,email,name,picture{url}");

            final GraphRequest request = new GraphRequest(
                    currentAccessToken, "/me", params, HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            ResultAPI result;
                            List<ProfileFacebook> profiles = null;

                            if (response.getError() == null) {
                                ProfileFacebook prof = new ProfileFacebook();
                                final JSONObject obj = response.getJSONObject();
                                prof.uid = obj.optString("id");
                                prof.email = obj.optString("email");
                                prof.gender = null;
                                prof.country = null;
                                prof.language = null;
                                prof.username = obj.optString("name");
                                prof.bio = null;
                                try {
                                    // The picture url sits at picture.data.url. If any level is
                                    // missing, the url becomes an empty string instead of failing
                                    // the profile.
                                    prof.profileImageUrl = obj.getJSONObject("picture").getJSONObject("data").getString("url");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    prof.profileImageUrl = "";
                                }
                                profiles = new ArrayList<>();
                                profiles.add(prof);
                                result = new ResultAPI();
                            } else {
                                FacebookException fe = response.getError().getException();
                                if(fe != null) {
                                    result = exceptionToResultAPI(fe);
                                } else {
                                    // An error that carries no exception is reported with the raw
                                    // response body as the message.
                                    result = new ResultAPI(-1, Code.SocialFacebookResponseFailGetProfile, response.getRawResponse());
                                }
                            }
                            listener.onProfile(result, profiles);
                        }
                    });

            // executeAsync is started on the main thread, as the other SDK calls here are.
            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    request.executeAsync();
                }
            });
        } else {
            this.connect(new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    Logger.i("Facebook getMyProfile(LoginResult)-onSuccess(result:" + result + ")");
                    // Unlike the other connect callbacks, this retries getMyProfile even when the
                    // login result has no token. If isConnected() is still false, the retry starts
                    // another login.
                    if (result.getAccessToken() != null) {
                    }
                    getMyProfile(listener);
                }

                @Override
                public void onCancel() {
                    Logger.i("Facebook getMyProfile(LoginResult)-onCancel");
                    ResultAPI result = new ResultAPI(-6, Code.SocialFacebookCancelGetProfile, "Login is canceled!");
                    listener.onProfile(result, null);
                }

                @Override
                public void onError(FacebookException exception) {
                    Logger.i("Facebook getMyProfile(LoginResult)-onError(FacebookException:" + exception + ")");
                    ResultAPI result = new ResultAPI(-99, Code.SocialFacebookResponseFailGetProfile, "Login failed! : " + exception.getMessage());
                    listener.onProfile(result, null);
                }
            });
        }
    }

    public void getFriends(final SocialFacebook.ProfileListener listener) {
        if(!AuthImpl.getInstance().getIsInitialize() && !AuthV4Impl.getInstance().isSetup()) {
            if (listener != null) {
                listener.onProfile(new ResultAPI(-7, Code.SocialFacebookNotInitialized, ""), null);
            }
            return;
        }

        if (isConnected()) {
            final GraphRequest request = GraphRequest.newMyFriendsRequest(currentAccessToken,
                    new GraphRequest.GraphJSONArrayCallback() {
                        @Override
                        public void onCompleted(JSONArray friendsJsonArray,
                                                GraphResponse response) {

                            ResultAPI result;
                            List<ProfileFacebook> profiles = null;

                            if (response.getError() == null) {
                                JSONArray rawResult = friendsJsonArray;
                                profiles = new ArrayList<>();

                                // Page through friends until the SDK returns no NEXT request. The
                                // blocking executeAndWait is issued from inside this callback.
                                // Each page is read from the first response and friendsJsonArray,
                                // because neither is reassigned, so a friend list longer than one
                                // page loops without end.
                                while(true) {
                                    int rawResultLength = rawResult.length();

                                    for (int i = 0; i < rawResultLength; i++) {
                                        ProfileFacebook fb = new ProfileFacebook();
                                        JSONObject json = rawResult.optJSONObject(i);
                                        fb.uid = json.optString("id");
                                        profiles.add(fb);
                                    }
                                    // Paging is driven by the response object, not by
                                    // nextRequest's result. The result of executeAndWait is thrown
                                    // away, so later pages never reach profiles.
                                    GraphRequest nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                                    if (nextRequest == null) {
                                        result = new ResultAPI();
                                        break;
                                    }
                                    nextRequest.executeAndWait();
                                }
                            } else {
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

            Bundle parameters = new Bundle();
            parameters.putString("fields", "id");
            // Asks for up to 5000 friends per page with only the "id" field, so most friend lists
            // fit in one page and the paging loop rarely runs.
            parameters.putString("limit", "5000");
            request.setParameters(parameters);

            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    request.executeAsync();
                }
            });
        } else {
            this.connect(new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    Logger.i("Facebook getFriends(LoginResult)-onSuccess(result:" + result + ")");
                    // The retry happens only when login returned a token. Otherwise the listener
                    // is never called for this request.
                    if (result.getAccessToken() != null) {
                        getFriends(listener);
                    }
                }

                @Override
                public void onCancel() {
                    Logger.i("Facebook getFriends(LoginResult)-onCancel");
                    ResultAPI result = new ResultAPI(-6, Code.SocialFacebookCancelGetFriends, "Login is canceled!");
                    listener.onProfile(result, null);
                }

                @Override
                public void onError(FacebookException exception) {
                    Logger.i("Facebook getFriends(LoginResult)-onError(FacebookException:" + exception + ")");
                    ResultAPI result = new ResultAPI(-99, Code.SocialFacebookResponseFailGetFriends, "Login failed! : " + exception.getMessage());
                    listener.onProfile(result, null);
                }
            });
        }
    }

    public void sendMessageFacebook(final SocialFacebookMessage content, final SocialFacebook.SendMessageFacebookListener listener) {
        // Only the legacy AuthImpl initialization is checked. An app set up through AuthV4 alone
        // gets NotInitialized here, although getMyProfile and getFriends would proceed.
        if (!AuthImpl.getInstance().getIsInitialize()) {
            if (listener != null) {
                listener.onSendMessageFacebook(new ResultAPI(-7, Code.SocialFacebookNotInitialized, ""));
            }
            return;
        }

        if (isConnected()) {

            final FacebookCallback<GameRequestDialog.Result> gameRequestCallback = new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    final String requestId = result.getRequestId();
                    List<String> tos = result.getRequestRecipients();
                    ResultAPI resultAPI = new ResultAPI(0, Code.Success, "");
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

            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is created inside Request() and not before, so RequestCode() is
                    // valid only after Request() has run. ActivityRequestManager must call
                    // Request() first, or getRequestCode() hits a null dialog.
                    ActivityRequestManager.sendRequest(new ActivityResult() {
                        GameRequestDialog requestDialog;

                        @Override
                        public int RequestCode() {
                            return requestDialog.getRequestCode();
                        }

                        @Override
                        public boolean Request() {
                            requestDialog = new GameRequestDialog(HiveActivity.getRecentActivity());
                            final GameRequestContent.Filters filter = GameRequestContent.Filters.APP_USERS;
                            GameRequestContent.Builder builder = new GameRequestContent.Builder()
                                    .setMessage(content.message)
                                    .setTitle(content.dialogTitle)
                                    .setData(content.data);
                            // Explicit recipients and the APP_USERS filter are used one at a time.
                            // The filter is set only when no recipients are given.
                            if (content.recipients != null && content.recipients.length > 0) {
                                builder.setRecipients(Arrays.asList(content.recipients));
                            } else {
                                builder.setFilters(filter);
                            }
                            GameRequestContent requestContent = builder.build();
                            // Registering on the shared callbackManager is what lets
                            // onActivityResult below deliver the dialog's outcome to
                            // gameRequestCallback.
                            requestDialog.registerCallback(callbackManager, gameRequestCallback);
                            requestDialog.show(requestContent);

                            return true;
                        }

                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            callbackManager.onActivityResult(requestCode, resultCode, data);
                        }
                    });
                }
            });
        } else {
            this.connect(new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    Logger.i("Facebook sendMessageFacebook(LoginResult)-onSuccess(result:" + result + ")");
                    if (result.getAccessToken() != null) {
                        sendMessageFacebook(content, listener);
                    }
                }

                @Override
                public void onCancel() {
                    Logger.i("Facebook sendMessageFacebook(LoginResult)-onCancel");
                    ResultAPI resultAPI = new ResultAPI(-6, Code.SocialFacebookCancelSendMessage, "Login is canceled!");
                    listener.onSendMessageFacebook(resultAPI);
                }

                @Override
                public void onError(FacebookException exception) {
                    Logger.i("Facebook sendMessageFacebook(LoginResult)-onError(FacebookException:" + exception + ")");
                    ResultAPI resultAPI = new ResultAPI(-99, Code.SocialFacebookResponseFailSendMessage, "Login failed! : " + exception.getMessage());
                    listener.onSendMessageFacebook(resultAPI);
                }
            });
        }
    }

    public void showInvitationDialog(final SocialFacebookMessage content, final SocialFacebook.ShowInvitationDialogListener listener) {
        if (!AuthImpl.getInstance().getIsInitialize()) {
            if (listener != null) {
                listener.onShowInvitationDialog(new ResultAPI(-7, Code.SocialFacebookNotInitialized, ""), null);
            }
            return;
        }

        if (isConnected()) {
            final FacebookCallback<GameRequestDialog.Result> gameRequestCallback = new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    // tos are the recipient ids the SDK reports for the sent request. They are
                    // passed to the listener only on success; cancel and error pass null.
                    List<String> tos = result.getRequestRecipients();
                    ResultAPI resultAPI = new ResultAPI(0, Code.Success, "");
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

            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ActivityRequestManager.sendRequest(new ActivityResult() {
                        GameRequestDialog requestDialog;

                        @Override
                        public int RequestCode() {
                            return requestDialog.getRequestCode();
                        }

                        @Override
                        public boolean Request() {
                            requestDialog = new GameRequestDialog(HiveActivity.getRecentActivity());
                            // Invitations always target people who do not use the app yet
                            // (APP_NON_USERS). No recipient list is used, unlike
                            // sendMessageFacebook.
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

                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            callbackManager.onActivityResult(requestCode, resultCode, data);
                        }
                    });
                }
            });
        } else {
            this.connect(new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    Logger.i("Facebook showInvitationDialog(LoginResult)-onSuccess(result:" + result + ")");
                    if (result.getAccessToken() != null) {
                        showInvitationDialog(content, listener);
                    }
                }

                @Override
                public void onCancel() {
                    Logger.i("Facebook showInvitationDialog(LoginResult)-onCancel");
                    ResultAPI resultAPI = new ResultAPI(-6, Code.SocialFacebookCancelShowInvitation, "Login is canceled!");
                    listener.onShowInvitationDialog(resultAPI, null);
                }

                @Override
                public void onError(FacebookException exception) {
                    Logger.i("Facebook showInvitationDialog(LoginResult)-onError(FacebookException:" + exception + ")");
                    ResultAPI resultAPI = new ResultAPI(-99, Code.SocialFacebookResponseFailShowInvitation, "Login failed! : " + exception.getMessage());
                    listener.onShowInvitationDialog(resultAPI, null);
                }
            });
        }
    }

    public void postFacebook(final String contentURL, final SocialFacebook.PostFacebookListener listener) {
        if (!AuthImpl.getInstance().getIsInitialize()) {
            if (listener != null) {
                listener.onPostFacebook(new ResultAPI(-7, Code.SocialFacebookNotInitialized, ""));
            }
            return;
        }

        if (isConnected()) {
            // The empty check runs only when a session exists. With no session, the URL is checked
            // after login through the recursive call. A null contentURL throws here.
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
                    // A share that returns no post id is reported as a cancel only when the
                    // current token holds publish_actions. Without that permission, a missing id
                    // is passed through as a success whose message is null.
                    if (AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions") && postId == null) {
                        // publish_actions granted but no post id: treated as a cancel
                        resultAPI = new ResultAPI(-6, Code.SocialFacebookCancelPost, "user canceled");
                    } else {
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

            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ActivityRequestManager.sendRequest(new ActivityResult() {
                        ShareDialog shareDialog;

                        @Override
                        public int RequestCode() {
                            return shareDialog.getRequestCode();
                        }

                        @Override
                        public boolean Request() {
                            boolean success = false;

                            final ShareLinkContent shareContent = new ShareLinkContent.Builder()
                                    .setContentUrl(Uri.parse(contentURL))
                                    .build();
                            // When the share dialog cannot be shown, the listener is told here and
                            // Request() returns false.
                            if (ShareDialog.canShow(shareContent.getClass())) {
                                shareDialog = new ShareDialog(HiveActivity.getRecentActivity());
                                shareDialog.registerCallback(callbackManager, callback);
                                shareDialog.show(shareContent);
                                success = true;
                            } else {
                                ResultAPI result = new ResultAPI(-2, Code.SocialFacebookResponseFailPost, "client not supported");
                                listener.onPostFacebook(result);
                            }

                            return success;
                        }

                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            callbackManager.onActivityResult(requestCode, resultCode, data);
                        }
                    });
                }
            });
        } else {
            this.connect(new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    Logger.i("Facebook postFacebook(LoginResult)-onSuccess(result:" + result + ")");
                    if (result.getAccessToken() != null) {
                        postFacebook(contentURL, listener);
                    }
                }

                @Override
                public void onCancel() {
                    Logger.i("Facebook postFacebook(LoginResult)-onCancel");
                    ResultAPI result = new ResultAPI(-6, Code.SocialFacebookCancelPost, "Login is canceled!");
                    listener.onPostFacebook(result);
                }

                @Override
                public void onError(FacebookException exception) {
                    Logger.i("Facebook postFacebook(LoginResult)-onError(FacebookException:" + exception + ")");
                    ResultAPI result = new ResultAPI(-99, Code.SocialFacebookResponseFailPost, "Login failed! : " + exception.getMessage());
                    listener.onPostFacebook(result);
                }
            });
        }
    }
    
    public static boolean isLogin() {
        // Static check against the SDK's current token. Unlike isConnected(), it leaves the cached
        // field unchanged.
        return (AccessToken.getCurrentAccessToken() != null) ? true : false;
    }

    public boolean isConnected() {
        // Has the side effect of caching the SDK's current token in currentAccessToken. Graph
        // requests in this class use that cached value.
        currentAccessToken = AccessToken.getCurrentAccessToken();
        return (currentAccessToken != null) ? true : false;
    }

    private void connect(final FacebookCallback<LoginResult> loginCallback) {
        // When a token already exists, this only refreshes it asynchronously. loginCallback is
        // never invoked, so callers must not rely on it in this branch.
        if (isConnected()) {
            AccessToken.refreshCurrentAccessTokenAsync();
            Logger.i("Facebook session is already opened!");
        } else {
            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ActivityRequestManager.sendRequest(new ActivityResult() {

                        @Override
                        public int RequestCode() {
                            // Login uses the SDK's fixed Login request-code offset, so
                            // ActivityRequestManager routes the login activity's result back to
                            // callbackManager.
                            return RequestCodeOffset.Login.toRequestCode();
                        }

                        @Override
                        public boolean Request() {
                            Activity context = HiveActivity.getRecentActivity();
                            // Read permissions are public_profile and email first, then
                            // setPermissions() values, then Configuration's. Duplicates are not
                            // removed.
                            final List<String> permissions = SocialFacebookImpl.getInstance().getPermissions();
                            // The login callback is registered on the shared LoginManager. Each
                            // connect replaces the previous registration, so only the latest
                            // pending caller is notified.
                            LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
                            LoginManager.getInstance().logInWithReadPermissions(context, permissions);
                            Logger.i("socialFacebookImpl-conncet-openForRead()");
                            return true;
                        }

                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            callbackManager.onActivityResult(requestCode, resultCode, data);
                        }
                    });
                }
            });
        }
    }
    
    public void disconnect() {
        LoginManager.getInstance().logOut();
    }

    public String getAccessToken() {
        currentAccessToken = AccessToken.getCurrentAccessToken();
        return (currentAccessToken != null) ? currentAccessToken.getToken() : null;
    }
    
    public String getApplicationId() {
        return FacebookSdk.getApplicationId();
    }
    
    // 페이스북 sdk를 초기화 합니다.
    private void facebookSdkInitialize() {
        // SDK setup runs only once per process. The callbackManager check below runs regardless,
        // because the singleton may be created after the SDK was already initialized elsewhere.
        if (FacebookSdk.isInitialized() == false) {
            // Bounded executor for the SDK on pre-Honeycomb devices
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // On pre-Honeycomb devices the SDK gets its own pool: 5 core threads, up to 128,
                // 1-second keep-alive, and a queue of 10. New threads are added only after 10
                // tasks are waiting. More than 138 pending tasks are rejected.
                FacebookSdk.setExecutor(new ThreadPoolExecutor(5, 128,
                        1, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(10),
                        new ThreadFactory() {
                            private final AtomicInteger counter = new AtomicInteger(0);
                            @Override
                            public Thread newThread(Runnable r) {
                                // Threads are named "FacebookSdk #1", "#2", and so on, from a
                                // counter shared by this one factory.
                                return new Thread(r, "FacebookSdk #" + counter.incrementAndGet());
                            }
                        }));
            }
            // The web dialog theme is set before sdkInitialize, so dialogs opened after init use
            // it.
            WebDialog.setWebDialogTheme(android.R.style.Theme_Black_NoTitleBar);
            FacebookSdk.sdkInitialize(Configuration.getContext(), new FacebookSdk.InitializeCallback() {
                @Override
                public void onInitialized() {
                    Logger.i("FacebookSdk-onInitialized!");
                }
            });
        }

        // A single CallbackManager is shared by login, game-request and share dialogs. All their
        // onActivityResult handlers forward to it.
        if(this.callbackManager == null) {
            this.callbackManager = CallbackManager.Factory.create();
        }
    }

    /**
     * Takes a token from the launching activity's intent only after the SDK is initialized. A
     * failure is ignored and leaves the current token as it was.
     */
    private void tryCreateAccessTokenFromIntent() {
        if (FacebookSdk.isInitialized()) {
            AccessToken.createFromNativeLinkingIntent(
                    HiveActivity.getRecentActivity().getIntent(),
                    FacebookSdk.getApplicationId(),
                    new AccessToken.AccessTokenCreationCallback() {
                        @Override
                        public void onSuccess(AccessToken accessToken) {
                            // Sets both the SDK-wide token and the cached field, so isConnected()
                            // and later Graph requests use the linked token.
                            AccessToken.setCurrentAccessToken(accessToken);
                            currentAccessToken = accessToken;
                        }
                        @Override
                        public void onError(FacebookException error) { }
                    });
        }
    }

    /**
     * Maps SDK exceptions to result codes. Cancellation and generic SDK errors both give -6, while
     * service (Graph) errors give -1 with the server's message.
     */
    private ResultAPI exceptionToResultAPI(FacebookException execption) {
        ResultAPI result;
        if (execption instanceof FacebookOperationCanceledException) {

            result = new ResultAPI(-6, Code.SocialFacebookOperationException, "user canceled");
        } else if (execption instanceof FacebookServiceException) {
            FacebookRequestError errorMessage = ((FacebookServiceException)execption).getRequestError();
            // getRequestError() is assumed non-null for a FacebookServiceException.
            result = new ResultAPI(-1, Code.SocialFacebookServiceException, errorMessage.getErrorMessage());
        } else {
            result = new ResultAPI(-6, Code.SocialFacebookException, execption.getLocalizedMessage());
        }
        return result;
    }
}
