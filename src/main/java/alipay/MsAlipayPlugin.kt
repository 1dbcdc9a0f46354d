/*
 * Bridges a Flutter method channel to the Alipay SDK on Android: it answers whether the Alipay app
 * package is installed, or runs an auth or pay request and replies with the SDK's result map. The
 * engine callbacks register the channel handler and keep the application context. The activity
 * callbacks keep the current Activity, which auth and pay need. SDK calls run on the IO dispatcher
 * and each reply is sent on the main thread.
 */
package alipay

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.NonNull
import com.alipay.sdk.app.AuthTask
import com.alipay.sdk.app.PayTask
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** MsAlipayPlugin */
class MsAlipayPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
    // The MethodChannel that will the communication between Flutter and native Android
    //
    // This local reference serves to register the plugin with the Flutter Engine and unregister it
    // when the Flutter Engine is detached from the Activity
    private lateinit var channel : MethodChannel
    /**
     * Only the isInstalled branch reads this; it is set only between engine attach and detach.
     */
    private var appContext: Context? = null
    /**
     * This is null while no Activity is attached, and auth or pay requests made then reply with
     * null.
     */
    private var activity: Activity? = null

    private val pluginName = "MsAlipay"
    /**
     * These method names and argument keys must match the strings the Dart side sends, or calls
     * fall through to notImplemented.
     */
    private val methodIsInstalled = "isInstalled"
    private val methodPay = "pay"
    private val methodAuth = "auth"
    private val argOrderInfo = "orderInfo"
    private val argAuthInfo = "authInfo"
    private val argIsShowLoading = "isShowLoading"

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.calnovel/ms_alipay_dart")
        channel.setMethodCallHandler(this)
        appContext = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        appContext = null;
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        // The Activity is captured once per call, so the background block holds no strong
        // reference; get() returns null if it has been collected.
        val currentActivity = WeakReference<Activity>(this.activity)

        when (call.method) {
            methodIsInstalled -> {
                var installed = false;
                try {
                    // getPackageInfo throws NameNotFoundException when the package is absent, and
                    // that case becomes false.
                    appContext!!.packageManager.getPackageInfo(
                        "com.eg.android.AlipayGphone",
                        PackageManager.GET_SIGNING_CERTIFICATES
                    )
                    installed = true
                } catch (ex: PackageManager.NameNotFoundException) {
                    installed = false
                }
                result.success(installed)
            }
            methodAuth -> {
                val authInfo = call.argument<String>(argAuthInfo)
                val isShowLoading = call.argument<Boolean>(argIsShowLoading)
                // The coroutine starts on Main so that result.success runs on the main thread
                // after the IO block returns.
                GlobalScope.launch(Dispatchers.Main) {
                    var resultMap: Map<String, String>? = null
                    // The Alipay SDK call blocks, so it runs off the main thread
                    withContext(Dispatchers.IO) {
                        val activity = currentActivity.get()
                        // A missing or finishing Activity cannot host the SDK task, so the reply
                        // is null.
                        if (activity == null || activity.isFinishing) {
                            resultMap = null
                        } else {
                            val authTask = AuthTask(activity)
                            // If isShowLoading was not passed, authV2 is never called and Flutter
                            // receives null.
                            isShowLoading?.let {
                                resultMap = authTask.authV2(authInfo, it)
                            }
                        }
                    }
                    // The reply is the SDK's string map, or null for any of the skipped cases
                    // above.
                    result.success(resultMap);
                }
            }
            methodPay -> {
                val orderInfo = call.argument<String>(argOrderInfo);
                val isShowLoading = call.argument<Boolean>(argIsShowLoading)
                GlobalScope.launch(Dispatchers.Main) {
                    var resultMap: Map<String, String>? = null
                    // The Alipay SDK call blocks, so it runs off the main thread
                    withContext(Dispatchers.IO) {
                        val activity = currentActivity.get()
                        if (activity == null || activity.isFinishing) {
                            resultMap = null
                        } else {
                            val payTask = PayTask(activity)
                            // As with auth, a missing isShowLoading argument skips payV2 and
                            // yields a null reply.
                            isShowLoading?.let {
                                resultMap = payTask.payV2(orderInfo, it)
                            }
                        }
                    }
                    result.success(resultMap)
                }
            }
            else -> {
                // Any method name other than the three handled ones is reported as not
                // implemented.
                result.notImplemented()
            }
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity;
    }

    override fun onDetachedFromActivity() {
        activity = null;
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // During a configuration change the Activity is cleared and then replaced on reattach, so
        // auth or pay calls made in between reply with null.
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding);
    }
}
