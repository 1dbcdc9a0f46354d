/*
 * Tests the plugin on the "ms_draleria" channel, which fills the static media session set by
 * setMediaSession for a car's media display and forwards media-side events to Dart. Each test
 * starts the app and installs a Session. Session's overrides copy metadata, extras and session
 * events onto the shadow of the framework controller, so reads through controller see what the
 * plugin wrote. Dart's maps use keys prefixed "draleria.media.bundle.", and the tests read them
 * back from Bundles, QueueItems and session metadata.
 */
package draleria.plugin

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession.QueueItem
import android.net.Uri
import android.os.*
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat.*
import android.support.v4.media.session.*
import com.example.qianer_channel.AppDriver
import com.huawei.hicarsdk.event.EventMgr
import draleria.plugin.DraleRiaPlugin.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DraleRiaPluginTest {
    /** Hands the session's effects to its controller, as Android's media session service would (Robolectric has none). */
    class Session(context: Context) : MediaSessionCompat(context, "car") {
        /**
         * The compat controller wraps a framework MediaController, and that controller's shadow is
         * what reads through controller return.
         */
        private val fwk get() = shadowOf(controller.mediaController as MediaController)
        /**
         * The compat metadata is converted to its framework form. Null clears the metadata.
         */
        override fun setMetadata(m: MediaMetadataCompat?) = super.setMetadata(m).also { fwk.setMetadata(m?.mediaMetadata as MediaMetadata?) }
        override fun setExtras(extras: Bundle?) = super.setExtras(extras).also { fwk.setExtras(extras) }
        override fun sendSessionEvent(event: String, extras: Bundle?) =
            super.sendSessionEvent(event, extras).also { fwk.callbacks.forEach { it.onSessionEvent(event, extras) } }
    }

    private lateinit var app: AppDriver
    /**
     * This always reads the session most recently passed to setMediaSession.
     */
    private val controller get() = mediaSession.controller

    @Before
    fun start() {
        app = AppDriver()
        setMediaSession(Session(app.activity))
    }

    /** Dart's call, and the kind of reply it must get. */
    private fun send(method: String, args: Any?, reply: String = "success") = assertEquals(reply, app.call("ms_draleria", method, args).kind)

    /** A map as the codec gives it, its keys in the car's namespace. */
    private fun b(vararg p: Pair<String, Any?>) = HashMap(p.associate { k(it.first) to it.second })
    /**
     * The prefix that every car-side key carries, for example k("PAGE") =
     * "draleria.media.bundle.PAGE".
     */
    private fun k(key: String) = "draleria.media.bundle.$key"
    /**
     * The namespace of Android's standard metadata keys, for example md("TITLE") =
     * "android.media.metadata.TITLE".
     */
    private fun md(key: String) = "android.media.metadata.$key"

    /** A queue item (a tab, a result) as Dart sends it. */
    private fun item(id: Int, icon: String, iconUri: String) = b("QUEUE_ITEM_ID" to id, "QUEUE_DESCRIPTION" to b("MEDIA_ID" to "m$id",
        "MEDIA_TITLE" to "Tab $id", "MEDIA_SUB_TITLE" to "", "MEDIA_DESCRIPTION" to "", "MEDIA_ICON" to icon, "MEDIA_ICON_URI" to iconUri,
        "MEDIA_EXTRAS" to b("PATTERN_STYLE" to b("IS_MUSIC" to id, "HAS_CHILD" to 0, "GRIDLIST_STYLE" to 0, "INDEX_STYLE" to 0, "LINE_STYLE" to 0))))

    @Test
    fun platformVersion() = assertEquals("Android " + Build.VERSION.RELEASE, app.call("ms_draleria", "getPlatformVersion").value)

    @Test
    fun setMetadataFillsTheSession() {
        val keys = listOf("MEDIA_ID", "TITLE", "ALBUM", "ARTIST", "GENRE", "DISPLAY_ICON_URI", "DISPLAY_TITLE", "DISPLAY_SUBTITLE", "DISPLAY_DESCRIPTION")
        // Pairs each Dart field with a metadata key, for example "title" with "TITLE", so the
        // value "TITLE" must come back under md("TITLE").
        send("setMetadata", HashMap(listOf("id", "title", "album", "artist", "genre", "artUri", "displayTitle", "displaySubtitle", "displayDescription")
            .zip(keys).toMap() + mapOf("duration" to 1000, "playable" to true,
            "extras" to hashMapOf("l" to 5_000_000_000L, "i" to 7, "s" to "x", "b" to false, "d" to 2.5, "list" to arrayListOf(1)))))
        val m = controller.metadata
        // String and Double extras are stored as strings, so 2.5 reads back as "2.5".
        assertEquals(keys + listOf("x", "2.5"), keys.map { m.getString(md(it)) } + listOf(m.getString("s"), m.getString("d")))
        // Long, Int and Boolean extras are stored as longs: 5 000 000 000, 7 and false become
        // 5000000000, 7 and 0. playable true appears as "playable_long" = 1.
        assertEquals(listOf(1000L, 1L, 5_000_000_000L, 7L, 0L), listOf(md("DURATION"), "playable_long", "l", "i", "b").map { m.getLong(it) })
        // A list extra is left out of the metadata.
        assertFalse(m.containsKey("list"))

        // each rating type; a duration that needs a Long
        val ratings = listOf(1 to true, 2 to false, 4 to 3, 6 to 42.5, 5 to null).map { (type, value) ->
            send("setMetadata", hashMapOf("duration" to 5_000_000_000L, "rating" to hashMapOf("type" to type, "value" to value)))
            // Types 1, 2, 4, 6 and 5 give heart, thumb, 4-star (value 3), percentage (42.5) and,
            // with a null value, an unrated 5-star rating. The ratings are compared through
            // toString.
            controller.metadata.getRating(md("RATING")).toString()
        }
        // A duration beyond the Int range, sent as a Long, is kept as that Long.
        assertEquals(5_000_000_000L, controller.metadata.getLong(md("DURATION")))
        assertEquals(listOf(newHeartRating(true), newThumbRating(false), newStarRating(4, 3f), newPercentageRating(42.5f), newUnratedRating(5)).map { it.toString() }, ratings)

        setMediaSession(null) // before the car registers a session: nothing to fill
        // With no session, the call still answers "success".
        send("setMetadata", hashMapOf("title" to "t"))
    }

    @Test
    fun sendSessionEventWithAQueueResult() {
        val got = mutableListOf<Pair<String?, Bundle?>>()
        // Session.sendSessionEvent calls the framework controller's callbacks, which is how this
        // compat callback gets the event.
        controller.registerCallback(object : MediaControllerCompat.Callback() {
            override fun onSessionEvent(event: String?, extras: Bundle?) { got += event to extras }
        })
        send("sendSessionEvent", hashMapOf("action" to "queue", "extras" to b("PAGE" to 2, "QUEUE_RESULT" to arrayListOf(item(1, "", "u1"), item(2, "", "")))))
        val (event, extras) = got.single()
        // PAGE comes back as an Int under its prefixed key.
        assertEquals(listOf("queue", 2), listOf(event, extras!!.getInt(k("PAGE"))))
        assertEquals(listOf(listOf(1L, "Tab 1", Uri.parse("u1")), listOf(2L, "Tab 2", null)),
            extras.getParcelableArrayList<QueueItem>(k("QUEUE_RESULT"))!!.map { listOf(it.queueId, it.description.title, it.description.iconUri) })
    }

    @Test
    fun sendPermissionIsStoredAndSentToTheCar() {
        // EventMgr.sentEvents is static, so it is cleared to drop events left by other tests.
        EventMgr.sentEvents.clear()
        val prefs = app.activity.getSharedPreferences("permission_store", 0)
        // Status 0 stores false and status 1 stores true. A call with no arguments stores true.
        listOf(0 to false, 1 to true, null to true).forEach { (status, granted) ->
            send("sendPermission", status?.let { mapOf("status" to it) })
            // The default given to getBoolean is the opposite of the expected value, so a key that
            // was never written fails the check.
            assertEquals(granted, prefs.getBoolean("KEY_PERMISSION", !granted))
        }
        // Each call sends event 301000 to the car, with the status as errorCode, or -1 when no
        // status was given.
        assertEquals(listOf(0, 1, -1).map { 301000 to it }, EventMgr.sentEvents.map { it.first to it.second.getInt("errorCode") })
    }

    @Test
    fun setUiConfigStylesTheSession() {
        val ui = b("TABS_STYLE" to arrayListOf(item(1, "drawable/ic_placeholder", ""), item(2, "drawable%2Fic_placeholder", "")),
            "LOGO_HIGH_LIGHT_COLOR" to 0xFF3366, "ALBUM_IMAGE_STYLE" to 1, "SUB_TITLE_STYLE" to 1, "THIRD_TITLE_STYLE" to 0,
            "TITLE_LINKABLE" to 1, "PAGE_SIZE" to 20, "DETAIL_PAGE_STYLE" to "list", "DEFAULT_ICON_BITMAP" to "drawable/ic_placeholder",
            "EXTRA_PLAY_MODE" to true, "EXTRA_PLAY_RATE" to true, "PLAY_RATE_LIST" to arrayListOf("1.0", "1.5"))
        val style = b("UI_STYLE" to ui, "SUPPORT_SCROLL_PROGRESS" to true, "PLAY_MODE" to 0, "PLAY_RATE" to 1)
        send("setUiConfig", style)
        val extras = controller.extras
        // Applying the style also sets the FOR_DRALERIA flag and makes the session active.
        assertTrue(extras.getBoolean(k("FOR_DRALERIA")) && mediaSession.isActive)
        val got = extras.getBundle(k("UI_STYLE"))!!
        assertEquals(listOf(1L to 8, 2L to 8), got.getParcelableArrayList<QueueItem>(k("TABS_STYLE"))!!.map { it.queueId to it.description.iconBitmap!!.width })
        assertEquals(listOf(8, 0xFF3366, 20, listOf("1.0", "1.5")), listOf(got.getParcelable<Bitmap>(k("DEFAULT_ICON_BITMAP"))!!.width,
            got.getInt(k("LOGO_HIGH_LIGHT_COLOR")), got.getInt(k("PAGE_SIZE")), got.getStringArrayList(k("PLAY_RATE_LIST"))))

        // A style without PLAY_RATE gets "error", and the session keeps the very same extras
        // Bundle object.
        send("setUiConfig", style - k("PLAY_RATE"), "error")
        assertSame(extras, controller.extras)
    }

    @Test
    fun mediaSideEventsReachDart() {
        val seenByListener = mutableListOf<Int>()
        setConnectListener { seenByListener += app.callsTo("onDraleRiaConnect").size }
        val extras = Bundle().apply { putInt("n", 1) }
        connectListenerAndEmit()
        notifyDraleRiaDisconnect()
        emitCustomAction("like", extras)
        emitPlayFromMediaId("m1", extras)
        emitPlayFromSearch("tea", extras)
        // Runs the work posted to the main looper, which delivers the forwarded calls.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0), seenByListener)
        val map = mapOf("n" to 1)
        // The extras Bundle arrives as the map {"n": 1}. The connect and disconnect calls reach
        // Dart after the three media events, even though they were emitted first.
        assertEquals(listOf("onCustomAction" to mapOf("name" to "like", "extras" to map), "onPlayFromMediaId" to mapOf("mediaId" to "m1", "extras" to map),
            "onPlayFromSearch" to mapOf("query" to "tea", "extras" to map), "onDraleRiaConnect" to null, "onDraleRiaDisconnect" to null),
            app.dart.calls.filter { it.channel == "ms_draleria" }.map { it.method to it.arguments })
    }
}
