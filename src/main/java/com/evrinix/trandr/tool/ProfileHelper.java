/*
 * Converts user profiles between three forms: server JSON, the flat key map kept under the
 * "profile" shared preference, and display text. It also refreshes the signed-in user's overview
 * from the server. Both initProfile overloads fill an existing Profile in place.
 * saveProfileToSharedPreference writes the flat map that the Map overload reads back with the same
 * keys, and the four save*Photos methods rewrite one photo list inside that stored map. Coded
 * fields are small integers whose labels come from string-array resources through Dictionary, and
 * multi-valued fields travel as comma-separated integer strings. getUserOverview ties these
 * together: it parses the response with initProfile, stores the result through UserInfoHolder and
 * posts bus events.
 */
package com.evrinix.trandr.tool;

import android.util.Log;

import androidx.annotation.ArrayRes;

import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.event.BadgeChangeEvent;
import com.evrinix.trandr.event.VipStatusChangeEvent;
import com.evrinix.trandr.message.AppChatManager;
import com.evrinix.trandr.message.RefreshFriendDataTask;
import com.evrinix.trandr.model.LocationNode;
import com.evrinix.trandr.model.People;
import com.evrinix.trandr.model.Profile;
import com.evrinix.trandr.network.NetworkService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileHelper {

    /**
     * Reads the flat map written by saveProfileToSharedPreference back into the profile; a null or
     * empty map leaves the profile untouched. Values must already have the cast types, String or
     * Integer, or the casts throw ClassCastException.
     */
    public static void initProfile(Profile profile, Map<String, ?> userMap) {
        if (userMap != null && userMap.size() > 0) {
            profile.setId((String) userMap.get("uid"));
            profile.setAboutMe((String) userMap.get("about_me"));
            profile.setAboutMyMatch((String) userMap.get("about_my_match"));
            profile.setBirthday((String) userMap.get("birthday"));
            profile.setNickname((String) userMap.get("nickname"));
            profile.setHeadImage((String) userMap.get("headimg"));
            profile.setHeadImagePending((String) userMap.get("headimg_tmp"));
            // Coded fields pass through CommonUtil.getNumberSafe, since
            // saveProfileToSharedPreference leaves out zero codes and their keys can be absent
            // here.
            profile.setSexuality(CommonUtil.getNumberSafe((Integer) userMap.get("sexuality")));
            profile.setRelationship(CommonUtil.getNumberSafe((Integer) userMap.get("relationship")));
            profile.setChildren(CommonUtil.getNumberSafe((Integer) userMap.get("have_children")));
            profile.setEthnicity(CommonUtil.getNumberSafe((Integer) userMap.get("ethnicity")));
            profile.setBodyType(CommonUtil.getNumberSafe((Integer) userMap.get("body_type")));
            profile.setEyeColor(CommonUtil.getNumberSafe((Integer) userMap.get("eye_color")));
            profile.setHairColor(CommonUtil.getNumberSafe((Integer) userMap.get("hair_color")));
            profile.setOccupation(CommonUtil.getNumberSafe((Integer) userMap.get("occupation")));
            profile.setEducation(CommonUtil.getNumberSafe((Integer) userMap.get("education")));
            profile.setSmoking(CommonUtil.getNumberSafe((Integer) userMap.get("smoking")));
            profile.setDrinking(CommonUtil.getNumberSafe((Integer) userMap.get("drinking")));
            profile.setInterestedIn((String) userMap.get("interested_in"));
            profile.setHobbies((String) userMap.get("hobbies"));

            profile.setHeight(CommonUtil.getNumberSafe((Integer) userMap.get("height")));
            profile.setVipStatus(CommonUtil.getNumberSafe((Integer) userMap.get("vip_status")));
            // A missing verify_status becomes 1, the same default the JSON overload uses, rather
            // than going through getNumberSafe like the other codes.
            profile.setVerifyStatus(userMap.get("verify_status") != null ?
                    (Integer) userMap.get("verify_status") : 1);
            profile.setHeadLine((String) userMap.get("headline"));

            profile.setSafeSex(CommonUtil.getNumberSafe((Integer) userMap.get("safe_sex")));
            profile.setSexualOrientation(CommonUtil.getNumberSafe((Integer) userMap.get("sexual_orientation")));
            profile.setSexualRole((String) userMap.get("sexual_role"));
            profile.setHivTest(CommonUtil.getNumberSafe((Integer) userMap.get("hiv_test")));

            // A location node is built only when both its id and name are present, so a
            // half-stored location leaves the profile's previous node in place. The country gets
            // an empty parent, while state and city carry their stored parent ids.
            if (!CommonUtil.empty(userMap.get("countryid")) && !CommonUtil.empty(userMap.get("countryname"))) {
                LocationNode country = new LocationNode(
                        (String) userMap.get("countryid"),
                        (String) userMap.get("countryname"),
                        "");
                country.iso = (String) userMap.get("countryiso");
                profile.setCountry(country);
            }

            if (!CommonUtil.empty(userMap.get("stateid")) && !CommonUtil.empty(userMap.get("statename"))) {
                LocationNode state = new LocationNode(
                        (String) userMap.get("stateid"),
                        (String) userMap.get("statename"),
                        (String) userMap.get("stateparent"));
                profile.setDistrict(state);
            }

            if (!CommonUtil.empty(userMap.get("cityid")) && !CommonUtil.empty(userMap.get("cityname"))) {
                LocationNode city = new LocationNode(
                        (String) userMap.get("cityid"),
                        (String) userMap.get("cityname"),
                        (String) userMap.get("cityparent"));
                profile.setCity(city);
            }

            // Each photo list is replaced before filling, so calling this twice does not append
            // duplicates. Only indices 0 to 5 are read, so any stored entry from index 6 upward is
            // ignored.
            profile.setPublicPhotoList(new LinkedList<>());
            // A gap in the indices is skipped, not a stopping point: keys 0, 1 and 3 give a
            // three-element list in that order.
            for (int i = 0; i < 6; i++) {
                if (userMap.get("public_photo_" + i) != null) {
                    profile.addPublicPhoto((String) userMap.get("public_photo_" + i));
                }
            }

            profile.setPublicPendingPhotoList(new LinkedList<>());
            for (int i = 0; i < 6; i++) {
                if (userMap.get("public_photo_tmp_" + i) != null) {
                    profile.addPublicPendingPhoto((String) userMap.get("public_photo_tmp_" + i));
                }
            }

            profile.setPrivatePhotoList(new LinkedList<>());
            for (int i = 0; i < 6; i++) {
                if (userMap.get("private_photo_" + i) != null) {
                    profile.addPrivatePhoto((String) userMap.get("private_photo_" + i));
                }
            }

            profile.setPrivatePendingPhotoList(new LinkedList<>());
            for (int i = 0; i < 6; i++) {
                if (userMap.get("private_photo_tmp_" + i) != null) {
                    profile.addPrivatePendingPhoto((String) userMap.get("private_photo_tmp_" + i));
                }
            }
        }
    }

    /**
     * Fills the profile from a server JSON object. Scalar fields always overwrite, because
     * optString and optInt return "" or the given default when a key is missing. Interests,
     * hobbies and the three location nodes change only when their JSON value is present, so a
     * missing value keeps whatever the profile already held.
     */
    public static void initProfile(Profile profile, JSONObject response) {

        // The id is taken from the first key found in the order uid, user_id, _id, id. When none
        // exists, optString("id") yields an empty string.
        if (response.has("uid")) {
            profile.setId(response.optString("uid"));
        } else if (response.has("user_id")) {
            profile.setId(response.optString("user_id"));
        } else if (response.has("_id")) {
            profile.setId(response.optString("_id"));
        } else {
            profile.setId(response.optString("id"));
        }
            profile.setNickname(response.optString("nickname"));

        profile.setSexuality(response.optInt("sexuality", 0));
        profile.setHeadImage(response.optString("headimg"));
        profile.setHeadImagePending(response.optString("headimg_tmp"));

        profile.setBirthday(response.optString("birthday"));
        profile.setHeight(response.optInt("height", 0));
        profile.setChildren(response.optInt("have_children", 0));
        profile.setRelationship(response.optInt("relationship", 0));
        profile.setBodyType(response.optInt("body_type", 0));
        profile.setEyeColor(response.optInt("eye_color", 0));
        profile.setHairColor(response.optInt("hair_color", 0));
        profile.setEthnicity(response.optInt("ethnicity", 0));
        profile.setOccupation(response.optInt("occupation", 0));
        profile.setEducation(response.optInt("education", 0));
        profile.setSmoking(response.optInt("smoking", 0));
        profile.setDrinking(response.optInt("drinking", 0));

        profile.setAboutMe(response.optString("about_me"));
        profile.setAboutMyMatch(response.optString("about_my_match"));
        profile.setVipStatus(response.optInt("vip_status", 0));
        // As in the Map overload, a missing verify_status defaults to 1 while the other codes
        // default to 0.
        profile.setVerifyStatus(response.optInt("verify_status", 1));

        profile.setHeadLine(response.optString("headline"));

        profile.setSafeSex(response.optInt("safe_sex", 0));
        profile.setSexualOrientation(response.optInt("sexual_orientation", 0));
        profile.setSexualRole(response.optString("sexual_role"));
        // The single-argument optInt falls back to 0 when hiv_test is missing, the same value the
        // other codes name explicitly.
        profile.setHivTest(response.optInt("hiv_test"));

        // interested_in is an array of objects whose "value" members are joined into the comma
        // form that getInterestedInList parses. For example, [{"value":1},{"value":3}] builds
        // ",1,3", and dropping the leading comma stores "1,3".
        JSONArray interestedIn = response.optJSONArray("interested_in");
        if (!CommonUtil.empty(interestedIn)) {
            String interestedInString = "";
            for (int i = 0; i < interestedIn.length(); i++) {
                interestedInString += "," + interestedIn.optJSONObject(i).optString("value");
            }
            // The length check skips the substring only when the built string has one character or
            // fewer. An empty array never reaches this point, because the empty check above keeps
            // the old value.
            profile.setInterestedIn(interestedInString.length() > 1 ? interestedInString.substring(1) : interestedInString);
        }

        JSONObject country = response.optJSONObject("country");
        if (country != null) {
            LocationNode countryNode = new LocationNode(
                    country.optString("id"),
                    country.optString("name"),
                    null);
            countryNode.iso = country.optString("iso");
            profile.setCountry(countryNode);
        }

        JSONObject state = response.optJSONObject("state");
        if (state != null) {
            LocationNode stateNode = new LocationNode(
                    state.optString("id"),
                    state.optString("name"),
                    state.optString("country_id"));
            profile.setDistrict(stateNode);
        }

        JSONObject city = response.optJSONObject("city");
        if (city != null) {
            LocationNode cityNode = new LocationNode(
                    city.optString("id"),
                    city.optString("name"),
                    city.optString("state_id"));
            profile.setCity(cityNode);
        }

        // Unlike interested_in, hobbies is an array of plain values, each appended as its string
        // form. For example, [2,5] becomes "2,5".
        JSONArray jsonHobbies = response.optJSONArray("hobbies");
        if (jsonHobbies != null) {

            String hobbies = "";
            // A JSONException ends the loop early, and the values gathered before it are still
            // stored.
            try {
                for (int i = 0; i < jsonHobbies.length(); i++) {
                    hobbies += "," + jsonHobbies.get(i);
                }
            } catch (JSONException e) {
            }

            // An empty array leaves hobbies as "" and the profile keeps its previous hobbies;
            // otherwise the leading comma is cut.
            if (hobbies.length() > 0) {
                profile.setHobbies(hobbies.substring(1));
            }
        }

        // The four photo lists are always reset, so a missing album array clears that list. This
        // differs from the location and hobby fields, which are kept when missing.
        profile.setPublicPhotoList(new LinkedList<>());
        JSONArray publicPhotos = response.optJSONArray("common_album");
        if (publicPhotos != null && publicPhotos.length() > 0) {
            for (int i = 0; i < publicPhotos.length(); i++) {
                profile.addPublicPhoto(publicPhotos.optString(i));
            }
        }

        profile.setPublicPendingPhotoList(new LinkedList<>());
        JSONArray publicPendingPhotos = response.optJSONArray("common_album_tmp");
        if (publicPendingPhotos != null && publicPendingPhotos.length() > 0) {
            for (int i = 0; i < publicPendingPhotos.length(); i++) {
                profile.addPublicPendingPhoto(publicPendingPhotos.optString(i));
            }
        }

        profile.setPrivatePhotoList(new LinkedList<>());
        JSONArray privatePhotos = response.optJSONArray("private_album");
        if (privatePhotos != null && privatePhotos.length() > 0) {
            for (int i = 0; i < privatePhotos.length(); i++) {
                profile.addPrivatePhoto(privatePhotos.optString(i));
            }
        }

        profile.setPrivatePendingPhotoList(new LinkedList<>());
        JSONArray privatePendingPhotos = response.optJSONArray("private_album_tmp");
        if (privatePendingPhotos != null && privatePendingPhotos.length() > 0) {
            for (int i = 0; i < privatePendingPhotos.length(); i++) {
                profile.addPrivatePendingPhoto(privatePendingPhotos.optString(i));
            }
        }
    }

    /**
     * Flattens the profile into the key map read by initProfile(Profile, Map) and saves it as the
     * "profile" preference. Zero codes and empty texts are left out, so no key is written for them
     * and the reader falls back through getNumberSafe. Each location node adds three keys only
     * when it is non-null.
     */
    public static void saveProfileToSharedPreference(Profile profile) {
        Map<String, Object> userMap = new HashMap<>();
        userMap.put("uid", profile.getId());
        userMap.put("nickname", profile.getNickname());
        userMap.put("sexuality", profile.getSexuality());

        userMap.put("interested_in", profile.getInterestedIn());
        userMap.put("birthday", profile.getBirthday());
        userMap.put("headimg", profile.getHeadImage());
        userMap.put("headimg_tmp", profile.getHeadImagePending());
        if (profile.getCountry() != null) {
            userMap.put("countryid", profile.getCountry().id);
            userMap.put("countryname", profile.getCountry().name);
            userMap.put("countryiso", profile.getCountry().iso);
        }

        if (profile.getDistrict() != null) {
            userMap.put("stateid", profile.getDistrict().id);
            userMap.put("statename", profile.getDistrict().name);
            userMap.put("stateparent", profile.getDistrict().parent);
        }

        if (profile.getCity() != null) {
            userMap.put("cityid", profile.getCity().id);
            userMap.put("cityname", profile.getCity().name);
            userMap.put("cityparent", profile.getCity().parent);
        }

        // vip_status and verify_status are written even when zero, unlike the optional codes
        // below.
        userMap.put("vip_status", profile.getVipStatus());
        userMap.put("verify_status", profile.getVerifyStatus());

        if (profile.getHeight() > 0) {
            userMap.put("height", profile.getHeight());
        }

        if (profile.getChildren() > 0) {
            userMap.put("have_children", profile.getChildren());
        }

        if (profile.getRelationship() > 0) {
            userMap.put("relationship", profile.getRelationship());
        }

        if (profile.getBodyType() > 0) {
            userMap.put("body_type", profile.getBodyType());
        }

        if (profile.getEyeColor() > 0) {
            userMap.put("eye_color", profile.getEyeColor());
        }

        if (profile.getHairColor() > 0) {
            userMap.put("hair_color", profile.getHairColor());
        }

        if (profile.getEthnicity() > 0) {
            userMap.put("ethnicity", profile.getEthnicity());
        }

        if (profile.getOccupation() > 0) {
            userMap.put("occupation", profile.getOccupation());
        }

        if (profile.getEducation() > 0) {
            userMap.put("education", profile.getEducation());
        }

        if (profile.getSmoking() > 0) {
            userMap.put("smoking", profile.getSmoking());
        }

        if (profile.getDrinking() > 0) {
            userMap.put("drinking", profile.getDrinking());
        }

        if (!CommonUtil.empty(profile.getHobbies())) {
            userMap.put("hobbies", profile.getHobbies());
        }

        if (!CommonUtil.empty(profile.getAboutMe())) {
            userMap.put("about_me", profile.getAboutMe());
        }

        if (!CommonUtil.empty(profile.getAboutMyMatch())) {
            userMap.put("about_my_match", profile.getAboutMyMatch());
        }

        if (!CommonUtil.empty(profile.getHeadLine())) {
            userMap.put("headline", profile.getHeadLine());
        }

        if (profile.getSafeSex() > 0) {
            userMap.put("safe_sex", profile.getSafeSex());
        }

        if (profile.getSexualOrientation() > 0) {
            userMap.put("sexual_orientation", profile.getSexualOrientation());
        }

        if (profile.getHivTest() > 0) {
            userMap.put("hiv_test", profile.getHivTest());
        }

        if (!CommonUtil.empty(profile.getSexualRole())) {
            userMap.put("sexual_role", profile.getSexualRole());
        }

        // Photos are written under consecutive indices from 0. initProfile(Map) reads only indices
        // 0 to 5, so entries past the sixth in a list are saved but not loaded back. Each list
        // getter must return a non-null list here, or size() fails.
        for (int i = 0; i < profile.getPublicPhotoList().size(); i++) {
            userMap.put("public_photo_" + i, profile.getPublicPhotoList().get(i));
        }

        for (int i = 0; i < profile.getPublicPendingPhotoList().size(); i++) {
            userMap.put("public_photo_tmp_" + i, profile.getPublicPendingPhotoList().get(i));
        }

        for (int i = 0; i < profile.getPrivatePhotoList().size(); i++) {
            userMap.put("private_photo_" + i, profile.getPrivatePhotoList().get(i));
        }

        for (int i = 0; i < profile.getPrivatePendingPhotoList().size(); i++) {
            userMap.put("private_photo_tmp_" + i, profile.getPrivatePendingPhotoList().get(i));
        }

        EvriNix.getSharedPreferenceUtils().savePreference("profile", userMap);
    }

    /**
     * Replaces the stored public pending photos with the given list; a null list leaves the stored
     * entries unchanged. Every old public_photo_tmp_ key is removed first, so a shorter new list
     * leaves no stale trailing indices. For example, going from three photos to one removes keys 1
     * and 2 instead of keeping them.
     */
    public static void savePublicPendingPhotos(List<String> photoList) {
        if (photoList == null) {
            return;
        }

        Map<String, ?> profileMap = EvriNix.getSharedPreferenceUtils().getData("profile");
        for (String key : profileMap.keySet()) {
            if (key.startsWith("public_photo_tmp_")) {
                EvriNix.getSharedPreferenceUtils().removePreference("profile", key);
            }
        }

        for (int i = 0; i < photoList.size(); i++) {
            EvriNix.getSharedPreferenceUtils().updatePreference("profile", "public_photo_tmp_" + i, photoList.get(i));
        }
    }

    /**
     * Replaces the stored public photos. The extra startsWith check is needed because every
     * "public_photo_tmp_" key also starts with "public_photo_". Without it, the pending photos
     * would be deleted along with the approved ones.
     */
    public static void savePublicPhotos(List<String> photoList) {
        if (photoList == null) {
            return;
        }

        Map<String, ?> profileMap = EvriNix.getSharedPreferenceUtils().getData("profile");
        for (String key : profileMap.keySet()) {
            if (key.startsWith("public_photo_") && !key.startsWith("public_photo_tmp_")) {
                EvriNix.getSharedPreferenceUtils().removePreference("profile", key);
            }
        }

        for (int i = 0; i < photoList.size(); i++) {
            EvriNix.getSharedPreferenceUtils().updatePreference("profile", "public_photo_" + i, photoList.get(i));
        }
    }

    /**
     * Works the same as savePublicPendingPhotos, for the private_photo_tmp_ keys.
     */
    public static void savePrivatePendingPhotos(List<String> photoList) {
        if (photoList == null) {
            return;
        }

        Map<String, ?> profileMap = EvriNix.getSharedPreferenceUtils().getData("profile");
        for (String key : profileMap.keySet()) {
            if (key.startsWith("private_photo_tmp_")) {
                EvriNix.getSharedPreferenceUtils().removePreference("profile", key);
            }
        }

        for (int i = 0; i < photoList.size(); i++) {
            EvriNix.getSharedPreferenceUtils().updatePreference("profile", "private_photo_tmp_" + i, photoList.get(i));
        }
    }

    /**
     * Works the same as savePublicPhotos. Pending private keys are excluded from removal because
     * they share the "private_photo_" prefix.
     */
    public static void savePrivatePhotos(List<String> photoList) {
        if (photoList == null) {
            return;
        }

        Map<String, ?> profileMap = EvriNix.getSharedPreferenceUtils().getData("profile");
        for (String key : profileMap.keySet()) {
            if (key.startsWith("private_photo_") && !key.startsWith("private_photo_tmp_")) {
                EvriNix.getSharedPreferenceUtils().removePreference("profile", key);
            }
        }

        for (int i = 0; i < photoList.size(); i++) {
            EvriNix.getSharedPreferenceUtils().updatePreference("profile", "private_photo_" + i, photoList.get(i));
        }
    }

    /**
     * Sexuality and interested_in share the gender_option array, so both use the same integer
     * codes.
     */
    public static String getSexualityText(int sexuality) {
        return Dictionary.getItem(R.array.gender_option, sexuality);
    }

    /**
     * Turns a comma-separated code string into integers. A NumberFormatException ends parsing, so
     * only the codes before the first bad token are kept. For example, "1,x,3" gives [1], and an
     * empty string splits to [""] and gives an empty list. Unlike getHobbyList, there is no empty
     * check before split.
     */
    public static List<Integer> getInterestedInList(String interestedIn) {
        List<Integer> interestedInList = new ArrayList<>();
        String[] inputInterestedIn = interestedIn.split(",");
        try {
            for (String s : inputInterestedIn) {
                interestedInList.add(new Integer(s));
            }
        } catch (NumberFormatException e) {

        }

        return interestedInList;
    }

    public static String[] getInterestedInStringArray(String interestedIn) {
        return Dictionary.getMultiItems(R.array.gender_option, getInterestedInList(interestedIn));
    }

    /**
     * Joins the gender labels with commas and trims the trailing comma. For example, codes [1,2]
     * build "A,B," and return "A,B". An empty list returns "".
     */
    public static String getInterestedInStringText(List<Integer> interestedIn) {
        String interestedInText = "";
        for (Integer integer : interestedIn) {
            interestedInText += Dictionary.getItem(R.array.gender_option, integer) + ",";
        }

        return interestedInText.length() > 1 ? interestedInText.substring(0, interestedInText.length() - 1) : interestedInText;
    }

    public static String getRelationshipText(int relationship) {
        return Dictionary.getItem(R.array.relationship_status, relationship);
    }

    public static String getChildrenText(int children) {
        return Dictionary.getItem(R.array.has_children, children);
    }

    public static String getEthnicityText(int ethnicity) {
        return Dictionary.getItem(R.array.ethnicity_list, ethnicity);
    }

    public static String getOccupationText(int occupation) {
        return Dictionary.getItem(R.array.occupation_list, occupation);
    }

    public static String getEducationText(int education) {
        return Dictionary.getItem(R.array.education_list, education);
    }

    public static String getSmokingText(int smoking) {
        return Dictionary.getItem(R.array.smoking_list, smoking);
    }

    public static String getDrinkingText(int drinking) {
        return Dictionary.getItem(R.array.drinking_list, drinking);
    }

    public static String getBodyTypeText(int bodyType) {
        return Dictionary.getItem(R.array.body_type, bodyType);
    }

    public static String getEyeColorText(int eyeColor) {
        return Dictionary.getItem(R.array.eye_color, eyeColor);
    }

    public static String getHairColorText(int hairColor) {
        return Dictionary.getItem(R.array.hair_color, hairColor);
    }

    /**
     * Works the same as getInterestedInList but checks for empty input first, so null or ""
     * returns an empty list without calling split.
     */
    public static List<Integer> getHobbyList(String hobbies) {
        List<Integer> selectedHobbies = new ArrayList<>();
        if (!CommonUtil.empty(hobbies)) {
            String[] inputHobbies = hobbies.split(",");
            try {
                for (String s : inputHobbies) {
                    selectedHobbies.add(new Integer(s));
                }
            } catch (NumberFormatException e) {

            }
        }

        return selectedHobbies;
    }

    public static String[] getHobbyStringArray(String hobbies) {
        return Dictionary.getMultiItems(R.array.hobby_list, getHobbyList(hobbies));
    }

    public static String getSafeSexText(int safeSex) {
        return Dictionary.getItem(R.array.safe_sex, safeSex);
    }

    public static String getSexualOrientationText(int sexualOrientation) {
        return Dictionary.getItem(R.array.sexual_orientation, sexualOrientation);
    }

    public static String getHivTestText(int hivTest) {
        return Dictionary.getItem(R.array.hiv_test, hivTest);
    }

    /**
     * Parses the comma form that getSexualRoleFromList produces. Parsing stops at the first
     * non-integer token, and the codes read before it are kept.
     */
    public static List<Integer> getSexualRoleList(String sexualRole) {
        List<Integer> sexualRoleList = new ArrayList<>();
        if (!CommonUtil.empty(sexualRole)) {
            String[] inputSexualRole = sexualRole.split(",");
            try {
                for (String s : inputSexualRole) {
                    sexualRoleList.add(new Integer(s));
                }
            } catch (NumberFormatException e) {

            }
        }

        return sexualRoleList;
    }

    public static String[] getSexualRoleStringArray(String sexualRole) {
        return Dictionary.getMultiItems(R.array.sexual_role, getSexualRoleList(sexualRole));
    }

    /**
     * Builds the labels with a trailing comma and removes it at the end, in the same way as
     * getInterestedInStringText.
     */
    public static String getSexualRoleStringText(List<Integer> sexualRole) {
        String sexualRoleText = "";
        for (Integer integer : sexualRole) {
            sexualRoleText += Dictionary.getItem(R.array.sexual_role, integer) + ",";
        }

        return sexualRoleText.length() > 1 ? sexualRoleText.substring(0, sexualRoleText.length() - 1) : sexualRoleText;
    }

    /**
     * Serializes role codes into the comma form that getSexualRoleList reads back. For example,
     * [2,4] becomes "2,4". A null or empty list gives "".
     */
    public static String getSexualRoleFromList(List<Integer> sexualRole) {
        if (sexualRole == null || sexualRole.size() == 0) {
            return "";
        }

        return StringUtils.toStringBuilder(sexualRole, ",").toString();
    }

    /**
     * Builds a one-line summary from age, location and distance, adding each later part only when
     * it has a value. For example, age 30, city Austin, country iso US and a positive distance
     * give "30, Austin, US, " followed by the meter2mile result and " Mile(s)".
     */
    public static String getShortDescription(People people) {
        String text = people.getAge() + "";

        String location = getLocationDescription(people);
        if (!CommonUtil.empty(location)) {
            text += ", " + location;
        }

        // A distance of zero or less is left out of the text entirely instead of showing 0 miles.
        double distance = people.getDistance();
        // Show distance
        if (distance > 0) {
            text += ", " + CommonUtil.meter2mile(distance) + " Mile(s)";
        }

        return text;
    }

    public static String getLocationDescription(Profile profile) {

        return getLocationDescription(profile.getCountry(), profile.getDistrict(), profile.getCity());
    }

    /**
     * Only the city name and the country iso code are used; the state parameter is accepted but
     * never read. For example, with city Austin and iso US the result is "Austin, US". With no
     * city it is just "US", and with neither it is "".
     */
    public static String getLocationDescription(LocationNode country, LocationNode state, LocationNode city) {

        StringBuffer sb = new StringBuffer();
        if(city != null){
            sb.append(city.name);
        }
        if(country != null){

            // The separator is added only when a city was written first, so a country on its own
            // has no leading comma.
            if(sb.length() > 0){
                sb.append(", ");
            }

            sb.append(country.iso);
        }

        return sb.toString();
    }

    /**
     * Computes whole years from a birthday string. Strings with "/" after the first character are
     * parsed by DateTimeUtil.sdf, and all others by DateTimeUtil.stdSdf. Any exception, including
     * a parse failure, makes the method return 0.
     */
    public static int getAge(String birthday) {
        int age = 0;
        try {
            Date birthdayVal;
            if (birthday.indexOf("/") > 0) {
                birthdayVal = DateTimeUtil.sdf.parse(birthday);
            } else {
                birthdayVal = DateTimeUtil.stdSdf.parse(birthday);
            }
            // The current date fields are read before the calendar is reset to the birthday,
            // because setTime overwrites them.
            Calendar calendar = Calendar.getInstance();

            // A birthday in the future gives age 0
            if (calendar.getTime().before(birthdayVal)) {
                return age;
            }

            int yearNow = calendar.get(Calendar.YEAR);
            int monthNow = calendar.get(Calendar.MONTH);
            int dayOfMonthNow = calendar.get(Calendar.DAY_OF_MONTH);

            calendar.setTime(birthdayVal);
            int yearBirth = calendar.get(Calendar.YEAR);
            int monthBirth = calendar.get(Calendar.MONTH);
            int dayOfMonthBirth = calendar.get(Calendar.DAY_OF_MONTH);

            // The year difference is reduced by one when this year's birthday has not come yet.
            // For example, born 10 June 2000 and checked on 5 June 2024 gives 24 - 1 = 23, while
            // on 10 June it stays 24. Calendar.MONTH is zero-based on both sides, so the
            // comparison is consistent.
            age = yearNow - yearBirth;
            if (monthNow <= monthBirth) {
                if (monthNow == monthBirth) {
                    if (dayOfMonthNow < dayOfMonthBirth) {
                        age--;
                    }
                } else {
                    age--;
                }
            }
        } catch (Exception e) {

        }
        return age;
    }

    /**
     * Checks that a code is set and, when an array resource is given, falls within it. Codes start
     * at 1, so for an array of 5 items the codes 1 to 5 pass and both 0 and 6 fail. An arrayResId
     * of 0 means there is no array to bound against, so only positivity is checked.
     */
    public static boolean checkProfileValue(int value, @ArrayRes int arrayResId) {
        if(arrayResId == 0) {
            return value > 0;
        }

        return value > 0 && value <= EvriNix.getInstance().getResources().getStringArray(arrayResId).length;
    }

    /**
     * Asks the server for the signed-in user's overview, using the session token and the stored
     * profile id. The profile must already be loaded in UserInfoHolder before this call.
     */
    public static void getUserOverview()
    {
        RequestParams requestParams = new RequestParams();
        requestParams.put("token", SessionManager.getSessionId());
        requestParams.put("uid", UserInfoHolder.getInstance().getProfile().getId());
        NetworkService.getInstance().submitRequest(
                "user/overview",
                requestParams,
                new NetworkService.OnJsonHttpResponseCallBack() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        // The user block is optional. When it is missing, profile, badge and
                        // settings stay unchanged, but the contact count below is still processed.
                        JSONObject userInfo = response.optJSONObject("user");
                        if (!CommonUtil.empty(userInfo)) {
                            // A fresh Profile is filled so that no fields from the previous
                            // profile carry over, then saved through UserInfoHolder.
                            Profile profile = new Profile();
                            ProfileHelper.initProfile(profile, userInfo);
                            UserInfoHolder.getInstance().saveProfile(profile);
                            // Badge and notification settings are initialized before
                            // BadgeChangeEvent is posted, so subscribers read the updated values.
                            UserInfoHolder.getInstance().getBadge().initData(userInfo.optJSONObject("badge"));
                            UserInfoHolder.getInstance().getNotificationSettings().initData(userInfo.optJSONObject("setting"));

                            EventBus.getDefault().post(new BadgeChangeEvent());

                            // VipStatusChangeEvent is posted only from the billing callback, after
                            // the purchase check finishes, not straight after the server's
                            // vip_status is stored.
                            EvriNix.getBillingHelper().checkPurchaseStatus(() -> {
                                EventBus.getDefault().post(new VipStatusChangeEvent());
                            });
                        }

                        // The server's contact count is stored under contact_info and defaults to
                        // 0 when absent.
                        int contactCount = response.optInt("contact_count", 0);
                        EvriNix.getSharedPreferenceUtils().updatePreference(
                                "contact_info",
                                "contact_count", contactCount);

                        int conversationCount = AppChatManager.getInstance().getAllConversations().size();
                        // A sync from the server runs only when the chat manager reports loading
                        // from the database and the server count is higher than the local
                        // conversation count. When the sync finishes, RefreshFriendDataTask runs.
                        if(AppChatManager.getInstance().isLoadFromDB() && contactCount > conversationCount) {
                            Log.i("ProfileService", "Sync contact from server, local contact count(" + conversationCount + "), server contact count(" + contactCount + ")");
                            CommonUtil.syncContactFromServer(() -> {
                                new RefreshFriendDataTask().execute();
                            });
                        }
                    }

                    // Failures and cancellations are ignored, so the stored profile and counts
                    // stay as they were.
                    @Override
                    public void onFail(JSONObject error) {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Heights are valid only when positive, and no upper bound is checked here.
     */
    public static boolean checkHeightValue(int value) {
        return value > 0;
    }
}
