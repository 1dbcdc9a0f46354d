/*
 * Tests the plugin on the "plugin.meishi.io/ms_kit" channel through AppDriver, which starts
 * MainActivity under Robolectric and makes calls as Dart would. Each test starts its own app. The
 * tests cover platform facts, a device id kept in the "settings" preferences, the default locale
 * sent as JSON text, free memory read from ActivityManager, and screen broadcasts forwarded to
 * Dart as "onReceive" calls until the activity is destroyed.
 */
package com.example.ms_kit

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Looper
import com.example.qianer_channel.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MsKitPluginTest {
    private val kit = "plugin.meishi.io/ms_kit"

    @Test
    fun platformInfo() {
        val app = AppDriver()
        assertEquals(35, app.call(kit, "sdkInt").value)
        assertEquals("Android ${Build.VERSION.RELEASE}", app.call(kit, "osVersion").value)
        assertEquals(false, app.call(kit, "isHarmonyOs").value)
    }

    @Test
    fun deviceIdIsKeptAndAnEmptyOneRenewed() {
        val app = AppDriver()
        val prefs = app.activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val id = app.call(kit, "deviceId").value as String
        // UUID.fromString throws on text that is not in UUID form, so this line checks the id's
        // format.
        UUID.fromString(id)
        assertEquals(id, app.call(kit, "deviceId").value)
        assertEquals(id, prefs.getString("device_id", null))
        // An empty stored id counts as no id: the next call makes a new UUID rather than returning
        // "".
        prefs.edit().putString("device_id", "").commit()
        val fresh = app.call(kit, "deviceId").value as String
        assertNotEquals(id, fresh)
        UUID.fromString(fresh)
    }

    @Test
    fun currentLocaleWithAndWithoutRegion() {
        // The default locale is shared by the whole JVM, so it is restored in finally for the
        // tests that run after this one.
        val saved = Locale.getDefault()
        try {
            val app = AppDriver()
            Locale.setDefault(Locale("zh", "CN"))
            assertEquals("""{"languageCode":"zh","regionCode":"CN"}""", app.call(kit, "currentLocale").value)
            Locale.setDefault(Locale("fr"))
            // A locale with no region still sends the regionCode key, with an empty string as its
            // value.
            assertEquals("""{"languageCode":"fr","regionCode":""}""", app.call(kit, "currentLocale").value)
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun availableMemoryFromActivityManager() {
        val app = AppDriver()
        val am = app.activity.getSystemService(ActivityManager::class.java)
        // The plugin reads availMem from the MemoryInfo that the shadow hands out. The reply is a
        // Long even though 1 234 567 890 fits in 32 bits.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 1_234_567_890L })
        assertEquals(1_234_567_890L, app.call(kit, "getAvailMemoSize").value)
    }

    @Test
    fun screenBroadcastsReachDartUntilDetached() {
        val app = AppDriver()
        val actions = listOf(Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT)
        // Robolectric queues the broadcasts on the main looper, and idle() runs the registered
        // receivers.
        val send = { actions.forEach { app.activity.applicationContext.sendBroadcast(Intent(it)) }
            shadowOf(Looper.getMainLooper()).idle() }
        send()
        // Each action arrives, in the order sent, as the argument of one onReceive call.
        assertEquals(actions, app.callsTo("onReceive").map { it.arguments })
        app.controller.destroy()
        send()
        // The count stays at 3 after destroy(), which shows the receiver stops forwarding once the
        // activity is gone.
        assertEquals(3, app.callsTo("onReceive").size)
    }
}
