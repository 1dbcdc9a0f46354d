/*
 * Converts between Android Bundles and plain maps, recursing into nested bundles and maps. toMap
 * keeps values as they are, apart from nested bundles. toBundle picks a typed put by the value's
 * class and falls back to a string. of builds a map from alternating keys and values.
 */
package util;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts between Bundles and the maps that pass over a Flutter channel.
 */
public class BundleMapConverter {

    /**
     * Returns null for a null bundle, unlike toBundle, which returns an empty bundle for a null
     * map.
     */
    public static Map<String, Object> toMap(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            map.put(key, value instanceof Bundle ? toMap((Bundle) value) : value);
        }
        return map;
    }

    public static Bundle toBundle(Map<String, ?> map) {
        Bundle bundle = new Bundle();
        if (map == null) {
            return bundle;
        }
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Map) {
                bundle.putBundle(key, toBundle((Map<String, ?>) value));
            } else if (value instanceof List) {
                // A list becomes one typed list. If any item is a map, it is stored as bundles and
                // the non-map items are dropped. Otherwise, if any item is an Integer, only the
                // integers are kept. Otherwise every item goes in as String.valueOf, so a null
                // item becomes "null". For example, [1, "a"] stores just [1], and an empty list
                // stores an empty string list.
                ArrayList<Bundle> bundles = new ArrayList<>();
                ArrayList<String> strings = new ArrayList<>();
                ArrayList<Integer> ints = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    if (item instanceof Map) {
                        bundles.add(toBundle((Map<String, ?>) item));
                    } else if (item instanceof Integer) {
                        ints.add((Integer) item);
                    } else {
                        strings.add(String.valueOf(item));
                    }
                }
                if (!bundles.isEmpty()) {
                    bundle.putParcelableArrayList(key, bundles);
                } else if (!ints.isEmpty()) {
                    bundle.putIntegerArrayList(key, ints);
                } else {
                    bundle.putStringArrayList(key, strings);
                }
            } else {
                // Strings and any other type, such as Float, are stored as their String.valueOf,
                // while null stays null.
                bundle.putString(key, value == null ? null : String.valueOf(value));
            }
        }
        return bundle;
    }

    /**
     * A map of the given key, value pairs, e.g. of("name", name, "extras", extras).
     */
    public static Map<String, Object> of(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        // Pairs are read in steps of two, so a trailing key with no value is ignored: of("a", 1,
        // "b") gives {a=1}. A later duplicate key replaces the earlier value, and a key that is
        // not a String throws ClassCastException.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
