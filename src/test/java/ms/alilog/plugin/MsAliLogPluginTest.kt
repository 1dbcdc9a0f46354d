/*
 * Tests the log plugin on "plugin.meishi.io/ms_ali_log". A client is created under a name with
 * keys and config, then takes logs through "addLog". Each send is reported back to Dart as a
 * "logProducerCallback" call carrying its result. "resetSecurityToken" gives a client new keys,
 * and "removeClient" frees its name. Each check pairs a missing or bad argument with the error
 * code the plugin replies with.
 */
package ms.alilog.plugin

import com.aliyun.sls.android.producer.LogProducerResult
import com.example.qianer_channel.AppDriver
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MsAliLogPluginTest {
    private val ch = "plugin.meishi.io/ms_ali_log"
    private val keys = mapOf("endpoint" to "https://cn-hangzhou.log.aliyuncs.com", "project" to "qianer",
        "logstore" to "app", "accessKeyId" to "id", "accessKeySecret" to "secret", "securityToken" to "token")
    /**
     * A log item with string contents and no time.
     */
    private val item = mapOf("contents" to mapOf("ev" to "open", "id" to "3"))

    private fun AppDriver.create(name: String, config: Map<String, Any> = emptyMap(), k: Map<String, String> = keys) =
        call(ch, "createClient", mapOf("clientName" to name, "keys" to k, "config" to config))

    private fun AppDriver.add(name: String, log: Map<String, Any> = item, flush: Int = 0) =
        call(ch, "addLog", mapOf("clientName" to name, "log" to log, "flush" to flush))

    /** The sends reported to Dart, once [n] have come. */
    private fun AppDriver.sends(n: Int): List<Map<*, *>> {
        // Waits up to the default 10 s for exactly n callbacks and fails the test otherwise. The
        // earlier callbacks are returned too.
        assertTrue(idleUntil { callsTo("logProducerCallback").size == n })
        return callsTo("logProducerCallback").map { it.arguments as Map<*, *> }
    }

    @Test
    fun createClientAppliesItsConfig() {
        val app = AppDriver()
        val file = File(app.activity.filesDir, "sls/cache/log.dat")
        val config = mapOf("topic" to "shelf", "source" to "android", "tags" to mapOf("app" to "qianer", "ch" to "7"),
            "logCount" to 64, "threadCount" to 1, "persistentPath" to file.path)
        assertEquals("c", app.create("c", config).value)
        // Creating the client already creates the persistent file at the given path.
        assertTrue(file.isFile)
        // addLog replies with the client name. The item's "time" is written as "__time__" next to
        // its contents.
        assertEquals("c", app.add("c", item + ("time" to 1700000000)).value)
        // One JSON line per batch, carrying the configured topic, source and tags around the logs.
        assertEquals("""{"__topic__":"shelf","__source__":"android","__tags__":{"app":"qianer","ch":"7"},""" +
            """"__logs__":[{"__time__":1700000000,"contents":{"ev":"open","id":"3"}}]}""" + "\n", file.readText())

        // A second client under a name already in use gives -2.
        assertEquals("-2", app.create("c", config).errorCode)
        // An argument that is not a map, or a map missing clientName, keys or config, each gives
        // -1.
        listOf("c", mapOf("keys" to keys, "config" to config), mapOf("clientName" to "d", "config" to config),
            mapOf("clientName" to "d", "keys" to keys)
        ).forEach { assertEquals("-1", app.call(ch, "createClient", it).errorCode) }
        // Keys without an endpoint give -3.
        assertEquals("-3", app.create("d", k = keys - "endpoint").errorCode)
    }

    @Test
    fun addLogReportsEachSendToDart() {
        val app = AppDriver()
        app.create("c")
        assertEquals("c", app.add("c").value)
        assertEquals("c", app.add("c", mapOf("contents" to mapOf("ev" to "read", "page" to "12")), flush = 1).value)
        app.sends(2).forEach {
            // A good send reports code 0 and a null error message, with byte counts above zero.
            assertEquals(listOf("c", 0, null), listOf(it["clientName"], it["resultCode"], it["errorMessage"]))
            assertTrue(it["logBytes"] as Int > 0 && it["compressedBytes"] as Int > 0)
        }

        app.create("small", mapOf("maxBufferLimit" to 10))
        // An empty client name gives -2, and so does an empty log. A log without contents gives
        // -3.
        assertEquals("-2", app.add("").errorCode)
        assertEquals("-2", app.add("c", emptyMap()).errorCode)
        assertEquals("-3", app.add("c", mapOf("time" to 1)).errorCode)
        assertEquals("-4", app.add("none").errorCode)
        // A client with maxBufferLimit 10 rejects an item that does not fit, giving -5. An unknown
        // client name gives -4.
        assertEquals("-5", app.add("small").errorCode)
    }

    @Test
    fun resetSecurityTokenGivesTheClientNewKeys() {
        val app = AppDriver()
        app.create("c", k = keys + ("accessKeyId" to ""))
        app.add("c")
        // The empty accessKeyId makes the send fail, and the failure is reported as the ordinal of
        // LOG_PRODUCER_SEND_UNAUTHORIZED.
        assertEquals(LogProducerResult.LOG_PRODUCER_SEND_UNAUTHORIZED.ordinal, app.sends(1)[0]["resultCode"])
        // The reset applies to the existing client, so the next send, at index 1, reports 0.
        assertEquals("c", app.call(ch, "resetSecurityToken", mapOf("clientName" to "c", "keys" to keys)).value)
        app.add("c")
        assertEquals(0, app.sends(2)[1]["resultCode"])

        val noToken = mapOf("clientName" to "c", "keys" to keys - "securityToken")
        // Keys without securityToken give -2. An unknown client gives -3.
        assertEquals("-2", app.call(ch, "resetSecurityToken", noToken).errorCode)
        assertEquals("-3", app.call(ch, "resetSecurityToken", mapOf("clientName" to "d", "keys" to keys)).errorCode)
    }

    @Test
    fun removeClientFreesItsName() {
        val app = AppDriver()
        app.create("c")
        assertEquals("c", app.call(ch, "removeClient", mapOf("clientName" to "c")).value)
        // After removal, adding to the name gives -4 and removing it again gives -2, but a new
        // client may take the name.
        assertEquals("-4", app.add("c").errorCode)
        assertEquals("-2", app.call(ch, "removeClient", mapOf("clientName" to "c")).errorCode)
        assertEquals("c", app.create("c").value)
    }
}
