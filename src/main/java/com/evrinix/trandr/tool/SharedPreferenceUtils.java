package com.evrinix.trandr.tool;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes private preference files. The first argument of every method is the file name;
 * numbers are stored as int, so readers can cast them to Integer.
 */
public class SharedPreferenceUtils {
    private Context mContext;

    public SharedPreferenceUtils(Context context) {
        mContext = context;
    }

    private SharedPreferences getPreferences(String file) {
        return mContext.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /**
     * A copy of the whole file, never null, so callers may remove keys while iterating it.
     */
    public Map<String, ?> getData(String file) {
        return new HashMap<>(getPreferences(file).getAll());
    }

    public int getIntData(String file, String key) {
        return getPreferences(file).getInt(key, 0);
    }

    /**
     * Null when the key is missing.
     */
    public String getStringData(String file, String key) {
        return getPreferences(file).getString(key, null);
    }

    public void updatePreference(String file, String key, int value) {
        getPreferences(file).edit().putInt(key, value).apply();
    }

    public void updatePreference(String file, String key, String value) {
        getPreferences(file).edit().putString(key, value).apply();
    }

    /**
     * Replaces the whole file with the map: Integer values as int, any other value as its String.
     * Null values are left out, so they read back as missing keys.
     */
    public void savePreference(String file, Map<String, ?> values) {
        SharedPreferences.Editor editor = getPreferences(file).edit().clear();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else if (value != null) {
                editor.putString(entry.getKey(), value.toString());
            }
        }
        editor.apply();
    }

    public void removePreference(String file, String key) {
        getPreferences(file).edit().remove(key).apply();
    }

    public void clearPreference(String file) {
        getPreferences(file).edit().clear().apply();
    }
}
