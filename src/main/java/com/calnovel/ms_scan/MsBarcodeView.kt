package com.calnovel.ms_scan

import android.app.Activity
import com.journeyapps.barcodescanner.BarcodeView

/**
 * The camera preview that decodes codes, for QRView.
 */
class MsBarcodeView(activity: Activity?, creationParams: Any?) : BarcodeView(activity)
