package com.example.ms_ali_push

import android.content.Context
import android.os.Handler
import android.util.Log
import com.alibaba.sdk.android.push.AliyunMessageIntentService
import com.alibaba.sdk.android.push.notification.CPushMessage
import support.MethodChannelHolder

/**
 * Only onNotificationOpened forwards anything to Flutter. Every other callback here only logs.
 */
class MsPushIntentService : AliyunMessageIntentService() {

    private val logTag = "MPS:MsPushIntentService"

    /**
     * A Handler built without a looper binds to the looper of the thread that creates this
     * service.
     */
    private val handler = Handler()

    /**
     * 收到通知的回调
     * @param context
     * @param title
     * @param summary
     * @param extraMap
     */
    override fun onNotification(context: Context, title: String?, summary: String?, extraMap: Map<String, String>?) {
        Log.d(logTag, "onNotification title is $title, summary is $summary, extras: $extraMap")
    }


    /**
     * 通知打开回调
     * @param context
     * @param title
     * @param summary
     * @param extras
     */
    override fun onNotificationOpened(context: Context?, title: String?, summary: String?, extras: String?) {
        Log.d(logTag, "onNotificationOpened title is $title, summary is $summary, extras: $extras")

        // Delivery to Flutter is deferred by 1500 ms. The lambda runs on the looper `handler` was
        // bound to. If no channel is held when it fires, the event is dropped with no retry.
        handler.postDelayed({ notifyFlutter(title, summary, extras) }, 1500)

    }

    /**
     * 删除通知回调
     * @param context
     * @param messageId
     */
    override fun onNotificationRemoved(context: Context, messageId: String?) {
        Log.d(logTag, "onNotificationRemoved messageId is $messageId")
    }

    /**
     * 无动作通知点击回调
     * @param context
     * @param title
     * @param summary
     * @param extraMap
     */
    override fun onNotificationClickedWithNoAction(context: Context, title: String?, summary: String?, extraMap: String?) {
        Log.d(logTag, "onNotificationClickedWithNoAction title is $title, summary is $summary, extras: $extraMap")
    }

    /**
     * 通知接收
     * @param context
     * @param title
     * @param summary
     * @param extraMap
     * @param openType
     * @param openActivity
     * @param openUrl
     */
    override fun onNotificationReceivedInApp(context: Context?, title: String?, summary: String?, extraMap: Map<String, String>?, openType: Int, openActivity: String?, openUrl: String?) {
        Log.d(logTag, "onNotificationReceivedInApp title is $title, summary is $summary, extras: $extraMap")
    }

    /**
     * 消息接收
     * @param context
     * @param cPushMessage
     */
    override fun onMessage(context: Context, cPushMessage: CPushMessage) {

        Log.d(logTag, "onMessage title is ${cPushMessage.title}, messageId is ${cPushMessage.messageId}, content is ${cPushMessage.content}")

    }

    companion object {
        /**
         * send selected notification data to flutter
         */
        private fun notifyFlutter(title: String?, summary: String?, extras: String?) {
            // If MethodChannelHolder.channel is null, nothing is sent and no error is raised. Null
            // title, summary or extras go to Dart as null map values.
            MethodChannelHolder.channel?.invokeMethod("onReceiveNotification", mapOf(
                "title" to title,
                "summary" to summary,
                "extras" to extras
            ))
        }
    }

}
