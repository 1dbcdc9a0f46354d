/*
 * Checks that MainActivity, once started, has a handler on every plugin channel, including the one
 * for a scan platform view. Also checks that a "wechatextmsg" VIEW intent reaches Dart as an
 * "on_show_msg_from_wx" call, both at launch and through a later new intent. The path stays
 * available once through "get_ext_msg".
 */
package com.example.qianer_channel

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    /**
     * The path query value is percent-encoded and is expected back decoded, as "pages/book?id=7".
     */
    private val extMsg = Intent(Intent.ACTION_VIEW, Uri.parse("wechatextmsg://com.example.qianer_channel/?path=pages%2Fbook%3Fid%3D7"))

    @Test
    fun everyPluginAnswersOnItsChannel() {
        val app = AppDriver()
        listOf("com.calnovel/ms_alipay_dart", "plugin.meishi.io/ms_wx", "plugin.meishi.io/ms_ali_push",
            "plugin.meishi.io/ms_kit", "com.baibao/ms_download", "ms_draleria", "plugin.meishi.io/ms_ali_log"
        ).forEach { assertEquals(it, "notImplemented", app.call(it, "noSuchMethod").kind) }
        // Creating view id 1 opens a channel named after the view type with "_1" appended.
        app.activity.flutterEngine.createPlatformView("com.calnovel.qr/ms_scan_view", 1, null)
        assertEquals("notImplemented", app.call("com.calnovel.qr/ms_scan_view_1", "noSuchMethod").kind)
        assertEquals("noHandler", app.call("plugin.meishi.io/none", "noSuchMethod").kind)
    }

    @Test
    fun openFromWechatAtLaunchAndWhileRunning() {
        val app = AppDriver(extMsg)
        assertEquals(mapOf("code" to 0, "platform" to "Android", "data" to "pages/book?id=7"),
            app.callsTo("on_show_msg_from_wx").single().arguments)
        assertEquals("pages/book?id=7", app.call("plugin.meishi.io/ms_wx", "get_ext_msg").value)
        // The message is handed out once: a second read gives null.
        assertNull(app.call("plugin.meishi.io/ms_wx", "get_ext_msg").value)

        app.controller.newIntent(Intent(extMsg).setData(Uri.parse("wechatextmsg://com.example.qianer_channel/?path=home")))
        assertEquals("home", app.call("plugin.meishi.io/ms_wx", "get_ext_msg").value)
        // An https VIEW intent is not forwarded, so the count stays at 2: the launch message and
        // "home".
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/?path=x")))
        assertEquals(2, app.callsTo("on_show_msg_from_wx").size)
    }
}
