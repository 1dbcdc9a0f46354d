/*
 * Robolectric tests of scan view 7 through its per-view channel. The view asks for the camera
 * permission, reports onStateChanged to Dart and sends each decoded text with onRecognizeQR. start
 * creates the view through the engine, preview opens the shadow camera and gives the texture view
 * a surface, and show feeds the preview callback a frame with a QR code drawn in it.
 */
package com.calnovel.ms_scan

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Vibrator
import android.view.TextureView
import com.example.qianer_channel.AppDriver
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.camera.CameraInstance
import com.journeyapps.barcodescanner.camera.CameraManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class QRViewTest {
    /**
     * The view's channel is the registered view type followed by an underscore and the view id.
     */
    private val ch = "com.calnovel.qr/ms_scan_view_7"
    private val code = 16202922

    /** The app started with a back camera, the camera permission held or not, and Dart's scan view 7. */
    private fun start(held: Boolean): Pair<AppDriver, MsBarcodeView> {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val app = AppDriver()
        if (held) shadowOf(app.activity.application).grantPermissions(CAMERA)
        return app to app.activity.flutterEngine.createPlatformView("com.calnovel.qr/ms_scan_view", 7, null).view as MsBarcodeView
    }

    private fun state(app: AppDriver) = app.callsTo("onStateChanged").last().let { assertEquals(ch, it.channel); it.arguments }

    /**
     * Reaches the camera through the private getCameraManager; this is null while the view has no
     * camera instance.
     */
    private fun camera(v: MsBarcodeView): Camera? = v.cameraInstance?.let {
        (CameraInstance::class.java.getDeclaredMethod("getCameraManager").apply { isAccessible = true }.invoke(it) as CameraManager).camera
    }

    /** Waits for the camera to open, gives the preview its surface and waits for it to run. */
    private fun preview(app: AppDriver, v: MsBarcodeView) {
        assertTrue(app.idleUntil { camera(v) != null })
        val tv = v.getChildAt(0) as TextureView
        // When the texture view has no surface yet, one is set; the listener is then called
        // directly so the preview can start.
        if (!tv.isAvailable) tv.setSurfaceTexture(SurfaceTexture(0))
        tv.surfaceTextureListener!!.onSurfaceTextureAvailable(tv.surfaceTexture!!, tv.width, tv.height)
        assertTrue(app.idleUntil { v.isPreviewActive })
    }

    /** Once the decoder asks for a frame, the camera gives one (640x480 NV21) showing a QR code of the text. */
    private fun show(app: AppDriver, v: MsBarcodeView, text: String) {
        val n = app.callsTo("onRecognizeQR").size
        // An NV21 frame of 460800 bytes: 640*480 luma bytes of -1, which is 255 and white, then
        // the chroma bytes at -128, which is 128 and neutral.
        val frame = ByteArray(640 * 480 * 3 / 2) { if (it < 640 * 480) -1 else -128 }
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        // Dark modules set luma to 0 in a 200x200 block from x 220 and y 140, which centres it:
        // (640-200)/2 = 220 and (480-200)/2 = 140.
        for (y in 0 until 200) for (x in 0 until 200) if (m[x, y]) frame[(y + 140) * 640 + x + 220] = 0
        val cam = shadowOf(camera(v))
        // The frame is delivered through the preview callback, so this waits until the decoder has
        // set it, reading the shadow's private field.
        assertTrue(app.idleUntil { ReflectionHelpers.getField<Any?>(cam, "previewCallback") != null })
        cam.invokePreviewCallback(frame)
        assertTrue(app.idleUntil { app.callsTo("onRecognizeQR").size > n })
    }

    @Test
    fun grantStartsScanningAndEachCodeReachesDart() {
        val (app, v) = start(false)
        val asked = shadowOf(app.activity).lastRequestedPermission
        assertEquals(code, asked.requestCode)
        assertArrayEquals(arrayOf(CAMERA), asked.requestedPermissions)
        // Nothing is reported until the permission is granted.
        assertTrue(app.callsTo("onStateChanged").isEmpty())
        shadowOf(app.activity.application).grantPermissions(CAMERA)
        app.activity.onRequestPermissionsResult(code, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(mapOf("active" to true, "torch_on" to false), state(app))
        preview(app, v)
        show(app, v, "https://example.com/a")
        // After a decode the view reports itself inactive and vibrates for 50 ms. resume starts it
        // again, and the next code reaches Dart too.
        assertEquals(mapOf("active" to false, "torch_on" to false), state(app))
        assertEquals(50L, shadowOf(app.activity.getSystemService(Vibrator::class.java)).milliseconds)
        assertEquals(true, app.call(ch, "resume").value)
        preview(app, v)
        show(app, v, "second")
        assertEquals(listOf("https://example.com/a", "second"), app.callsTo("onRecognizeQR").map { it.arguments })
    }

    @Test
    fun heldPermissionScansAtOnceAndPauseResumeFlashReply() {
        val (app, v) = start(true)
        assertEquals(mapOf("active" to true, "torch_on" to false), state(app))
        preview(app, v)
        assertEquals(true, app.call(ch, "pause").value)
        assertEquals(false, (state(app) as Map<*, *>)["active"])
        // Pausing closes the camera.
        assertNull(camera(v))
        assertEquals(true, app.call(ch, "resume").value)
        assertEquals(true, (state(app) as Map<*, *>)["active"])
        preview(app, v)
        // Without the flash feature, toggleFlash replies 404. With it, each call flips the torch,
        // reports it in the state and sets the camera's flash mode.
        assertEquals("404", app.call(ch, "toggleFlash").errorCode)
        shadowOf(app.activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        for (on in listOf(true, false)) {
            assertEquals(on, app.call(ch, "toggleFlash").value)
            assertEquals(mapOf("active" to true, "torch_on" to on), state(app))
            assertTrue(app.idleUntil { camera(v)!!.parameters.flashMode == if (on) "on" else "off" })
        }
        app.activity.flutterEngine.disposePlatformView(7)
        // After disposal, every method on the channel replies 404.
        listOf("pause", "resume", "toggleFlash").forEach { assertEquals("404", app.call(ch, it).errorCode) }
    }

    @Test
    fun denialLeavesItIdle() {
        val (app, v) = start(false)
        app.activity.onRequestPermissionsResult(code, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(app.callsTo("onStateChanged").isEmpty())
        assertNull(v.cameraInstance)
        // After denial there is no camera, and pause and resume reply -1.
        listOf("pause", "resume").forEach { assertEquals("-1", app.call(ch, it).errorCode) }
    }
}
