/*
 * Holds three on/off switches for match, message and moment notifications. The JSON initData takes
 * server values and writes each one to the notification_setting preferences as the string "true"
 * or "false", which is the form the Map initData reads back, so the two overloads round-trip
 * through stored preferences.
 */
package com.evrinix.trandr.model;

import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.tool.CommonUtil;

import java.util.Map;

import org.json.JSONObject;

public class NotificationSetting {
  public static final String NEW_MATCH_NOTIFICATION = "match";
  public static final String NEW_MESSAGE_NOTIFICATION = "message";
  public static final String NEW_TOPIC_NOTIFICATION = "moment";

  private boolean isNewMatchNotification = false;
  private boolean isNewMessageNotification = false;
  private boolean isNewTopicNotification = false;

  public NotificationSetting(){}

  public void setNewMatchNotification(boolean isNotified){
    this.isNewMatchNotification = isNotified;
  }

  public boolean isNewMatchNotification(){
    return this.isNewMatchNotification;
  }

  public void setNewMessageNotification(boolean isNotified){
    this.isNewMessageNotification = isNotified;
  }

  public boolean isNewMessageNotification(){
    return this.isNewMessageNotification;
  }

  public void setNewTopicNotification(boolean isNotified){
    this.isNewTopicNotification = isNotified;
  }

  public boolean isNewTopicNotification(){
    return this.isNewTopicNotification;
  }

  public void initData(Map<String, ?> preferenceValues){
    if(preferenceValues != null && preferenceValues.size() > 0) {
      // Only a value equal to the String "true" turns a switch on; a missing key, "false", or a
      // non-String value such as a Boolean gives false. An empty or null map leaves all switches
      // unchanged.
      this.setNewMatchNotification(("true").equals(preferenceValues.get(NotificationSetting.NEW_MATCH_NOTIFICATION)));
      this.setNewMessageNotification(("true").equals(preferenceValues.get(NotificationSetting.NEW_MESSAGE_NOTIFICATION)));
      this.setNewTopicNotification(("true").equals(preferenceValues.get(NotificationSetting.NEW_TOPIC_NOTIFICATION)));
    }
  }

  public void initData(JSONObject settingObj){
    if(!CommonUtil.empty(settingObj)) {
      // Only 1 enables a switch; a missing key defaults to 0, and 2 also gives false. The field is
      // set before the preference write so the stored string matches it.
      this.setNewMatchNotification((settingObj.optInt(NEW_MATCH_NOTIFICATION, 0) == 1));
      EvriNix.getSharedPreferenceUtils()
              .updatePreference("notification_setting",
                      NotificationSetting.NEW_MATCH_NOTIFICATION,
                      (this.isNewMatchNotification? "true":"false"));
      this.setNewMessageNotification((settingObj.optInt(NEW_MESSAGE_NOTIFICATION, 0) == 1));
      EvriNix.getSharedPreferenceUtils()
              .updatePreference("notification_setting",
                      NotificationSetting.NEW_MESSAGE_NOTIFICATION,
                      (this.isNewMessageNotification? "true":"false"));
      this.setNewTopicNotification((settingObj.optInt(NEW_TOPIC_NOTIFICATION, 0) == 1));
      EvriNix.getSharedPreferenceUtils()
              .updatePreference("notification_setting",
                      NotificationSetting.NEW_TOPIC_NOTIFICATION,
                      (this.isNewTopicNotification? "true":"false"));
    }
  }

  /**
   * Resets the in-memory switches only; stored preferences are left as they are.
   */
  public void clear(){
    this.isNewMatchNotification = false;
    this.isNewMessageNotification = false;
    this.isNewTopicNotification = false;
  }
}
