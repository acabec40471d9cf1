/*
 * Provides one shared HTTP layer over a pair of loopj clients, one async and one sync, which share
 * headers, a user agent and a timeout. submitRequest resolves the URL, sets the timeout,
 * optionally creates a loading dialog, adds api_version and calls post or get. Those two report a
 * code-100 failure at once when offline, and otherwise pass the request to the sync or async
 * client according to the handler's mode. SimpleJsonHttpResponseHandler shows and dismisses the
 * dialog and turns each response into exactly one onSuccess, onFail or onCancel call on
 * OnJsonHttpResponseCallBack. Timeouts are set on the shared clients for each call, so they stay
 * in force for later requests.
 */
package com.evrinix.trandr.network;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.presentation.widget.dialog.LoadingDialog;
import com.evrinix.trandr.tool.CommonUtil;

import cz.msebera.android.httpclient.Header;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkService {
    private static final String TAG = "NetworkService";
    
    /**
     * These are the keys read from server JSON, and also the keys onFailure uses when it builds a
     * failure object.
     */
    public static final String ERROR_CODE = "error_code";
    public static final String CODE = "code";
    public static final String ERROR_MSG = "error_message";

    /**
     * Read from a system property with a fallback. The base ends in "/", so the endpoint paths
     * below are written without a leading slash.
     */
    private static final String BASE_URL = System.getProperty("trandr.api.url", "https://api.datingapp.example/v3/");
    
    public static final String TYPE_GET = "GET";
    public static final String TYPE_POST = "POST";

    private static NetworkService instance;
    
    private AsyncHttpClient asynClient;
    
    private SyncHttpClient synClient;
    
    /**
     * Timeouts in milliseconds: 30 s for normal calls and 60 s for uploads and receipt checks.
     */
    public static final int NORMAL_TIMEOUT = 30000;
    
    public static final int LONG_TIMEOUT = 60000;
    
    public static final String USER = "user";
    public static final String SIGN_UP = "user/reg";
    public static final String LOGOUT = "user/logout";
    public static final String LOGIN = "user/login";
    public static final String IMAGE_UPDATE = "user/img_update";
    public static final String PROFILE = "user/profile";
    public static final String USER_ACCESS = "user/access";
    public static final String USER_VERIFY_RECEIPT = "user/android_verify_receipt";
    public static final String USER_TMP_CHAT = "user/temporary_chat";
    public static final String USER_ALBUM_ACCESS_LIST = "user/album_access_list";
    public static final String USER_BADGE = "user/badge";
    public static final String FORGOT_PWD = "user/forgot_pwd";
    public static final String EMAIL_CHECK = "user/email_check";
    public static final String DELETE_ACCOUNT = "user/delete_account";
    public static final String IM_SYNC = "im/sync";

    public static final String MATCH = "match";
    public static final String MATCH_PLAY = "match/play";
    public static final String MATCH_ACTION = "match/action";
    public static final String MATCH_USER_SEARCH = "match/user_search";

    public static final String DEFRIEND = "user/defriend";
    public static final String DETAIL = "user/detail";
    public static final String BLOCK_USER = "user/block_user";
    public static final String UNBLOCK_USER = "user/unblock";
    public static final String BLOCK_LIST = "user/block_list";


    public static final String HISTORY = "user/history";
    
    public static final String OVERVIEW = "user/overview";
    
    public static final String MSG_DEVICE = "msg/device";
    public static final String MSG_REPORT = "msg/report";
    public static final String MSG_CHECK_BLOCK = "msg/block_check";

    public static final String NOTIFICATION_LIST = "notification/list";
    public static final String NOTIFICATION_CLEAR = "notification/clear";

    public static final String RESET_PWD = "setting/resetpwd";
    public static final String FEEDBACK = "setting/feedback";
    public static final String VERSION = "setting/version";
    public static final String SETTING_GET = "setting/get";
    public static final String SETTING_UPDATE = "setting/push";

    public static final String CONNECTION_MY_FAV = "connection/myfav_list";
    public static final String CONNECTION_FAV_ME = "connection/followed_list";
    public static final String CONNECTION_VIEWED_ME = "connection/viewed_me_list";
    public static final String CONNECTION_MY_ROSE = "connection/myrose_list";
    public static final String ADD_FAV = "connection/fav";
    public static final String SEND_ROSE = "connection/send_rose";
    
    public static final String MOMENT_POST = "moment/post";
    public static final String MOMENT_DETAIL = "moment/detail";
    public static final String MOMENT_LIKE = "moment/like";
    public static final String MOMENT_UNLIKE = "moment/unlike";
    public static final String MOMENT_LIKE_LIST = "moment/like_list";
    public static final String MOMENT_LIST = "moment/moment_list";
    public static final String MOMENT_COMMENT = "moment/comment";
    public static final String MOMENT_COMMENT_LIST = "moment/comment_list";
    public static final String MOMENT_USER = "moment/user";
    public static final String DELETE_MOMENT = "moment/delete_moment";
    public static final String MOMENT_MSGLIST = "moment/msglist";

    //upload
    public static final String IMG_UPLOAD = System.getProperty("trandr.upload.url", "https://img.datingapp.example/v3/user/img_upload");
    
    public static final String PRIVACY_URL = "http://www.datingapp.example/policy.html";
    public static final String TERM_URL = "http://www.datingapp.example/terms.html";
    
    /**
     * Both clients get the same app-type header, device header and user agent. getUserAgent and
     * the device header read EvriNix state, so that state must be ready before the first
     * getInstance call.
     */
    public NetworkService() { 
        asynClient = new AsyncHttpClient();
        asynClient.addHeader("X-APP-TYPE", "2");
        asynClient.setUserAgent(getUserAgent());
        asynClient.addHeader("X-Device", EvriNix.getDeviceUUIDFactory().getDeviceUUID().toString());
        synClient = new SyncHttpClient();
        synClient.addHeader("X-APP-TYPE", "2");
        synClient.setUserAgent(getUserAgent());
        synClient.addHeader("X-Device", EvriNix.getDeviceUUIDFactory().getDeviceUUID().toString());
    }

    /**
     * Created on the first call and reused afterwards, so headers added through addHeader stay in
     * place for every later request.
     */
    public static NetworkService getInstance() {
        if (instance == null) {
            instance = new NetworkService();
        }
        return instance;
    }

    public AsyncHttpClient getAsyncHttpClient() { return asynClient;}

    public SyncHttpClient getSynHttpClient() { return synClient; }
    
    /**
     * Plain concatenation: "user/login" becomes BASE_URL followed by "user/login".
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }
    
    /**
     * When offline, no request is made and the dialog is never shown. The callback gets
     * {"error_code":100} right away, which org.json accepts with single quotes. A handler in
     * synchronous mode goes through SyncHttpClient, which blocks the calling thread until the
     * response is handled.
     */
    private void post(LoadingDialog dialog, String url, RequestParams params, OnJsonHttpResponseCallBack callback) {
        if(!NetworkStatusManager.getInstance().checkNetWork()) {
            try {
                if(callback != null) {
                    callback.onFail(new JSONObject("{'error_code': 100}"));
                }
            } catch (JSONException e) {}
            return;
        }
        
        SimpleJsonHttpResponseHandler handler = new SimpleJsonHttpResponseHandler(dialog, url, callback);
        if(handler.getUseSynchronousMode()) {
            synClient.post(url, params, handler);
        } else {
            asynClient.post(url, params, handler);
        }
    }

    /**
     * Same flow as post, using HTTP GET.
     */
    private void get(LoadingDialog dialog, String url, RequestParams params, OnJsonHttpResponseCallBack callback) {
        if(!NetworkStatusManager.getInstance().checkNetWork()) {
            try {
                if(callback != null) {
                    callback.onFail(new JSONObject("{'error_code': 100}"));
                }
            } catch (JSONException e) {}
            return;
        }
        
        SimpleJsonHttpResponseHandler handler = new SimpleJsonHttpResponseHandler(dialog, url, callback);
        if(handler.getUseSynchronousMode()) {
            synClient.get(url, params, handler);
        } else {
            asynClient.get(url, params, handler);
        }
    }

    /**
     * Each entry goes to both clients so their headers stay the same. A null map is ignored, and
     * the headers stay in place for every later request.
     */
    public void addHeader(Map<String, String> header) {
        if(header == null) {
            return;
        }
        Set<String> keys = header.keySet();
        for(String key : keys) {
            asynClient.addHeader(key, header.get(key));
            synClient.addHeader(key, header.get(key));
        }
    }

    
    /**
     * With no Context, no dialog is shown and the request is a POST.
     */
    public void submitRequest(String subUrl, RequestParams params, OnJsonHttpResponseCallBack callback) {
        submitRequest(null, subUrl, TYPE_POST, params, callback);
    }

    public void submitRequest(Context context, String subUrl, RequestParams params, OnJsonHttpResponseCallBack callback) {
        submitRequest(context, subUrl, TYPE_POST, params, callback);
    }
    
    public void submitRequest(Context context, String subUrl, String type, RequestParams params, OnJsonHttpResponseCallBack callback) {
        submitRequest(context, 0, 0, subUrl, type, params, callback);
    }
    
    /**
     * This is the overload the others delegate to. Theme and layout are passed as 0 by the shorter
     * overloads.
     */
    public void submitRequest(Context context, int dialogTheme, int dialogLayout, String subUrl, String type, RequestParams params, OnJsonHttpResponseCallBack callback) {
        // A relative path gets the base prefix, and IMG_UPLOAD is used as is.
        String url = subUrl.equals(IMG_UPLOAD) ? subUrl : getAbsoluteUrl(subUrl);
        
        Log.i("network api","Network request for " + url);
        
        // The timeout is changed on the shared clients, so it also applies to any request started
        // before the next submitRequest call changes it again.
        if(url.equals(IMG_UPLOAD) || subUrl.equals(USER_VERIFY_RECEIPT)) {
            asynClient.setTimeout(LONG_TIMEOUT);
            synClient.setTimeout(LONG_TIMEOUT);
        } else {
            asynClient.setTimeout(NORMAL_TIMEOUT);
            synClient.setTimeout(NORMAL_TIMEOUT);
        }
        
        // A dialog is shown only when a Context is given. The custom theme and layout are used
        // only when both are non-zero.
        LoadingDialog dialog = null;
        if(context != null) {
            if(dialogTheme != 0 && dialogLayout != 0) {
                dialog = new LoadingDialog(context, dialogTheme, dialogLayout);
            } else {
                dialog = new LoadingDialog(context);
            }
        }

        // A missing params object is replaced so that api_version is always attached; a params
        // object from the caller is changed in place.
        if(params == null) {
            params = new RequestParams();
        }

        params.put("api_version", CommonUtil.getAppVersionName(EvriNix.getContext()));

        // Any type other than "POST" is sent as GET.
        if(type.equals(TYPE_POST)) {
            post(dialog, url, params, callback);
        } else {
            get(dialog, url, params, callback);
        }
    }
    
    /**
     * Cancels pending requests on both clients; true lets requests already running be interrupted.
     * The handler's onCancel then dismisses its dialog.
     */
    public void cancelAllRequests() {
        asynClient.cancelAllRequests(true);
        synClient.cancelAllRequests(true);
    }
    
    /**
     * Produces for example "Trandr/2.1(Android 13)" from the app version name and the OS release.
     */
    private String getUserAgent() {
        return new StringBuffer().append("Trandr/")
                .append(CommonUtil.getAppVersionName(EvriNix.getContext())).append("(Android ")
                .append(Build.VERSION.RELEASE).append(")").toString();
    }
    
    /**
     * One instance is made per request. It owns that request's dialog and callback.
     */
    private class SimpleJsonHttpResponseHandler extends TextHttpResponseHandler {
        private LoadingDialog mDialog;
        private OnJsonHttpResponseCallBack mCallback;
        private String requestUrl = "";
        
        public SimpleJsonHttpResponseHandler(LoadingDialog dialog, String url, OnJsonHttpResponseCallBack cb) {
            this.requestUrl = url;
            this.mCallback = cb;
            this.mDialog = dialog;
        }
        
        @Override
        public void onStart() {
            if(mDialog != null) {
                mDialog.show();
            }
        }
        
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            // The dialog is dismissed before parsing, so it closes even when the body is not valid
            // JSON.
            dismissDialog(responseString);
            try {

                Log.i("Raw success responese","requestUrl: " + requestUrl + " " + responseString);
                // Checks run in order. When error_code is present the call fails, and code 106
                // also logs the user out first. When code is present, only 1 counts as success.
                // When neither is present the call succeeds. For example {"code":0} goes to onFail
                // and {"data":[]} goes to onSuccess.
                JSONObject jsonResponse = new JSONObject(responseString);
                if(jsonResponse.has(ERROR_CODE)) {
                    if(ErrorCode.ErrorCode_106 == jsonResponse.optInt(ERROR_CODE)) {//session expired
                        EvriNix.getAuthenManager().onLogout(false);
                    }
                    if(mCallback != null) {
                        mCallback.onFail(jsonResponse);
                    }
                } else if(jsonResponse.has(CODE)) {
                    if(1 == jsonResponse.optInt(CODE)) {
                        if(mCallback != null) {
                            mCallback.onSuccess(jsonResponse);
                        }
                    } else {
                        if(mCallback != null) {
                            mCallback.onFail(jsonResponse);
                        }
                    }
                } else {
                    if(mCallback != null) {
                        mCallback.onSuccess(jsonResponse);
                    }
                }
            } catch(JSONException e) {
                e.printStackTrace();
                // A body that cannot be parsed is reported as failure -1 with the parser message.
                // The second dismissDialog does nothing because mDialog is already null.
                onFailure(ErrorCode.ErrorCode_n1, headers, e.getMessage(), e);
            }

        }
        
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            dismissDialog(responseString);
            if (mCallback != null) {
                JSONObject json = new JSONObject();
                if(!CommonUtil.empty(responseString)) {
                    try {
                        json.put(NetworkService.ERROR_MSG, responseString);
                        json.put(NetworkService.ERROR_CODE, statusCode);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    mCallback.onFail(json);
                } else if(throwable != null) {
                    try {
                        json.put(NetworkService.ERROR_MSG, throwable.getLocalizedMessage());
                        json.put(NetworkService.ERROR_CODE, statusCode);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    mCallback.onFail(json);
                } else {
                    mCallback.onFail(null);
                }
                
            }
        }
        
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            onFailure(statusCode, headers, errorResponse != null ? errorResponse.toString() : null, throwable);
        }
        
        @Override
        public void onCancel() {
            dismissDialog(null);
            if(mCallback != null) {
                mCallback.onCancel();
            }
        }
        
        /**
         * Ignores result. Setting mDialog to null makes later calls do nothing, so the dialog is
         * dismissed only once.
         */
        private void dismissDialog(String result) {
            if(mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
        }
    }
    
    
    /**
     * Implemented by callers of submitRequest. onFail may receive null when a failure has neither
     * a body nor a throwable.
     */
    public interface OnJsonHttpResponseCallBack {
        void onSuccess(JSONObject jsonObject);
        
        void onFail(JSONObject jsonObject);
        
        void onCancel();
    }



}
