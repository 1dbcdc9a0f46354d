/*
 * Robolectric tests that drive the pay plugin's channel through AppDriver. isInstalled follows
 * whether the checked package is installed. pay and auth each reply with a three-key result map.
 * Both reply success with null when isShowLoading is missing or no activity is attached.
 */
package alipay

import android.content.pm.PackageInfo
import android.os.Looper
import com.example.qianer_channel.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MsAlipayPluginTest {
    private val ali = "com.calnovel/ms_alipay_dart"

    @Test
    fun isInstalledOnceAlipayIs() {
        val app = AppDriver()
        assertEquals(false, app.call(ali, "isInstalled").value)
        // Installing a package with this name in the shadow package manager is what turns the
        // reply to true.
        shadowOf(app.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        assertEquals(true, app.call(ali, "isInstalled").value)
    }

    @Test
    fun payAndAuthGiveTheSdkResult() {
        val app = AppDriver()
        listOf("pay" to "orderInfo", "auth" to "authInfo").forEach { (method, info) ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            val reply = app.call(ali, method, mapOf(info to "app_id=2021000000000000&biz_content=%7B%7D", "isShowLoading" to true), 30_000)
            val result = reply.value as Map<*, *>
            assertEquals(setOf("resultStatus", "result", "memo"), result.keys)
            assertEquals("4000", result["resultStatus"])
        }
    }

    @Test
    fun nullWithoutIsShowLoadingOrActivity() {
        val app = AppDriver()
        val nulls = { args: Map<String, Any> ->
            listOf("pay" to "orderInfo", "auth" to "authInfo").forEach { (method, info) ->
                val reply = app.call(ali, method, args + (info to "x"))
                assertEquals("success", reply.kind)
                assertNull(reply.value)
            }
        }
        // Without isShowLoading, the reply is null even while the activity is attached.
        nulls(emptyMap())
        // Detaching the engine leaves no activity, so the reply is null even with isShowLoading
        // set.
        app.activity.flutterEngine.detachFromActivity()
        nulls(mapOf("isShowLoading" to true))
    }
}
