// Stand-in for the Huawei car SDK (not served by any registry): its log helper.
package com.huawei.hicarsdk.util;

import android.util.Log;

public class LogUtils {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
