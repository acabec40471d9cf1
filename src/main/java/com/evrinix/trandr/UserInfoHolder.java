/*
 * Keeps one shared in-memory copy of the signed-in user's state and mirrors most of it to shared
 * preferences through EvriNix.getSharedPreferenceUtils(). Profile, notification settings and each
 * search preference are loaded from their preference entries on first read and then cached.
 * Setters replace the cached object, and for the profile and search preferences they also persist
 * it. Daily match-play counting and the blocked-user set work directly on stored entries keyed by
 * profile id and user id. getProfile or saveProfile must run before the play-limit methods, and
 * initBlockedList must run before the blocked-user checks, since those read the fields directly.
 */
package com.evrinix.trandr;

import com.evrinix.trandr.model.Badge;
import com.evrinix.trandr.model.Friend;
import com.evrinix.trandr.model.NotificationSetting;
import com.evrinix.trandr.model.Profile;
import com.evrinix.trandr.model.SearchPreference;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.DateTimeUtil;
import com.evrinix.trandr.tool.ProfileHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class UserInfoHolder {

    /**
     * Number of plays left at which isReachPlayLimitAlert fires. With the limit of 100, the alert
     * is for a stored count of exactly 90.
     */
    public static final int PLAY_COUNT_DOWN = 10;
    public static final int MAX_DAILY_PLAY_LIMIT = 100;

    private static UserInfoHolder instance;
    private Profile profile;
    private Badge badge;
    private Map<String, SearchPreference> preferenceMap = new HashMap<>();
    private NotificationSetting notificationSetting;
    /**
     * Membership tests rely on Friend's own equality, because isMatchedUser probes with a freshly
     * built Friend.
     */
    private HashSet<Friend> matcherList = new HashSet<>();

    /**
     * Stays null until initBlockedList runs.
     */
    private HashSet<String> blockedList;

    /**
     * Created on the first call, and the same object is returned afterwards.
     */
    public static UserInfoHolder getInstance() {
        if (instance == null) {
            instance = new UserInfoHolder();
        }
        return instance;
    }

    public void saveProfile(Profile profile) {
        this.profile = profile;
        ProfileHelper.saveProfileToSharedPreference(profile);
    }

    public Profile getProfile() {
        if (profile == null) {
            profile = new Profile();
            ProfileHelper.initProfile(profile, EvriNix.getSharedPreferenceUtils().getData("profile"));
        }
        return profile;
    }

    public Badge getBadge() {
        if (badge == null) {
            badge = new Badge();
        }
        return badge;
    }

    public void setNotificationSetting(NotificationSetting notificationSetting) {
        this.notificationSetting = notificationSetting;
    }

    public NotificationSetting getNotificationSettings() {
        if (CommonUtil.empty(notificationSetting)) {
            notificationSetting = new NotificationSetting();
            notificationSetting.initData(EvriNix.getSharedPreferenceUtils().getData("notification_setting"));
        }

        return notificationSetting;
    }

    /**
     * Warms the cache for the four known preference keys. The loaded objects are not returned.
     */
    public void getSearchPreferences() {
        getSearchPreference("search_preference");
        getSearchPreference("last_login_preference");
        getSearchPreference("newbie_preference");
        getSearchPreference("nearby_preference");
    }

    /**
     * Each key is read from storage only once. Later calls return the same cached object until
     * setSearchPreference replaces it or clear empties the map.
     */
    public SearchPreference getSearchPreference(String key) {
        if (!preferenceMap.containsKey(key)) {
            SearchPreference searchPreference = new SearchPreference();
            searchPreference.initData(EvriNix.getSharedPreferenceUtils().getData(key));
            preferenceMap.put(key, searchPreference);
        }

        return preferenceMap.get(key);
    }

    public void setSearchPreference(String key, SearchPreference searchPreference) {
        preferenceMap.put(key, searchPreference);
        EvriNix.getSharedPreferenceUtils().savePreference(key, searchPreference.toMap());
    }

    public boolean isMatchPlayDayLimit() {
        String date = DateTimeUtil.stdSdf.format(new Date());
        // The counter lives in the match_play_limit entry under the profile id joined to the
        // formatted current date, so a different formatted date reads a separate counter.
        int value = EvriNix.getSharedPreferenceUtils().getIntData("match_play_limit", profile.getId() + date);

        // VIP users never hit the limit. Others hit it once the stored count reaches 100.
        return !profile.isVip() && value >= MAX_DAILY_PLAY_LIMIT;
    }

    public boolean isReachPlayLimitAlert() {
        String date = DateTimeUtil.stdSdf.format(new Date());
        int value = EvriNix.getSharedPreferenceUtils().getIntData("match_play_limit", profile.getId() + date);

        // Uses equality rather than >=, so the alert fires only at exactly 90 plays and not on
        // later rounds.
        return !profile.isVip() && value == MAX_DAILY_PLAY_LIMIT - PLAY_COUNT_DOWN;
    }

    public void addMatchPlayRoundCount() {
        String date = DateTimeUtil.stdSdf.format(new Date());
        int value = EvriNix.getSharedPreferenceUtils().getIntData("match_play_limit", profile.getId() + date);
        // Reads, increments and writes back the same key that the two checks above read.
        EvriNix.getSharedPreferenceUtils().updatePreference("match_play_limit", profile.getId() + date, value + 1);
    }

    public void setMaxMatchPlayCount() {
        String date = DateTimeUtil.stdSdf.format(new Date());
        // Forces the counter to 100, so isMatchPlayDayLimit reports true for a non-VIP user for as
        // long as that date key is current.
        EvriNix.getSharedPreferenceUtils().updatePreference("match_play_limit", profile.getId() + date, MAX_DAILY_PLAY_LIMIT);
    }

    public HashSet<Friend> getMatcherList() {
        return matcherList;
    }

    public boolean isMatchedUser(String id, String hiyaId) {
        return matcherList.contains(new Friend(id, hiyaId));
    }

    public String getMessageHistoryMark(String id) {
        return EvriNix.getSharedPreferenceUtils().getStringData("history_mark", id);
    }

    public void initBlockedList() {
        if (blockedList == null) {
            blockedList = new HashSet<>();
        }
        Map<String, ?> map = EvriNix.getSharedPreferenceUtils().getData("blocked");
        // Adds the stored keys to any ids already in the set. Nothing is removed here.
        blockedList.addAll(map.keySet());
    }

    public boolean isBlockedUser(String id) {
        return blockedList.contains(id);
    }

    public void addBlockedUser(String id) {
        // HashSet.add returns false for a duplicate, so storage is written only for a newly
        // blocked id.
        if (blockedList.add(id)) {
            EvriNix.getSharedPreferenceUtils().updatePreference("blocked", id, "true");
        }
    }

    public void removeBlockedUser(String id) {
        if (blockedList.contains(id)) {
            blockedList.remove(id);
            EvriNix.getSharedPreferenceUtils().removePreference("blocked", id);
        }
    }

    public void clear() {
        // badge and notificationSetting must already have been created by their getters, because
        // they are cleared without a null check. blockedList is left untouched.
        profile.clear();
        badge.clear();
        matcherList.clear();
        preferenceMap.clear();
        notificationSetting.clear();
    }
}
