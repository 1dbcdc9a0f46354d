/*
 * Sends a ClientInfoUpdate message, with imei_md5 and space_id entries when available, through ao
 * as a Notification, unless m_2.d_4() holds or there is no j_2.d id and the ba_2 check fails.
 */
package com.xiaomi.mipush.sdk;

import android.text.TextUtils;

import com.xiaomi.push.ba_2;
import com.xiaomi.push.bp;
import com.xiaomi.push.hj;
import com.xiaomi.push.ht;
import com.xiaomi.push.ii;
import com.xiaomi.push.j_2;
import com.xiaomi.push.m_2;
import com.xiaomi.push.service.bd;

import java.util.HashMap;

final class MiPushClient$3 implements Runnable {
    public void run() {
        if (m_2.d_4()) {
            return;
        }
        if (j_2.d(MiPushClient.sContext) == null && !ba_2.a(MiPushClient.sContext).a()) {
            return;
        }
        ii message = new ii();
        message.b(b.a_6(MiPushClient.sContext).a_7());
        message.c(ht.ClientInfoUpdate.a_6);
        message.a(bd.a());
        message.a(new HashMap());
        String imeiMd5 = "";
        String deviceId = j_2.d(MiPushClient.sContext);
        if (!TextUtils.isEmpty(deviceId)) {
            imeiMd5 = "" + bp.a(deviceId);
        }
        deviceId = j_2.f(MiPushClient.sContext);
        // The j_2.f value is appended after a comma only when a first part exists, so "a" and "b"
        // give "a,b", while a lone j_2.f value is dropped.
        if (!(TextUtils.isEmpty(imeiMd5) || TextUtils.isEmpty(deviceId))) {
            imeiMd5 = imeiMd5 + "," + deviceId;
        }
        if (!TextUtils.isEmpty(imeiMd5)) {
            message.a_7().put("imei_md5", imeiMd5);
        }
        // ba_2 gets the extras map after imei_md5 is added but before space_id is.
        ba_2.a(MiPushClient.sContext).a(message.a_7());
        int spaceId = j_2.a();
        // A negative space id is left out of the extras.
        if (spaceId >= 0) {
            message.a_7().put("space_id", Integer.toString(spaceId));
        }
        ao.a(MiPushClient.sContext).a(message, hj.Notification, false, null);
    }
}
