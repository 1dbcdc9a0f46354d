/*
 * Holds process-wide download state in a companion object: a shared listener list, and a
 * DownloadManager that stays null until register runs, which also subscribes a receiver to
 * download-complete broadcasts.
 */
package com.calnovel.flutter_install.downloader

import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import download.DownloadListener

class DownloadRegistry {
    companion object {
        val receivers: MutableList<DownloadListener> = mutableListOf()
        var downloadManager: DownloadManager? = null

        fun register(context: Context) {
            //添加广播接收器
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            context.registerReceiver(DownLoaderBroadcastReceiver(), filter)
            //下载工具实例化
            downloadManager =
                context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        }
    }
}
