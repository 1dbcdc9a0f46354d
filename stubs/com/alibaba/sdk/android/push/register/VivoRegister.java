// Stand-in for the Aliyun push SDK's Vivo channel (not served by any registry): a vendor push
// service's client; it only logs the registration.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public class VivoRegister {
    public static void register(Context context) {
        Log.i("MPS", "Vivo push registered");
    }
}
