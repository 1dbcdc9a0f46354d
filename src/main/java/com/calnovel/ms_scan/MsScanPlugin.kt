/*
 * Registers a factory so that each Dart request for the scan view type builds a QRView from the
 * engine's messenger, the view id and the creation args. The activity binding is put into the
 * Shared singleton on attach or reattach and cleared to null on either detach, so views created
 * later read the current activity from there.
 */
package com.calnovel.ms_scan

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import shared.Shared

/**
 * Registers the QR scan view "com.calnovel.qr/ms_scan_view" and keeps the activity binding in
 * Shared for the views it creates.
 */
class MsScanPlugin : FlutterPlugin, ActivityAware {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val messenger = binding.binaryMessenger
        binding.platformViewRegistry.registerViewFactory("com.calnovel.qr/ms_scan_view", object : PlatformViewFactory() {
            override fun create(context: Context?, viewId: Int, args: Any?): PlatformView = QRView(messenger, viewId, args)
        })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Shared.instance.setBinding(binding)
    }

    /**
     * A configuration change drops the binding just as a full detach does, until the reattach sets
     * it again.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        Shared.instance.setBinding(null)
    }
}
