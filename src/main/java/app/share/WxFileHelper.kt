/*
 * Prepares files for sharing into WeChat. saveShareImage writes the given bytes to one JPEG under
 * the app's external files directory. It returns the file's absolute path, or a FileProvider
 * content URI from toShareUri when WxSdk reports timeline support on Android 11 or later.
 * toShareUri also grants read permission on that URI to the com.tencent.mm package. Null bytes, a
 * missing external directory or an IOException while writing all yield null.
 */
package app.share

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class WxFileHelper {
    companion object WxFileHelperCompanion {

        /**
         * 将应用的file转换成微信请求的Uri
         * @param context
         * @param file
         * @return
         */
        fun toShareUri(context: Context, file: File?): String? {
            return file?.let {
                // This return exits toShareUri itself, not just the let block, so a file that does
                // not exist gives null.
                if (!it.exists()) return null
                // The authority is the package name plus ".wechatShare", which FileProvider
                // resolves only if a provider with that authority is declared.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.wechatShare", file)
                context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                uri.toString()
            }
        }

        /**
         * 保存大图，返回要分享的路径地址
         * @param context
         * @param shareBytes 要保存的byte数组
         * @return
         */
        fun saveShareImage(context: Context, shareBytes: ByteArray?): String? {
            var fileOutputStream: FileOutputStream? = null
            var bos: BufferedOutputStream? = null
            var data: String? = null
            if (shareBytes == null) return null

            val externalFilesDir = context.getExternalFilesDir(null)
            // getExternalFilesDir returns null when shared storage is unavailable; then nothing is
            // written and null is returned.
            val baseDir = externalFilesDir?.absolutePath ?: return null
            // 分享的文件夹
            val shareDir = File(baseDir, "shareData")
            if (!shareDir.exists()) {
                shareDir.mkdirs()
            }
            // The file name is fixed, so each call deletes and recreates the same file, replacing
            // the previous image.
            val file = File(shareDir, "apk-wx-share-big-image-f3ba57d1427192f2.jpeg")
            try {
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()
                fileOutputStream = FileOutputStream(file)
                bos = BufferedOutputStream(fileOutputStream)
                bos.write(shareBytes)
                bos.flush()
                data = if (WxSdk.isTimelineSupported() && isAndroid11OrLater()) {
                    toShareUri(context, file)
                } else {
                    file.absolutePath
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                closeQuietly(fileOutputStream)
                closeQuietly(bos)
            }
            return data
        }

        // android11以后，读取文件的权限修改了
        fun isAndroid11OrLater(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        }
        private fun closeQuietly(closeable: Closeable?) {
            try {
                closeable?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }
}
