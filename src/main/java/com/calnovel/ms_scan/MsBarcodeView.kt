package com.calnovel.ms_scan

import android.app.Activity
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import scanner.ScanCallback
import scanner.ScanResult

/**
 * The camera preview that decodes codes, for QRView.
 */
class MsBarcodeView(activity: Activity?, creationParams: Any?) : BarcodeView(activity) {

    /** Pauses the camera. */
    fun u() = pause()

    /** Resumes the camera. */
    fun y() = resume()

    /** Whether the preview is running. */
    fun t(): Boolean = isPreviewActive

    /** Decodes codes while the preview runs and hands each to the callback. */
    fun I(callback: ScanCallback) {
        decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult) = callback.onResult(ScanResult(result.text))

            override fun possibleResultPoints(resultPoints: List<ResultPoint>) =
                callback.onResultPoints(resultPoints)
        })
    }
}
