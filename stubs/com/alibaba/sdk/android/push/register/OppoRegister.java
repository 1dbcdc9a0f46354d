// Stand-in for the Aliyun push SDK's Oppo channel (not served by any registry): a vendor push
// service's client; it only logs the registration.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public class OppoRegister {
    public static void register(Context context, String appKey, String appSecret) {
        Log.i("MPS", "Oppo push registered");
    }
}
