/*
 * Robolectric tests of the WeChat plugin channel that stand in for the WeChat app. installWechat
 * installs its package and provider, start registers app id wx1, and sent reads the extras of the
 * next activity started. Outgoing calls are checked through those extras or through the provider's
 * last query. Answers come in through fromWechat, which uses the SDK's own sender so that the
 * entry activity receives the intent the SDK builds. Each test then checks what Dart received and
 * whether the entry activity finished.
 */
package app.share

import android.app.Activity
import android.content.*
import android.content.pm.*
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import com.example.ms_androidwx.wxapi.*
import com.example.qianer_channel.*
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI.Token
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.*
import com.tencent.mm.opensdk.modelpay.PayResp
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

private const val WX = "com.tencent.mm"

@RunWith(RobolectricTestRunner::class)
class WechatPluginTest {
    private val ch = "plugin.meishi.io/ms_wx"
    private val app = RuntimeEnvironment.getApplication()
    private val bigImage get() = File(app.getExternalFilesDir(null), "shareData/apk-wx-share-big-image-f3ba57d1427192f2.jpeg")

    /** Stands in for the WeChat app: its package, signed as the SDK expects, and its provider. */
    private fun installWechat(sdk: Int) {
        // The signature string is read by reflection from the SDK's private WX_APP_SIGNATURE
        // field, so the installed package carries the same value the SDK holds.
        val sig = Class.forName("$WX.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = WX
            signatures = arrayOf(Signature(sig))
            // The metadata carries the SDK version passed in, which lets a test change it, and the
            // pay entry class name.
            applicationInfo = ApplicationInfo().apply { packageName = WX; metaData = bundleOf("$WX.BuildInfo.OPEN_SDK_VERSION" to sdk,
                "$WX.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME" to "$WX.plugin.base.stub.WXPayEntryActivity") }
        })
        // Registering the provider under this authority is what lets WechatProvider.query record
        // the mini program and subscribe requests.
        Robolectric.setupContentProvider(WechatProvider::class.java, "$WX.sdk.comm.provider")
    }

    /**
     * Every test but one image-path check uses this default version; any register reply other than
     * true fails the test at once.
     */
    private fun start(sdk: Int = 654314752): AppDriver {
        installWechat(sdk)
        return AppDriver().also { assertEquals(true, it.call(ch, "register", mapOf("app_id" to "wx1")).value) }
    }

    /**
     * The SDK's requests leave the app as started activities; this fails the test when nothing was
     * started.
     */
    private fun sent() = shadowOf(app).nextStartedActivity.extras!!

    /** WeChat calls back: the SDK's own sender, run as WeChat. */
    private fun fromWechat(entry: Class<out Activity> = WXEntryActivity::class.java, toBundle: (Bundle) -> Unit): Activity {
        // Overriding getPackageName makes the sender appear as the WeChat package. The token key
        // and value are added after the caller's fields.
        MMessageActV2.send(object : ContextWrapper(app) { override fun getPackageName() = WX }, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            bundle = Bundle().also { toBundle(it); it.putString(Token.WX_TOKEN_KEY, Token.WX_TOKEN_VALUE_MSG) }
        })
        return Robolectric.buildActivity(entry, shadowOf(app).nextStartedActivity).setup().get()
    }

    /**
     * Wraps the text as the messageExt of a ShowMessageFromWX request sent to WXEntryActivity.
     */
    private fun showMessage(ext: String) = fromWechat { ShowMessageFromWX.Req().apply { message = WXMediaMessage().apply { messageExt = ext } }.toBundle(it) }

    /**
     * A 300x300 PNG of opaque random pixels with a fixed seed, so every run writes the same image,
     * and the noise keeps it from compressing much.
     */
    private fun noisePng() = File(app.cacheDir, "thumb.png").apply {
        val r = java.util.Random(1)
        val bm = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        bm.setPixels(IntArray(90000) { r.nextInt() or -0x1000000 }, 0, 300, 0, 0, 300, 300)
        outputStream().use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.path

    @Test
    fun registerInstalledAndVersion() {
        val d = AppDriver()
        // Before WeChat is installed, register fails with 10001 and installed replies false.
        assertEquals("10001", d.call(ch, "register", mapOf("app_id" to "wx1")).errorCode)
        assertEquals(false, d.call(ch, "installed").value)
        installWechat(654314752)
        assertEquals(true, d.call(ch, "register", mapOf("app_id" to "wx1")).value)
        assertEquals(true, d.call(ch, "installed").value)
        // Null args, args without app_id and an empty app_id each give 10001 again.
        listOf(null, mapOf("id" to 1), mapOf("app_id" to "")).forEach { assertEquals("10001", d.call(ch, "register", it).errorCode) }
        assertEquals("6.7.0", d.call(ch, "version").value)
    }

    @Test
    fun shareEachModeSendsItsMediaObject() {
        val d = start()
        val args = mapOf("title" to "T", "desc" to "D", "image_url" to "file://" + noisePng(), "webpage_url" to "https://w",
            "music_url" to "m", "music_data_url" to "md", "video_url" to "v", "user_name" to "gh", "duration" to 3, "singer_name" to "s", "issue_date" to 1700000000)
        """text Text _wxtextobject_text D
            img Image _wximageobject_imagePath content://${app.packageName}.wechatShare/shareData/${bigImage.name}
            webpage Webpage _wxwebpageobject_webpageUrl https://w
            music Music _wxmusicobject_musicDataUrl md
            video Video _wxvideoobject_videoUrl v
            miniProgram MiniProgram _wxminiprogram_username gh@app
            musicVideo MusicVideo _wxmusicvideoobject_issueDate 1700000000""".lines().forEachIndexed { mode, line ->
            val (type, obj, key, value) = line.trim().split(" ")
            // Each line holds the transaction prefix, the media class suffix, an extras key and
            // its expected value. The line index is the share_mode, and the scene cycles through
            // 1, 2 and 0.
            assertEquals(true, d.call(ch, "share", args + mapOf("share_mode" to mode, "scene" to (mode + 1) % 3)).value)
            val x = sent()
            assertEquals("$WX.sdk.openapi.WX${obj}Object", x.getString("_wxobject_identifier_"))
            assertEquals(value, x.get(key).toString())
            // Text and image shares carry no title, image shares carry no description, and every
            // other mode carries both.
            assertEquals(listOf(if (mode < 2) null else "T", if (mode == 1) null else "D", (mode + 1) % 3),
                listOf(x.getString("_wxobject_title"), x.getString("_wxobject_description"), x.getInt("_wxapi_sendmessagetowx_req_scene")))
            assertTrue(x.getString("_wxapi_basereq_transaction")!!.matches(Regex("$type-\\d+")))
            val thumb = x.getByteArray("_wxobject_thumbdata")?.size ?: 0
            // Text sends no thumbnail. Mode 5, the mini program, sends one of 32769 to 131072
            // bytes. Every other mode sends one of 1 to 32768 bytes, all made from the same noise
            // image.
            assertTrue(thumb in if (mode == 0) 0..0 else if (mode == 5) 32769..131072 else 1..32768)
        }
    }

    @Test
    fun shareImagePathMissingThumbnailAndErrors() {
        val d = start(654314751)
        assertEquals(true, d.call(ch, "share", mapOf("share_mode" to 1, "scene" to 0, "image_url" to "file://" + noisePng())).value)
        // At this lower version the image object carries the copied file's own path, where the
        // default version in the share test gets a content URI under the app's wechatShare
        // authority.
        assertEquals(bigImage.path, sent().getString("_wximageobject_imagePath"))
        val page = mapOf("share_mode" to 2, "scene" to 0, "webpage_url" to "https://w", "image_url" to "file:///no/such.png")
        assertEquals(true, d.call(ch, "share", page).value)
        // A missing image file still shares, just without thumbnail data.
        assertNull(sent().getByteArray("_wxobject_thumbdata"))
        // An unknown share_mode gives 10002, and so does any share after WeChat is removed.
        assertEquals("10002", d.call(ch, "share", page + mapOf("share_mode" to 9)).errorCode)
        shadowOf(app.packageManager).deletePackage(WX)
        assertEquals("10002", d.call(ch, "share", page).errorCode)
    }

    @Test
    fun authMiniProgramSubscribeAndPayAreSent() {
        val d = start()
        val reqs = listOf("auth" to mapOf("scope" to "snsapi_userinfo", "state" to "st"),
            "launch_micro_program" to mapOf("user_name" to "gh_1", "path" to "p", "program_type" to 1),
            "subscribe" to mapOf("scene" to 3, "template_id" to "t", "reserved" to "r"),
            "pay" to mapOf("app_id" to "wx1", "partner_id" to "pa", "prepay_id" to "pp", "package_value" to "Sign=WXPay",
                "nonce_str" to "n", "time_stamp" to "17", "sign" to "sg", "sign_type" to "MD5", "ext_data" to "e"))
        val seen = reqs.map { (m, a) ->
            assertEquals(true, d.call(ch, m, a).value)
            // Auth and pay are read back as their request extras with the matching key prefix,
            // sorted by key. The mini program and subscribe calls are read back as the provider's
            // last query, path segment first.
            if (m == "auth" || m == "pay") sent().run { keySet().filter { it.startsWith(if (m == "pay") "_wxapi_payreq_" else "_wxapi_sendauth_req_") }.sorted().map { get(it) } } else WechatProvider.query
        }
        assertEquals(listOf(
            listOf(null, false, false, "snsapi_userinfo", "st"),
            listOf("launchWXMiniprogram", "wx1", "gh_1", "p", "1", ""),
            listOf("openTypeWebview", "wx1", "1", "3", "t", "r"),
            listOf("wx1", "e", "n", "Sign=WXPay", "pa", "pp", "sg", "MD5", "17")), seen)
        shadowOf(app.packageManager).deletePackage(WX)
        // With WeChat removed, each of the four methods fails with its own code, 10003 to 10006 in
        // the order listed.
        assertEquals(listOf("10003", "10004", "10005", "10006"), reqs.map { (m, a) -> d.call(ch, m, a).errorCode })
    }

    @Test
    fun responsesReachDartAndTheEntryActivityFinishes() {
        val d = start()
        // Every answer must reach Dart as the last call and leave the entry activity finishing.
        fun event(entry: Activity) = d.dart.calls.last().run { assertTrue(entry.isFinishing); method to arguments }
        fun answer(resp: BaseResp, entry: Class<out Activity> = WXEntryActivity::class.java) = event(fromWechat(entry) { resp.toBundle(it) })
        // Fields every answer carries. msg and code follow the response's errStr and errCode, as
        // the failed auth below shows.
        val base = mapOf("msg" to null, "code" to 0, "platform" to "Android")
        assertEquals("share_done" to base, answer(SendMessageToWX.Resp()))
        assertEquals("auth_done" to base + mapOf("access_token" to "C"), answer(SendAuth.Resp().apply { code = "C" }))
        // A failed auth with errCode -4 leaves out access_token even though a code is set.
        assertEquals("auth_done" to base + mapOf("msg" to "no", "code" to -4), answer(SendAuth.Resp().apply { code = "C"; errCode = -4; errStr = "no" }))
        assertEquals("pay_done" to base + mapOf("openId" to null, "type" to 5, "transaction" to "t", "prepayId" to "pp", "returnKey" to "k", "extData" to "e"),
            answer(PayResp().apply { transaction = "t"; prepayId = "pp"; returnKey = "k"; extData = "e" }, WXPayEntryActivity::class.java))
        val launched = "launch_wx_micro_program_callback"
        assertEquals(launched to base + mapOf("responseData" to "x"), answer(WXLaunchMiniProgram.Resp().apply { extMsg = "x" }))
        // A failed launch with errCode -2 leaves out responseData even though extMsg is set.
        assertEquals(launched to base + mapOf("code" to -2), answer(WXLaunchMiniProgram.Resp().apply { extMsg = "x"; errCode = -2 }))
        // WeChat answers a subscription with a show-message request.
        assertEquals("wx_subscribe_response" to base + mapOf("openid" to "o", "template_id" to "t", "scene" to 3, "reserved" to "r", "action" to "ok"),
            event(showMessage("wx://r?wx_internal_resptype=subscribemessage&ret=0&openid=o&template_id=t&scene=3&action=ok&reserved=r")))
        // Not registered yet: the activity registers with the manifest's app id.
        listOf("api" to null, "registered" to false).forEach { (f, v) -> WxSdk::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, v) }
        assertEquals("share_done" to base, answer(SendMessageToWX.Resp()))
    }

    @Test
    fun showMessageFromWechatOpensTheApp() {
        start()
        val ext = "pages/book?id=7&from=wx#top"
        assertTrue(showMessage(ext).isFinishing)
        val open = shadowOf(app).nextStartedActivity
        // The message text, its own query and fragment included, comes back whole as the path
        // parameter of a wechatextmsg URI whose host is the package name.
        assertEquals(listOf("wechatextmsg", app.packageName, ext), open.data!!.run { listOf(scheme, host, getQueryParameter("path")) })
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(open, 0)!!.activityInfo.name)
    }
}

/** WeChat's provider: keeps the last query the SDK made. */
class WechatProvider : ContentProvider() {
    /**
     * Static, so the test reads it without a provider instance; each query replaces it.
     */
    companion object { var query = listOf<String?>() }
    override fun onCreate() = true
    /**
     * Records the last path segment followed by the selection args, and returns null so the SDK
     * gets no cursor.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?) = null.also { query = listOf(uri.lastPathSegment) + args.orEmpty() }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, v: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
