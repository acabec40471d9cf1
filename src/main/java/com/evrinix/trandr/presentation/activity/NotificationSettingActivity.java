/*
 * Shows three push-notification switches (new matches, new messages, topic news), set from the
 * in-memory NotificationSetting. A change updates that object, the "notification_setting"
 * preference group and the server's "setting/push" endpoint, in that order. Turning a switch on
 * first requires Google Play services. If they are unavailable, the switch is flipped back off,
 * which re-enters the listener and records the off state in all three places.
 */
package com.evrinix.trandr.presentation.activity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.model.NotificationSetting;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.presentation.widget.dialog.DialogFactory;

/**
 *
 * 通知设置界面
 *
 * */
public class NotificationSettingActivity extends ToolbarActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Request code passed to the Play services resolution dialog.
     */
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1999;

    private Switch newMatchNotification;
    private Switch newMessageNotification;
    private Switch newTopicNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_notification);

        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(R.string.notifications);

        initView();
        loadUserSettings();
    }

    private void initView() {
        newMatchNotification = findViewById(R.id.setting_notification_new_matches);
        newMessageNotification = findViewById(R.id.setting_notification_new_messages);
        newTopicNotification = findViewById(R.id.setting_notification_topic_news);
    }

    private void loadUserSettings() {
        NotificationSetting notificationSetting = UserInfoHolder.getInstance().getNotificationSettings();

        newMatchNotification.setChecked(notificationSetting.isNewMatchNotification());
        newMessageNotification.setChecked(notificationSetting.isNewMessageNotification());
        newTopicNotification.setChecked(notificationSetting.isNewTopicNotification());

        // Listeners are attached only after the initial setChecked calls, so loading the stored
        // state neither writes preferences nor calls the server.
        newMatchNotification.setOnCheckedChangeListener(this);
        newMessageNotification.setOnCheckedChangeListener(this);
        newTopicNotification.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
        //开启通知前判断当前设备的Google Play服务是否可用
        if (isChecked) {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int result = googleApiAvailability.isGooglePlayServicesAvailable(this);
            if (result != ConnectionResult.SUCCESS) {
                // User-resolvable errors get the Play services dialog; any other error shows its
                // error text in a plain alert.
                if (googleApiAvailability.isUserResolvableError(result)) {
                    googleApiAvailability.showErrorDialogFragment(this, result, REQUEST_GOOGLE_PLAY_SERVICES);
                } else {
                    String error = googleApiAvailability.getErrorString(result);
                    DialogFactory.showAlertDialog(this, getResources().getString(R.string.alert), error);
                }
                // setChecked(false) calls this method again with isChecked false, which skips the
                // check and saves and sends the off state. The return then keeps the rejected on
                // state from being saved.
                buttonView.setChecked(false);
                return;
            }
        }

        switch (buttonView.getId()) {
            case R.id.setting_notification_new_matches:
                UserInfoHolder.getInstance().getNotificationSettings().setNewMatchNotification(isChecked);
                // Preferences hold "true" or "false" strings while the server gets "1" or "0"; the
                // key for topic news is "moment" in both places.
                EvriNix.getSharedPreferenceUtils().updatePreference("notification_setting", "match", isChecked ? "true" : "false");
                sendToServer("match", isChecked);
                break;
            case R.id.setting_notification_new_messages:
                UserInfoHolder.getInstance().getNotificationSettings().setNewMessageNotification(isChecked);
                EvriNix.getSharedPreferenceUtils().updatePreference("notification_setting", "message", isChecked ? "true" : "false");
                sendToServer("message", isChecked);
                break;
            case R.id.setting_notification_topic_news:
                UserInfoHolder.getInstance().getNotificationSettings().setNewTopicNotification(isChecked);
                EvriNix.getSharedPreferenceUtils().updatePreference("notification_setting", "moment", isChecked ? "true" : "false");
                sendToServer("moment", isChecked);
                break;
        }
    }

    private void sendToServer(String paramKey, boolean setting) {
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("uid", UserInfoHolder.getInstance().getProfile().getId());
        params.put(paramKey, setting ? "1" : "0");

        // No callback is given, so nothing here reacts to the server's reply; the local object and
        // preferences have already been updated by then.
        NetworkService.getInstance().submitRequest("setting/push", params, null);
    }
}
