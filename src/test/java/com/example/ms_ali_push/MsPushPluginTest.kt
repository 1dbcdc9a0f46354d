/*
 * Robolectric tests of the push plugin channel, with the push SDK's service reset before each app
 * start. They cover registration and its delayed onRegisterDevice call, and which vendor
 * registrations run for which manifest metadata. They also cover notification authority, calls
 * that need a registered device, notification delivery to Dart and channel creation.
 */
package com.example.ms_ali_push

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.alibaba.sdk.android.push.notification.CPushMessage
import com.example.qianer_channel.AppDriver
import com.example.qianer_channel.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import support.NoticeChannel

@RunWith(RobolectricTestRunner::class)
class MsPushPluginTest {
    private val ch = "plugin.meishi.io/ms_ali_push"

    /** Starts the app with a push service that has no device id yet. */
    private fun start(): AppDriver {
        // Sets the factory's static service field to null by reflection, so each test starts from
        // no service.
        PushServiceFactory::class.java.getDeclaredField("service").apply { isAccessible = true }.set(null, null)
        return AppDriver()
    }

    /**
     * Moves the main looper's clock forward, running whatever falls due.
     */
    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun registerGivesADeviceIdAndTellsDartLater() {
        val app = start()
        assertEquals("-10", app.call(ch, "get_device_id").errorCode)
        assertEquals(true, app.call(ch, "register").value)
        val id = app.call(ch, "get_device_id").value as String
        // onRegisterDevice arrives exactly 2000 ms after register, with the id that get_device_id
        // returned: not at 1999 ms, and once at 2000 ms.
        later(1999)
        assertTrue(app.callsTo("onRegisterDevice").isEmpty())
        later(1)
        assertEquals(mapOf("isSuccessful" to true, "response" to id), app.callsTo("onRegisterDevice").single().arguments)
    }

    @Test
    fun eachVendorRegistersOnlyWithAllItsKeys() {
        val app = start()
        // The metadata is edited in place, so keys from the first call stay set for the second.
        val meta = shadowOf(app.activity.packageManager).getInternalMutablePackageInfo(app.activity.packageName).applicationInfo!!.metaData
        fun registered(keys: Map<String, String>): List<String> {
            keys.forEach { (k, v) -> meta.putString(k, v) }
            ShadowLog.clear()
            app.call(ch, "register")
            // Registrations are read from this tag's log lines, with the fixed prefix and suffix
            // stripped from around the vendor name.
            return ShadowLog.getLogsForTag("MPS:MsPushPlugin").map { it.msg }.filter { it.startsWith("正在注册") }
                .map { it.removePrefix("正在注册").removeSuffix("推送服务...") }
        }
        // A vendor registers only when all its keys are present and not blank. Here the other four
        // each lack one key or have it blank or empty, so only two register. The second call
        // supplies those keys and blanks a key of the first two, so the other four register.
        assertEquals(listOf("小米", "魅族"), registered(mapOf(
            "com.xiaomi.push.client.app_id" to "2882303761", "com.xiaomi.push.client.app_key" to "5601",
            "com.huawei.hms.client.appid" to " ", "com.oppo.push.client.app_key" to "ok",
            "com.meizu.push.client.app_id" to "1001", "com.meizu.push.client.app_key" to "mk",
            "com.vivo.push.app_id" to "105", "com.vivo.push.api_key" to "",
            "com.gcm.push.send_id" to "s", "com.gcm.push.app_id" to "a", "com.gcm.push.project_id" to "p")))
        assertEquals(listOf("华为", "Oppo", "Vivo", "Gcm"), registered(mapOf(
            "com.xiaomi.push.client.app_id" to "", "com.meizu.push.client.app_key" to " ",
            "com.huawei.hms.client.appid" to "10086", "com.oppo.push.client.app_secret" to "os",
            "com.vivo.push.api_key" to "vk", "com.gcm.push.api_key" to "gk")))
    }

    @Test
    fun authorityFollowsTheNotificationSetting() {
        val app = start()
        // authority replies true while notifications are enabled and -3 once they are turned off.
        assertEquals(true, app.call(ch, "authority").value)
        shadowOf(app.activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals("-3", app.call(ch, "authority").errorCode)
    }

    @Test
    fun accountAndAliasCallsNeedARegisteredDevice() {
        val app = start()
        val methods = listOf("bind_account", "set_alias", "remove_alias")
        methods.forEach {
            val reply = app.call(ch, it, "reader42")
            // Before register, each of these fails with DEVICE_NOT_REGISTERED. After it, a string
            // argument succeeds and a non-string one gives -1.
            assertEquals("DEVICE_NOT_REGISTERED register the device first", "${reply.errorCode} ${reply.errorMessage}")
        }
        app.call(ch, "register")
        methods.forEach {
            assertEquals(true, app.call(ch, it, "reader42").value)
            assertEquals("-1", app.call(ch, it, 42).errorCode)
        }
    }

    @Test
    fun openedNotificationReachesDart() {
        val app = start()
        val extras = hashMapOf("bookId" to "7", "chapter" to "2")
        val popup = Robolectric.buildActivity(PopupPushActivity::class.java, Intent(app.activity, PopupPushActivity::class.java)
            .putExtra("title", "New chapter").putExtra("summary", "Read on").putExtra("extraMap", extras)).create().get()
        // The popup starts MainActivity and leaves its extras for get_launch_notification to
        // return once; a second call gives -11.
        assertEquals(MainActivity::class.java.name, shadowOf(popup).nextStartedActivity.component!!.className)
        assertEquals(extras, app.call(ch, "get_launch_notification").value)
        assertEquals("-11", app.call(ch, "get_launch_notification").errorCode)

        val service = Robolectric.buildService(MsPushIntentService::class.java).create().get()
        service.onNotification(service, "New chapter", "Read on", extras)
        service.onMessage(service, CPushMessage("m1", "Hi", "body"))
        service.onNotificationOpened(service, "New chapter", "Read on", """{"bookId":"7"}""")
        // Of the three service callbacks, only onNotificationOpened reaches Dart, as
        // onReceiveNotification, and only 1500 ms later.
        later(1499)
        assertTrue(app.dart.calls.none { it.channel == ch })
        later(1)
        assertEquals(listOf("onReceiveNotification" to mapOf("title" to "New chapter", "summary" to "Read on",
            "extras" to """{"bookId":"7"}""")), app.dart.calls.filter { it.channel == ch }.map { it.method to it.arguments })
    }

    @Test
    fun createsTheGivenNotificationChannels() {
        val app = AppDriver()
        val channels = listOf(NoticeChannel("news", "News", NotificationManager.IMPORTANCE_HIGH, "New chapters"),
            NoticeChannel("misc", "Other", NotificationManager.IMPORTANCE_LOW, "Everything else"))
        MsPushPlugin.createNotificationChannels(app.activity.application, channels)
        val manager = app.activity.getSystemService(NotificationManager::class.java)
        channels.forEach {
            val made = manager.getNotificationChannel(it.id)
            assertEquals(listOf(it.name, it.importance, it.description), listOf(made.name, made.importance, made.description))
            // Each channel gets the given name, importance and description, with lights and
            // vibration on.
            assertTrue(made.shouldShowLights() && made.shouldVibrate())
        }
    }
}
