package scanner

import com.google.zxing.ResultPoint

/**
 * What a scan reports: the points seen while looking, then the decoded code.
 */
interface ScanCallback {
    fun onResultPoints(resultPoints: List<ResultPoint>)

    fun onResult(result: ScanResult)
}
