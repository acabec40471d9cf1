/*
 * Holds one user's search filter. initData loads it from a key/value map, toMap writes it back
 * under the same keys, clone copies it, and clear resets it. fillRequestParams turns the filter
 * into HTTP parameters for a search: gender and a narrowed age range are sent for everyone, and
 * location, body type, distance and the verified flag are sent only when the current profile is
 * VIP. Attribute fields hold integer indexes that the *Text getters resolve through Dictionary
 * string arrays.
 */
package com.evrinix.trandr.model;

import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.Dictionary;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SearchPreference implements Serializable {
    private static final long serialVersionUID = 173324527671L;

    public static final String MIN_AGE = "min_age";
    public static final String MAX_AGE = "max_age";
    public static final String LOCATION = "location";
    public static final String VERIFIED = "verified";

    /**
     * These bounds are the default age range, and isAgeRangeValid measures against them.
     */
    public static final int MIN_AGE_VALUE = 18;
    public static final int MAX_AGE_VALUE = 99;

    private int minAge = MIN_AGE_VALUE;
    private int maxAge = MAX_AGE_VALUE;
    /**
     * In the attribute fields, 0 is the starting value, and the *Text getters look it up in arrays
     * that include a "no preference" choice; fillRequestParams sends bodyType only when it is
     * above 0.
     */
    private int location = 0;
    private int ethnicity = 0;
    private int bodyType = 0;
    private int eyeColor = 0;
    private int hairColor = 0;
    /**
     * Starts at 100, and clear restores that value.
     */
    private int distance = 100;
    private int verified = 0;

    //For vip search
    private String country;
    private String area; //state
    private String city;
    private String gender;

    /**
     * gender, area and city start as empty strings, but country stays null until it is set or
     * clear runs.
     */
    public SearchPreference() {
        gender = "";
        area = "";
        city = "";
    }

    public void setMinAge(int age) {
        minAge = age;
    }

    public int getMinAge() {
        return minAge;
    }

    public void setMaxAge(int age) {
        maxAge = age;
    }

    public int getMaxAge() {
        return maxAge;
    }

    /**
     * True only when the range is narrower than the defaults. For example, 18–99 gives false and
     * no age parameter is sent, while 25–99 or 18–60 gives true.
     */
    public boolean isAgeRangeValid() {
        return minAge > MIN_AGE_VALUE || maxAge < MAX_AGE_VALUE ;
    }

    /**
     * Comma-joined bounds, for example minAge 25 and maxAge 40 give "25,40".
     */
    public String getAgeRange() {
        return minAge + "," + maxAge;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public int getLocation() {
        return location;
    }

    public void setBodyType(int bodyType) {
        this.bodyType = bodyType;
    }

    public int getBodyType() {
        return bodyType;
    }

    /**
     * Looks up bodyType as an index into the array that includes a "no preference" entry.
     */
    public String getBodyTypeText() {
        return Dictionary.getPreferenceItem(R.array.body_type_with_no_preference, bodyType);
    }

    public void setEthnicity(int ethnicity) {
        this.ethnicity = ethnicity;
    }

    public int getEthnicity() {
        return ethnicity;
    }

    public String getEthnicityText() {
        return Dictionary.getPreferenceItem(R.array.ethnicity_with_no_preference, ethnicity);
    }

    public void setEyeColor(int eyeColor) {
        this.eyeColor = eyeColor;
    }

    public int getEyeColor() {
        return eyeColor;
    }

    public String getEyeColorText() {
        return Dictionary.getPreferenceItem(R.array.eye_color_with_no_preference, eyeColor);
    }

    public void setHairColor(int hairColor) {
        this.hairColor = hairColor;
    }

    public int getHairColor() {
        return hairColor;
    }

    public String getHairColorText() {
        return Dictionary.getPreferenceItem(R.array.hair_color_with_no_preference, hairColor);
    }

    //For vip search
    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getArea() {
        return area;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getVerified() {
        return verified;
    }

    public void setVerified(int verified) {
        this.verified = verified;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Does nothing for a null or empty map, so the current values stay. Otherwise, a missing
     * integer key becomes 0 rather than its default; for example, a map without min_age sets
     * minAge to 0, not 18. Missing string keys become null. Values must be Integer or String, or
     * the cast throws ClassCastException. "state" fills area and "sexuality" fills gender.
     */
    public void initData(Map<String, ?> map) {
        if(map != null && map.size() > 0) {
            minAge = map.get(MIN_AGE) == null ? 0 :  (Integer) map.get(MIN_AGE);
            maxAge = map.get(MAX_AGE) == null ? 0 :  (Integer) map.get(MAX_AGE);
            location = map.get(LOCATION) == null ? 0 :  (Integer) map.get(LOCATION);
            ethnicity = map.get("ethnicity") == null ? 0 :  (Integer) map.get("ethnicity");
            bodyType = map.get("body_type") == null ? 0 :  (Integer) map.get("body_type");
            eyeColor = map.get("eye_color") == null ? 0 :  (Integer) map.get("eye_color");
            hairColor = map.get("hair_color") == null ? 0 :  (Integer) map.get("hair_color");

            country = (String)map.get("country");
            area = (String)map.get("state");
            city = (String)map.get("city");
            gender = (String)map.get("sexuality");

            distance = map.get(People.DISTANCE) == null ? 0 :  (Integer) map.get(People.DISTANCE);
            verified = map.get(SearchPreference.VERIFIED) == null ? 0 :  (Integer) map.get(SearchPreference.VERIFIED);
        }
    }

    /**
     * Writes every field under the same keys initData reads, so a round trip through initData
     * restores the same values. Null strings are stored as null entries.
     */
    public Map<String, ?> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put(MIN_AGE, minAge);
        map.put(MAX_AGE, maxAge);
        map.put(LOCATION, location);
        map.put("ethnicity", ethnicity);
        map.put("body_type", bodyType);
        map.put("eye_color", eyeColor);
        map.put("hair_color", hairColor);
        map.put("country", country);
        map.put("state", area);
        map.put("city", city);
        map.put("sexuality", gender);
        map.put(People.DISTANCE, distance);
        map.put(SearchPreference.VERIFIED, verified);
        return map;
    }

    /**
     * Builds a new instance through the setters instead of Object.clone, which needs Cloneable.
     * Strings are immutable, so sharing them between the copies is harmless.
     */
    @Override
    public SearchPreference clone() {
        SearchPreference copy = new SearchPreference();
        copy.setMinAge(getMinAge());
        copy.setMaxAge(getMaxAge());
        copy.setEthnicity(getEthnicity());
        copy.setBodyType(getBodyType());
        copy.setEyeColor(getEyeColor());
        copy.setHairColor(getHairColor());
        copy.setLocation(getLocation());
        //vip preference
        copy.setCountry(getCountry());
        copy.setArea(getArea());
        copy.setCity(getCity());
        copy.setGender(getGender());
        copy.setDistance(getDistance());
        copy.setVerified(getVerified());
        return copy;
    }

    public void fillRequestParams(RequestParams params) {
        // An empty gender falls back to the current profile's interestedIn, so a gender parameter
        // is always sent.
        params.put("gender", CommonUtil.empty(gender) ? UserInfoHolder.getInstance().getProfile().getInterestedIn() : gender);
        if(isAgeRangeValid()) {
            params.put(People.AGE, getAgeRange());
        }

        // Only VIP profiles send the fields below. Ethnicity, eye colour, hair colour and location
        // are not sent at all.
        if(UserInfoHolder.getInstance().getProfile().isVip()) {
            if(!CommonUtil.empty(country)) {
                params.put("country", country);
            }

            if(!CommonUtil.empty(area)) {
                params.put("state", area);
            }

            if(!CommonUtil.empty(city)) {
                params.put("city", city);
            }

            if(bodyType > 0) {
                params.put("body_type", bodyType);
            }


            // Distance is sent even when it is 0. The verified value goes under the key "verify",
            // not the VERIFIED constant.
            params.put(People.DISTANCE, distance);
            params.put("verify", verified);
        }
    }

    /**
     * True when any of country, state or city is non-empty.
     */
    public boolean isLocationSearch() {
        return !CommonUtil.empty(country) || !CommonUtil.empty(area) || !CommonUtil.empty(city);
    }

    /**
     * Restores the constructor defaults, except that country becomes "" instead of null.
     */
    public void clear() {
        location = 0;
        ethnicity = 0;
        bodyType = 0;
        eyeColor = 0;
        hairColor = 0;

        country = "";
        area = "";
        city = "";

        minAge = SearchPreference.MIN_AGE_VALUE;
        maxAge = SearchPreference.MAX_AGE_VALUE;
        distance = 100;
        verified = 0;

        gender = "";
    }
}
