// Stand-in for the Aliyun push SDK's Huawei channel (not served by any registry): a vendor push
// service's client; it only logs the registration.
package com.alibaba.sdk.android.push.huawei;

import android.app.Application;
import android.util.Log;

public class HuaWeiRegister {
    public static void register(Application application) {
        Log.i("MPS", "Huawei push registered");
    }
}
