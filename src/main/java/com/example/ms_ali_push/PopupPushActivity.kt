package com.example.ms_ali_push

import com.alibaba.sdk.android.push.AndroidPopupActivity

class PopupPushActivity : AndroidPopupActivity() {

    /**
     * 通知回调
     * @param title    通知标题
     * @param summary  通知副标题
     * @param extraMap 通知额外数据
     */
    override fun onSysNoticeOpened(title: String?, summary: String?, extraMap: Map<String, String>?) {
        // 先启动应用, 再发送消息处理
        this.startActivity(this.packageManager.getLaunchIntentForPackage(this.packageName))
        // This is stored after the launch intent is fired. getLaunchNotification in MsPushPlugin
        // reads it once and then clears it.
        LaunchNotificationHolder.launchNotification = extraMap
    }


    /**
     * Process-wide holder. The value lasts only as long as the process.
     */
    object LaunchNotificationHolder {
        var launchNotification: Map<String, String>? = null
    }
}
