package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Permission flags kept in the "permission_store" preferences.
 */
public class PermissionStore {
    private final SharedPreferences preferences;

    private PermissionStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("permission_store", Context.MODE_PRIVATE);
    }

    /**
     * The preferences themselves are shared, so a store per call sees the same values.
     */
    public static PermissionStore getInstance(Context context) {
        return new PermissionStore(context);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
