/*
 * Maps stored numeric choices to the text of string-array resources, caching each array's contents
 * by resource id in a static map. getItem and getMultiItems treat indexes as 1-based with Ask me
 * as the fallback, while getPreferenceItem treats them as 0-based with No preference as the
 * fallback. Both use one cache, so once either method has loaded an array, later calls for that id
 * reuse the cached list.
 */
package com.evrinix.trandr.tool;

import android.content.res.Resources;

import androidx.annotation.ArrayRes;

import com.evrinix.trandr.EvriNix;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Dictionary {

    public static final String NO_PREFERENCE = "No preference";
    public static final String NO_RESULT = "Ask me";

    private static Map<Integer, LinkedList<String>> dictionaryCache = new HashMap<Integer, LinkedList<String>>();

    /**
     * Index 1 maps to the first element, so 0 and negative numbers mean no answer. An index past
     * the end, or an unknown resource id, also gives NO_RESULT.
     */
    public static String getItem(@ArrayRes int id, int index) {
        if ( index <= 0 ) {
            return NO_RESULT;
        }
        try {
            if( !dictionaryCache.containsKey(id) ) {
                String[] values = EvriNix.getInstance().getResources().getStringArray(id);
                LinkedList<String> list = new LinkedList<>();
                for(String s : values){
                    list.add(s);
                }
                dictionaryCache.put(id, list);
            }

            LinkedList<String> values = dictionaryCache.get(id);
            if( index - 1 < values.size() ) {
                return values.get(index - 1);
            }
        } catch(Resources.NotFoundException ex) {
            // Unknown array resource: fall back to the default value
        }

        return NO_RESULT;
    }

    /**
     * Index 0 maps to the first element, one step lower than getItem's mapping. An index at or
     * past the end, or an unknown id, gives NO_PREFERENCE.
     */
    public static String getPreferenceItem(@ArrayRes int id, int index) {
        try {
            if( !dictionaryCache.containsKey(id) ) {
                String[] values = EvriNix.getInstance().getResources().getStringArray(id);
                LinkedList<String> list = new LinkedList<>();
                for(String s : values){
                    list.add(s);
                }
                dictionaryCache.put(id, list);
            }

            LinkedList<String> values = dictionaryCache.get(id);
            if( index < values.size() ) {
                return values.get(index);
            }
        } catch(Resources.NotFoundException ex) {
            // Unknown array resource: fall back to the default value
        }

        return NO_PREFERENCE;
    }

    /**
     * Convert a list of 1-based indexes to the matching items of the array,
     * in the order of the list. Indexes without an item are skipped.
     */
    public static String[] getMultiItems(@ArrayRes int id, List<Integer> index) {
        List<String> result = new LinkedList<>();
        for(int i : index) {
            String item = getItem(id, i);
            // The filter compares text, so an array element whose text is exactly Ask me is
            // dropped as well. Duplicate indexes produce duplicate items.
            if( NO_RESULT.equals(item) ) {
                continue;
            }
            result.add(item);
        }
        return result.toArray(new String[0]);
    }
}
