/*
 * Embeds a barcode scanner view in a Flutter screen and controls it over a method channel of its
 * own. Construction registers permission and activity lifecycle listeners, locks the activity to
 * portrait and asks for camera permission if it is missing. getView builds the MsBarcodeView on
 * first use and starts continuous decoding once permission is there. Flutter's "pause", "resume"
 * and "toggleFlash" calls arrive through onMethodCall, and each change to the active and torch
 * state is pushed back as "onStateChanged". A decoded barcode pauses scanning, is sent as
 * "onRecognizeQR" and triggers a 50 ms vibration.
 */
package com.calnovel.ms_scan

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View

import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.platform.PlatformView

import shared.Shared

class QRView(
    messenger: BinaryMessenger, viewId: Int, creationParams: Any?
) : PlatformView,
    MethodChannel.MethodCallHandler, PluginRegistry.RequestPermissionsResultListener {
    private var barcodeView: MsBarcodeView? = null;
    private val creationParams: Any?;
    private val channel: MethodChannel;
    /**
     * Starts inactive with the torch off and is only ever replaced through updateState, never
     * changed in place.
     */
    private var state = ViewState(false, false)
    /**
     * Kept so that dispose can unregister the very object registered in init.
     */
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    init {
        this.creationParams = creationParams
        var shared = Shared.instance;
        // Listens on both the binding and the registrar when they exist, so the camera permission
        // result reaches onRequestPermissionsResult either way.
        if (shared.getBinding() != null) {
            shared.getBinding()?.addRequestPermissionsResultListener(this);
        }

        if (shared.getRegistrar() != null) {
            shared.getRegistrar()?.addRequestPermissionsResultListener(this);
        }
        if (shared.getActivity() != null) {
            shared.getActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        // The view id keeps channels of several scanners apart, e.g. viewId 3 gives
        // "com.calnovel.qr/ms_scan_view_3".
        this.channel = MethodChannel(messenger, "com.calnovel.qr/ms_scan_view_${viewId}");
        channel.setMethodCallHandler(this)

        // When permission is missing here, scanning starts later, either in getView if permission
        // has been granted by then or in onRequestPermissionsResult.
        if (!this.hasCameraPermission()) {
            this.requestCameraPermission();
        }

        Shared.instance.getActivity()?.application?.registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {

                // The callbacks are application-wide, so events from any other activity are
                // ignored.
                if (activity == Shared.instance.getActivity()) {
                    // Checks the state so that a scanner paused by Flutter or by a decoded result
                    // stays paused when the activity comes back to the foreground.
                    if (!isPaused() && hasCameraPermission()) {
                        getBarcodeView()?.pause()
                    }
                }
            }

            override fun onActivityResumed(activity: Activity) {
                if (activity == Shared.instance.getActivity()) {
                    if (!isPaused() && hasCameraPermission()) {
                        getBarcodeView()?.resume()

                    }
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

            }

            override fun onActivityStarted(activity: Activity) {

            }

            override fun onActivityStopped(activity: Activity) {

            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

            }

            override fun onActivityDestroyed(activity: Activity) {

            }
        }.also { lifecycleCallbacks = it }
        )
    }

    private fun getBarcodeView() = barcodeView


    private fun replyNoBarcodeView(result: MethodChannel.Result) {
        result.error("404", "No barcode view found", null)
    }

    /**
     * Needs an activity; with none, the !! throws a NullPointerException.
     */
    private fun hasFeature(feature: String): Boolean {
        return Shared.instance.getActivity()!!.packageManager.hasSystemFeature(feature)
    }


    private companion object {
        /**
         * Identifies this view's request in onRequestPermissionsResult.
         */
        const val REQUEST_CAMERA_PERMISSION = 16202922

    }

    /**
     * Below Android 6 (M) permissions are granted at install, so this counts as granted there;
     * with no activity the comparison is false.
     */
    private fun hasCameraPermission() = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            Shared.instance.getActivity()?.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * Yields true or throws MsScanException with code "-1", so callers use the throw and never see
     * false.
     */
    private fun checkCameraPermission() =
        if (hasCameraPermission()) {
            true
        } else {
            throw MsScanException("-1", "usr deny the camera permission")
        }

    private fun hasFlash() =
        hasFeature(PackageManager.FEATURE_CAMERA_FLASH)


    override fun getView(): View {
        // Reuses the existing view on later calls and keeps creationParams for the first build.
        val view = barcodeView ?: MsBarcodeView(Shared.instance.getActivity(), creationParams).also {
            this.barcodeView = it
        }
        // Every call made with permission runs startScanning again, which registers the decode
        // callback anew and sends another "onStateChanged".
        if (hasCameraPermission()) {
            this.startScanning()
        }
        return view
    }


    /**
     * Afterwards every channel call finds no view and replies "404", and the view gets no more
     * lifecycle or permission events.
     */
    override fun dispose() {
        barcodeView?.pause()
        barcodeView = null
        lifecycleCallbacks?.let { Shared.instance.getActivity()?.application?.unregisterActivityLifecycleCallbacks(it) }
        Shared.instance.getBinding()?.removeRequestPermissionsResultListener(this)
    }

    private fun isPaused() = !this.state.isActive()
    private fun isTorchOn() = this.state.isTorchOn()


    /**
     * Throws MsScanException when permission or the view is missing; handlePause turns these into
     * channel errors.
     */
    private fun pauseScanning() {
        if (checkCameraPermission()) {
            val barcodeView =
                getBarcodeView() ?: throw MsScanException("404", "No barcode view found")
            // Returns without touching state when the preview is not active, so no state change is
            // sent.
            if (!barcodeView.isPreviewActive)
                return
            barcodeView.pause()
            updateState(false)
        }

    }

    /**
     * MsScanException passes its own code and msg through, and any other exception is reported
     * with code "-2".
     */
    private fun handlePause(result: MethodChannel.Result) {
        try {
            pauseScanning()
            result.success(true)
        } catch (ex: MsScanException) {
            result.error(ex.code, ex.msg, "")
        } catch (ex: Exception) {
            result.error("-2", ex.message, "")
        }
    }

    private fun getChannel() = channel

    /**
     * Replies true both when it restarts the preview and when the preview is already active, but
     * sends a state change only in the first case. Without permission it replies "-1" and leaves
     * the view alone.
     */
    private fun handleResume(result: MethodChannel.Result) {
        val barcodeView = getBarcodeView()
        if (barcodeView == null) {
            replyNoBarcodeView(result)
            return
        }
        if (hasCameraPermission()) {
            if (!barcodeView.isPreviewActive) {
                barcodeView.resume()
                updateState(true)
            }
            result.success(true)
        } else {
            result.error("-1", "usr deny the camera permission", null)

        }
    }

    private fun startScanning() {
        getBarcodeView()?.resume()
        // Because barcodeResult pauses scanning, a code is reported once until Flutter calls
        // "resume".
        getBarcodeView()?.decodeContinuous(object : BarcodeCallback {
            override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
            }

            override fun barcodeResult(result: BarcodeResult) {
                // Pause after a result, report it and give short haptic feedback
                try {
                    // A failed pause is only printed, so the decoded text still reaches Flutter.
                    pauseScanning()
                } catch (ex: Exception) {
                    println(ex)
                }
                getChannel().invokeMethod("onRecognizeQR", result.text)
                var vibrator = Shared.instance.getActivity()!!
                    .getSystemService(Context.VIBRATOR_SERVICE) as Vibrator;
                // VibrationEffect needs API 26 (O); older versions use the duration overload. Both
                // vibrate for 50 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(50);
                }
            }
        })
        // Marks the state active even when no view exists.
        updateState(true)
    }

    private fun handleToggleFlash(result: MethodChannel.Result) {
        val barcodeView = getBarcodeView()

        if (barcodeView == null) {
            replyNoBarcodeView(result)
            return
        }

        // Both the reply and the update read the old state before it changes. For example, with
        // the torch off, setTorch(true) runs, Flutter gets true, and then the state becomes torch
        // on.
        if (hasFlash()) {
            barcodeView.setTorch(!isTorchOn())
            result.success(!isTorchOn())
            updateState(torchOn = !isTorchOn())
            return
        }
        result.error("404", "This device doesn't support flash", null)
    }

    /**
     * A null argument keeps the current value. Every call notifies Flutter, even when nothing
     * changed.
     */
    private fun updateState(active: Boolean? = null, torchOn: Boolean? = null) {
        state = state.withValues(active, torchOn)
        getChannel().invokeMethod("onStateChanged", state.toMap())
    }

    private fun requestCameraPermission() {
        // Below M nothing is requested, because the permission is already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Shared.instance.getActivity()
                ?.requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        }
    }


    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any other method name gets notImplemented.
        when (call.method) {
            "pause" -> {
                handlePause(result = result)
            }
            "toggleFlash" -> {
                handleToggleFlash(result = result)
            }
            "resume" -> {
                handleResume(result = result)
            }

            else -> result.notImplemented()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {

        // Only the first grant result is checked, since only CAMERA is requested. Returning false
        // leaves results for other request codes marked as not handled.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.startScanning()
                return true
            }
            return false
        } else {
            return false
        }
    }

    /**
     * Immutable: withValues builds a new instance, and toMap gives the "active" and "torch_on"
     * keys that "onStateChanged" sends.
     */
    class ViewState(private val active: Boolean, private val torchOn: Boolean) {
        fun isActive(): Boolean {
            return this.active
        }

        fun isTorchOn(): Boolean {
            return this.torchOn
        }

        fun withValues(active: Boolean?, torchOn: Boolean?): ViewState {
            return ViewState(active ?: this.active, torchOn ?: this.torchOn)
        }

        fun toMap(): Map<String, Any> {
            return mapOf("active" to active, "torch_on" to torchOn)
        }

    }

    /**
     * The text is held in msg and not passed to Exception, so the inherited message is null and
     * handlePause reads msg.
     */
    class MsScanException(val code: String, val msg: String) :
        Exception()
}
