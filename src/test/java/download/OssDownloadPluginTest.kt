/*
 * Tests the download plugin on "com.baibao/ms_download" against a LocalObjectStorageServer that
 * serves the files under a temporary folder, bucket by folder. start writes a seeded random
 * object, starts the server and the app, sets Dart's reply to the plugin's "getToken" call, and
 * calls "initOss". Each download reports "onProgressChanged" events tagged with its id. Status 2
 * marks progress, and the first other status is the outcome: 4 after success, 3 after a pause, 5
 * after a failure.
 */
package download

import com.example.qianer_channel.AppDriver
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import oss.LocalObjectStorageServer
import java.io.File
import kotlin.random.Random

/** Ids and object names differ between tests: the plugin keeps its downloads in static maps. */
@RunWith(RobolectricTestRunner::class)
class OssDownloadPluginTest {
    /**
     * Holds both the served objects (books/...) and the downloaded files (out/...). JUnit deletes
     * it after each test.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val ch = "com.baibao/ms_download"
    /**
     * Dart's reply whenever the plugin asks for credentials through "getToken".
     */
    private val token = mapOf("access_key_id" to "ak", "access_key_secret" to "sk", "security_token" to "st", "expiration" to "2099-01-01T00:00:00Z")
    private val conf = mapOf("connectionTimeout" to 5000, "socketTimeout" to 5000, "maxConcurrentRequest" to 5, "maxErrorRetry" to 0)
    private lateinit var app: AppDriver
    private lateinit var server: LocalObjectStorageServer

    /** The app started, a server holding object [key] of [size] bytes in bucket "books", the client made. */
    private fun start(key: String, size: Int): ByteArray {
        // The generator is seeded with the size, so equal sizes give equal bytes.
        val bytes = Random(size).nextBytes(size)
        File(tmp.root, "books/$key").apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        // Port 0 is passed here, and the address actually used is read back through endpoint().
        server = LocalObjectStorageServer(tmp.root, 0)
        app = AppDriver()
        app.dart.setAnswer(ch, "getToken", token)
        initOss()
        return bytes
    }

    @After
    fun stopServer() = server.close()

    /**
     * The default arguments read server, so this must run after start has assigned it.
     */
    private fun initOss(args: Map<String, Any?> = mapOf("endpoint" to server.endpoint(), "conf" to conf)) = app.call(ch, "initOss", args)

    /**
     * saveDirectory carries the full target file path, out/<key>, which is the file the tests read
     * back.
     */
    private fun download(id: Int, key: String, save: String = File(tmp.root, "out/$key").path) = app.call(ch, "startOssDownload",
        mapOf("id" to id, "albumId" to 9, "bucketName" to "books", "objectName" to key, "saveDirectory" to save))

    /**
     * Events keep the order in which Dart received them, limited to one download id.
     */
    private fun events(id: Int) = app.callsTo("onProgressChanged").map { it.arguments as Map<*, *> }.filter { it["id"] == id }

    /** The final status: the first event that is no progress (a part still in flight may report after a cancel). */
    private fun awaitStatus(id: Int) = app.idleUntil { events(id).any { it["status"] != 2 } }.let { events(id).first { it["status"] != 2 }["status"] }

    @Test
    fun downloadsAnObjectInRanges() {
        val bytes = start("book/1.mp3", 700_000)
        assertEquals("success", download(1, "book/1.mp3").kind)
        // A 700 000-byte object is fetched in ranges, which shows up as three progress events
        // before the final 4.
        assertEquals(4, awaitStatus(1))
        assertArrayEquals(bytes, File(tmp.root, "out/book/1.mp3").readBytes())
        assertEquals(listOf(2, 2, 2, 4), events(1).map { it["status"] })
        val progress = events(1).dropLast(1)
        // The largest count equals the total, both as Long 700 000, and the albumId 9 passed to
        // download() is echoed in each event.
        assertEquals(listOf<Any>(9, 700_000L, 700_000L), progress.maxBy { it["count"] as Long }.let { listOf(it["albumId"], it["count"], it["total"]) })
    }

    @Test
    fun pauseCancelsTheRunningDownload() {
        start("book/2.mp3", 3_000_000)
        // Each response waits 500 ms, so the 3 MB download is still running when the pause
        // arrives.
        server.responseDelayMillis = 500
        assertEquals("success", download(2, "book/2.mp3").kind)
        // Waits for the first event so that the pause hits a download that has started.
        assertTrue(app.idleUntil { events(2).isNotEmpty() })
        assertEquals("success", app.call(ch, "pauseOssDownload", 2).kind)
        assertEquals(3, awaitStatus(2))
        // A paused download leaves no file behind.
        assertFalse(File(tmp.root, "out/book/2.mp3").exists())
    }

    @Test
    fun badArgumentsAndFailures() {
        start("book/3.mp3", 1000)
        assertEquals("-1", initOss(mapOf("conf" to conf)).errorCode)
        assertEquals("-2", initOss(mapOf("endpoint" to server.endpoint(), "conf" to conf - "maxErrorRetry")).errorCode)
        // albumId is absent and the call still passes the checks. Removing id, bucketName,
        // objectName or saveDirectory gives -1, -2, -3 or -4 in turn.
        val good = mapOf("id" to 3, "bucketName" to "books", "objectName" to "book/3.mp3", "saveDirectory" to tmp.root.path + "/x")
        listOf("id" to "-1", "bucketName" to "-2", "objectName" to "-3", "saveDirectory" to "-4").forEach { (key, code) ->
            assertEquals(code, app.call(ch, "startOssDownload", good - key).errorCode)
        }
        // A relative save path such as "a.mp3" is rejected as a bad saveDirectory.
        assertEquals("-4", download(3, "book/3.mp3", "a.mp3").errorCode)
        assertEquals("-1", app.call(ch, "pauseOssDownload").errorCode)
        // Pausing an id that has no download still answers "success". Only a missing argument
        // gives -1.
        assertEquals("success", app.call(ch, "pauseOssDownload", 99).kind)

        download(4, "book/none.mp3")
        // A key the server does not hold ends the download with status 5.
        assertEquals(5, awaitStatus(4))
        // A token without security_token, applied by initialising again, makes the next download
        // fail with 5 and write no file.
        app.dart.setAnswer(ch, "getToken", token - "security_token")
        initOss()
        download(5, "book/3.mp3")
        assertEquals(5, awaitStatus(5))
        assertFalse(File(tmp.root, "out/book/3.mp3").exists())
    }
}
