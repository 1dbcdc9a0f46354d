// Stand-in for the Aliyun push SDK's Meizu channel (not served by any registry): a vendor push
// service's client; it only logs the registration.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public class MeizuRegister {
    public static void register(Context context, String appId, String appKey) {
        Log.i("MPS", "Meizu push registered");
    }
}
