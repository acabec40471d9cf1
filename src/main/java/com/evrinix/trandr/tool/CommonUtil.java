/*
 * Static helpers shared across the app, in three kinds: null and emptiness checks with string,
 * stream and version utilities; unit conversions for screen density, distance and height; and user
 * actions that open screens or send requests through NetworkService. Each network helper puts the
 * session token or a client value into RequestParams, submits it to a server path, and does its
 * work only inside the JSON callback, updating UserInfoHolder, AppChatManager or EventBus
 * subscribers there. Several callers, including syncContactFromServer and
 * checkIfNewVersionAvailable, use empty() as a plain null check on JSON objects.
 */
package com.evrinix.trandr.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;

import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.CallBack;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.event.BlockEvent;
import com.evrinix.trandr.event.ContactChangeEvent;
import com.evrinix.trandr.message.AppChatManager;
import com.evrinix.trandr.model.Friend;
import com.evrinix.trandr.model.People;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.ReportAbuseActivity;
import com.evrinix.trandr.presentation.activity.UserDetailsActivity;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.widget.dialog.AppUpgradeDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtil {

    public static int getNumberSafe(Integer number) {
        return number != null ? number : 0;
    }

    /**
     * True when both are null or when obj1.equals(obj2) holds; a null obj1 with a non-null obj2
     * gives false without calling equals.
     */
    public static boolean isObjectEquals(Object obj1, Object obj2) {
        return (obj1 == null && obj2 == null) || (obj1 != null && obj1.equals(obj2));
    }

    /** 判断各种数据类型是否为空 */
    public static boolean empty(Object param) {
        // Null counts as empty for every type. A type not handled below, such as JSONObject or
        // Date, is never empty once it is non-null, so for those types this method is only a null
        // check.
        if(param == null) {
            return true;
        }
        // 字符串  null ""
        if (param instanceof CharSequence) {
            // The literal text "null" counts as empty as well as "", because such values can
            // arrive from JSON fields. Any CharSequence, such as an EditText's Editable, is read as its text.
            if ( param.toString().equals("") || param.toString().equals("null") ) {
                return true;
            }
        } else if (param instanceof Number) {
            // 数字，0
            if (((Number)param).doubleValue() == 0) {
                // Any numeric zero is empty, including 0.0 and -0.0, because the test is made on
                // doubleValue.
                return true;
            }
        } else if (param instanceof Boolean) {
            // boolean, false
            if ( !((Boolean) param).booleanValue() ) {
                return true;
            }
        } else if (param instanceof java.util.Collection<?>) {
            if ( ((java.util.Collection<?>)param).isEmpty() ) {
                return true;
            }
        } else if (param instanceof java.util.Map<?, ?>) {
            if ( ((java.util.Map<?, ?>)param).isEmpty() ) {
                return true;
            }
        } else if (param instanceof Object[]) {
            // Only arrays of reference types match here; a primitive array such as int[] is not an
            // Object[], so it falls through and counts as non-empty.
            if (((Object[]) param).length == 0) {
                return true;
            }
        } else if (param instanceof JSONArray) {
            if (((JSONArray) param).length() == 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmail(String email) {
        return strlen(email) > 6
                && email
                        .matches("^[\\w\\-\\.]+@[\\w\\-\\.]+(\\.\\w+)+$");
    }

    /** 处理字符长度 */
    public static int strlen(String str) {
        return strlen(str, "utf-8");
    }

    /**
     * Counts encoded bytes, not characters: é is 1 char but 2 bytes in UTF-8. Null or empty input
     * gives 0, and so does an unsupported charset name, after its stack trace is printed.
     */
    public static int strlen(String str, String charset) {
        if (str == null || str.length() == 0) {
            return 0;
        }
        int s = 0;
        try {
            s = str.getBytes(charset).length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Reads line by line in the platform default charset and appends \n after every line, so a,
     * CRLF, b comes back as a\nb\n. Any IOException discards what was read so far and returns "".
     */
    public static String inputStream2String(InputStream in) {
        InputStreamReader isr = new InputStreamReader(in);
        BufferedReader br = new BufferedReader(isr);
        String rLine = "";
        StringBuffer sb = new StringBuffer("");
        try {
            while ((rLine = br.readLine()) != null) {
                sb.append(rLine);
                sb.append("\n");
            }
        } catch (IOException e) {
            return "";
        }
        return sb.toString();
    }

    /**
     * Reads versionName from the app's own PackageInfo. A null or empty name gives "", and so does
     * any exception during the lookup, because versionName starts as "" and is replaced only by a
     * successful lookup.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(),
                    0);
            versionName = info.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    /**
     * Multiplies by the display density and adds 0.5 before truncating, which rounds positive
     * results to the nearest pixel: 10 dp at density 2.75 is 27.5, plus 0.5 is 28.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Shared formatter for meter2mile that prints at least one integer digit and exactly two
     * decimals. It is built without an explicit locale, so its decimal separator follows the
     * default locale at the time it is created.
     */
    private static DecimalFormat df = new DecimalFormat("#0.00");

    /**
     * Divides by 1609.344 meters per mile and raises anything below 0.01 to 0.01, so 0 m prints as
     * 0.01. For example, 5000 m is 3.1068 miles, printed as 3.11.
     */
    public static String meter2mile(double meters) {
        double mile = meters / 1609.344;
        if(mile < 0.01) mile = 0.01;
        return df.format(mile);
    }

    /**
     * Values under 1.0 are multiplied by 1000 and given the suffix m; larger values are rounded
     * and given the suffix km. So 0.4567 gives 457m, and 2.5 gives 3km because Math.round rounds
     * halves up.
     */
    public static String getDistanceInt(double mile) {
        if ( mile < 1.0 ) {
            return Math.round(mile * 1000) + "m";
        } else {
            return Math.round(mile) + "km";
        }
    }

    public static String getStringSafe(String string) {
        return string == null ? "" : string;
    }

    public static int cm2inch(int cm) {
        // Returns only the inches left over after whole feet, of the height rounded to whole
        // inches. For example, 180 cm is 70.87 in, rounded 71 in, which gives 71 % 12 = 11.
        return (int)(Math.round(cm / 2.54) % 12);
    }

    public static int cm2foot(int cm) {
        // Whole feet of the height rounded to whole inches. For example, 182 cm is 71.65 in,
        // rounded 72 in, which gives 6.
        return (int)(Math.round(cm / 2.54) / 12) ;
    }

    /**
     * Truncates instead of rounding: 5 ft 11 in is 71 in, or 180.34 cm, returned as 180.
     * Converting 180 back through cm2foot and cm2inch gives 5 ft 11 in again.
     */
    public static int footInch2cm(int feet, int inch) {
        double totalInch = feet * 12 + inch;
        return (int)(totalInch * 2.54);
    }


    /**
     * Opens UserDetailsActivity with uid, nickname and headimg extras taken from user, always
     * under request code REQ_ALBUM_MANAGE. When an image view is given on API 16 and up, that view
     * becomes a shared element whose transition name is the R.string.avatar text; the target
     * screen must use the same name for the animation to match. Otherwise
     * BaseActivity.startNextActivityForResult starts the screen with argument 9.
     */
    @SuppressLint("RestrictedApi")
    public static void openUserDetails(BaseActivity activity, View imageView, People user) {
        Intent intent = new Intent(activity, UserDetailsActivity.class);
        intent.putExtra("uid", user.getId());
        intent.putExtra("nickname", user.getNickname());
        intent.putExtra("headimg", user.getHeadImage());
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            if(imageView != null) {
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(activity, imageView, activity.getResources().getString(R.string.avatar));
                activity.startActivityForResult(intent,
                        Constants.REQ_ALBUM_MANAGE, options.toBundle());
            } else {
                activity.startNextActivityForResult(intent, Constants.REQ_ALBUM_MANAGE, 9);
            }
        } else {
            activity.startNextActivityForResult(intent, Constants.REQ_ALBUM_MANAGE, 9);
        }
    }

    /**
     * Passes the reported user's id as the INF_UID extra and starts ReportAbuseActivity through
     * BaseActivity.startNextActivity with argument 2.
     */
    public static void openReportAbuse(BaseActivity activity, String uid) {
        Intent intent = new Intent(activity, ReportAbuseActivity.class);
        intent.putExtra(Constants.INF_UID, uid);
        activity.startNextActivity(intent, 2);
    }

    /**
     * Sends the block request with the session token, and does everything else only on success.
     * There the blocked id is added to UserInfoHolder. A chat conversation with that user is
     * deleted, and ContactChangeEvent posted, only if such a conversation existed. The page is
     * then closed if context is a UserDetailsActivity, and BlockEvent with the id is posted last.
     * Failure and cancel do nothing, so the caller gets no signal in either case.
     */
    public static void blockUser(final Context context, final String userId, final String nickname) {
        RequestParams param = new RequestParams();
        param.put(Constants.INF_TOKEN, SessionManager.getSessionId());
        param.put(Constants.INF_BLOCK_UID, userId);
        NetworkService.getInstance().submitRequest("user/block_user", param, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                ToastUtil.showLong(context.getResources().getString(
                        R.string.block_user_success, nickname));
                UserInfoHolder.getInstance().addBlockedUser(userId);
                if ( AppChatManager.getInstance().isConversationExists(userId) ) {
                    AppChatManager.getInstance().deleteConversation(userId);
                    EventBus.getDefault().post(new ContactChangeEvent());
                }
                // If we start from UserDetailsActivity, once the user is blocked, finish the current page
                if(context instanceof UserDetailsActivity) {
                    ((UserDetailsActivity)context).finish();
                }
                EventBus.getDefault().post(new BlockEvent(userId));
            }

            @Override
            public void onFail(JSONObject response) {
            }
            @Override
            public void onCancel() { }
        });
    }

    /**
     * Unlike blockUser, this passes context to submitRequest and shows an error message on
     * failure. callBack runs only on success and may be null. No local blocked-user state is
     * changed here.
     */
    public static void unblockUser(final Context context, String userId, CallBack callBack) {
        RequestParams param = new RequestParams();
        param.put(Constants.INF_TOKEN, SessionManager.getSessionId());
        param.put(Constants.INF_BLOCK_UID, userId);
        NetworkService.getInstance().submitRequest(context, "user/unblock", param,
                new NetworkService.OnJsonHttpResponseCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if(callBack != null) {
                            callBack.process();
                        }
                    }
                    @Override
                    public void onFail(JSONObject response) {
                        UiViewHelper.showErrorMessage("Block", "Unblock user failed", response);
                    }
                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * True for role "1" or for a nickname equal to support in any letter case. The constants are
     * the receivers, so a null role or nickname simply gives false.
     */
    public static boolean isSupportUser(String role, String nickname) {
        return "1".equals(role) || "support".equalsIgnoreCase(nickname);
    }


    /**
     * Compares against the id of the profile held by UserInfoHolder; a null uid gives false
     * without reading the profile.
     */
    public static boolean isOwner(String uid) {
        return uid != null && uid.equals(UserInfoHolder.getInstance().getProfile().getId());
    }

    /**
     * On Android 8.0 (API 26) and later the service is started as a foreground service, and the
     * platform then requires it to call startForeground soon after it starts. Earlier versions use
     * a plain startService.
     */
    public static void startService(Context context, Class serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Asks the server for version info with client set to 2. It marks EvriNix's version check as
     * done as soon as any success response arrives, even one without a version object. The dialog
     * appears only when Version.compareVersion holds for the latest version against the installed
     * one. The dialog gets the url and title from the response, and its last argument is the same
     * comparison made for min_version. Failure only logs.
     */
    public static void checkIfNewVersionAvailable(final Context context) {
        RequestParams param = new RequestParams();
        param.put("client", 2);
        NetworkService.getInstance().submitRequest("setting/version", param, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                EvriNix.setNewVersionChecked(true);
                JSONObject versionJson = response.optJSONObject("version");
                if (!CommonUtil.empty(versionJson)) {
                    String title = versionJson.optString("title");
                    String minVersion = versionJson.optString("min_version");
                    String url = versionJson.optString("url");
                    String latestVersion = versionJson.optString("version");
                    String currentVersion = CommonUtil.getAppVersionName(context);
                    if ( Version.compareVersion(latestVersion, CommonUtil.getAppVersionName(context)) ) {
                        AppUpgradeDialog.showDialog(context, url, title,
                                Version.compareVersion(minVersion, currentVersion));
                    }
                }
            }
            @Override
            public void onFail(JSONObject response) {
                Log.w("Common", "Check new version failed.");
            }
            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Fetches contacts with the session token and appends each non-null entry of items to
     * UserInfoHolder's matcher list as a Friend, keeping whatever the list already holds. A date
     * field is read as yyyy-MM-dd and rewritten in the full format with its time at midnight, and
     * an unparseable date leaves the match time empty. A missing or empty date, or the text null,
     * uses the current time instead. callBack runs only when items is a non-empty array, so an
     * empty or missing list, a failure or a cancel never calls it.
     */
    public static void syncContactFromServer(final CallBack callBack) {
        RequestParams param = new RequestParams();
        param.put(Constants.INF_TOKEN, SessionManager.getSessionId());
        NetworkService.getInstance().submitRequest("im/sync", param,
                new NetworkService.OnJsonHttpResponseCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONArray jsonArray = response.optJSONArray(Constants.INF_ITEMS);
                        if (!CommonUtil.empty(jsonArray)) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json = jsonArray.optJSONObject(i);
                                if (!CommonUtil.empty(json)) {
                                    Friend friend = new Friend(json.optString(Constants.INF_UID),
                                            json.optString("nickname"),
                                            json.optString(Constants.INF_HEADIMG),
                                            json.optInt("sexuality", 0));
                                    if(!CommonUtil.empty(json.optString(Constants.INF_DATE))) {
                                        String matchTime = DateTimeUtil.timeFormat(json.optString(Constants.INF_DATE),
                                                DateTimeUtil.stdSdf, DateTimeUtil.stdFullSdf);
                                        friend.setMatchTime(matchTime);
                                    } else {
                                        friend.setMatchTime(DateTimeUtil.getFormatTime(new Date(), DateTimeUtil.stdFullSdf));
                                    }
                                    UserInfoHolder.getInstance().getMatcherList().add(friend);
                                }
                            }
                            if(callBack != null) {
                                callBack.process();
                            }
                        }
                    }
                    @Override
                    public void onFail(JSONObject response) {
                    }
                    @Override
                    public void onCancel() {
                    }
                });
    }
}
