/*
 * Answers Flutter calls on the plugin.meishi.io/ms_kit channel with device facts: SDK level, a
 * persisted device id, OS version, locale JSON, a Harmony OS check and available memory. Attaching
 * also registers a receiver for screen on, screen off and user-present broadcasts, which sends
 * each action back over the same channel. Detaching clears the handler and unregisters that
 * receiver.
 */
package com.example.ms_kit

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

class MsKitPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private val settingsName = "settings";
    private val deviceIdKey = "device_id"
    private val harmonyBrand = "harmony"
    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "plugin.meishi.io/ms_kit")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        // register event listeners
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_SCREEN_ON)
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        intentFilter.addAction(Intent.ACTION_USER_PRESENT)
        // screenReceiver is built during construction, so it exists here; its callback reads
        // channel, which is assigned above.
        context.registerReceiver(screenReceiver, intentFilter)
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        context.unregisterReceiver(screenReceiver)
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        // Unknown method names answer notImplemented, which the Dart side sees as a
        // MissingPluginException.
        when (call.method) {
            "sdkInt" -> result.success(Build.VERSION.SDK_INT)
            "deviceId" -> result.success(getDeviceId())
            "osVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "currentLocale" -> result.success(getCurrentLocaleJson())
            "isHarmonyOs" -> result.success(isHarmonyOs())
            "getAvailMemoSize" -> result.success(getAvailMemory())
            else -> result.notImplemented()
        }
    }

    /**
     * Returns the id stored in the private settings preferences. On first use, or when the stored
     * value is missing or empty, it creates a random UUID, saves it with apply and returns it.
     */
    private fun getDeviceId(): String{
        val sharedPreferences = context.getSharedPreferences(settingsName, Context.MODE_PRIVATE)
        val existingDeviceId = sharedPreferences.getString(deviceIdKey, "")
        if (existingDeviceId.isNullOrEmpty()) {
            val newDeviceId = UUID.randomUUID().toString()
            sharedPreferences.edit().putString(deviceIdKey, newDeviceId).apply()
            return newDeviceId
        } else {
            return existingDeviceId
        }
    }

    private fun getCurrentLocaleJson(): String {
        val locale = Locale.getDefault()
        val map = mapOf(
            "languageCode" to locale.language,
            "regionCode" to locale.country
        )
        // For en_US this gives {"languageCode":"en","regionCode":"US"}; regionCode is empty when
        // the locale has no country.
        return JSONObject(map).toString()
    }

    private fun isHarmonyOs(): Boolean {
        try {
            val buildExClass = Class.forName("com.huawei.system.BuildEx")
            // If the class or method is absent or the call fails, the exception is caught and the
            // result is false; the brand must equal harmony exactly.
            val osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass)
            return harmonyBrand == osBrand
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    // 获取可用内存
    private fun getAvailMemory(): Long {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // Free memory in bytes, as reported by ActivityManager.
        return memoryInfo.availMem
    }

    private val screenReceiver = object : BroadcastReceiver() {
        // Sends the action string, or null when the intent is null, to Dart as onReceive.
        override fun onReceive(context: Context, intent: Intent?) {
            // 处理接收到的广播消息
            channel.invokeMethod("onReceive", intent?.action)
        }
    }
}
