// Stand-in for the Aliyun push SDK's GCM channel (not served by any registry): a vendor push
// service's client; it only logs the registration.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public class GcmRegister {
    public static void register(Context context, String sendId, String appId, String projectId, String apiKey) {
        Log.i("MPS", "GCM push registered");
    }
}
