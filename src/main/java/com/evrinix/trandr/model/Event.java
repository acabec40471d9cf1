package com.evrinix.trandr.model;

import org.json.JSONObject;

/**
 * One item of notification/list: who it is from (uid "1" is the system, which has no avatar),
 * the text, which contains the sender's nickname, and the time as the server formats it.
 */
public class Event {
  private String fromId;
  private String fromUsername;
  private String fromHeadImage;
  private String content;
  private String time;

  /**
   * Keys: uid, nickname, headimg, content, create_time. Missing keys give "".
   */
  public static Event fromJSON(JSONObject json) {
    Event event = new Event();
    event.fromId = json.optString("uid");
    event.fromUsername = json.optString("nickname");
    event.fromHeadImage = json.optString("headimg");
    event.content = json.optString("content");
    event.time = json.optString("create_time");
    return event;
  }

  public String getFromId() {
    return fromId;
  }

  public String getFromUsername() {
    return fromUsername;
  }

  public String getFromHeadImage() {
    return fromHeadImage;
  }

  public String getContent() {
    return content;
  }

  public String getTime() {
    return time;
  }
}
