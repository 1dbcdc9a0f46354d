// Stand-in for the Aliyun push SDK (not served by any registry): a push server's client.
// register gives the device an id; account and alias calls succeed once it has one.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import com.alibaba.sdk.android.push.AliyunMessageIntentService;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import java.util.UUID;

public class PushServiceFactory {
    private static CloudPushService service;

    public static void init(Context context) {
        if (service == null) {
            service = new Service();
        }
    }

    public static CloudPushService getCloudPushService() {
        if (service == null) {
            throw new IllegalStateException("PushServiceFactory.init has not been called");
        }
        return service;
    }

    private static class Service implements CloudPushService {
        private String deviceId;

        @Override
        public void register(Context context, CommonCallback callback) {
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
            }
            callback.onSuccess(deviceId);
        }

        /**
         * The class is ignored, so no service receives notifications or messages. The Aliyun SDK
         * instead keeps it as the service to which it hands them.
         */
        @Override
        public void setPushIntentService(Class<? extends AliyunMessageIntentService> serviceClass) {
        }

        @Override
        public String getDeviceId() {
            return deviceId;
        }

        private void whenRegistered(String value, CommonCallback callback) {
            if (deviceId == null) {
                callback.onFailed("DEVICE_NOT_REGISTERED", "register the device first");
            } else {
                callback.onSuccess(value);
            }
        }

        @Override
        public void bindAccount(String account, CommonCallback callback) {
            whenRegistered(account, callback);
        }

        @Override
        public void addAlias(String alias, CommonCallback callback) {
            whenRegistered(alias, callback);
        }

        @Override
        public void removeAlias(String alias, CommonCallback callback) {
            whenRegistered(alias, callback);
        }
    }
}
