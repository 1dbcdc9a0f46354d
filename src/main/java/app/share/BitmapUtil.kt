package app.share

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL

class BitmapUtil {
    companion object {
        /**
         * Reads only the bounds, then doubles the sample size until both sides divided by it are
         * at most maxSizePx. For example, 3000x2000 with a limit of 800 goes 1, 2, 4, giving
         * 750x500.
         */
        private fun calculateSampleSize(
            inputStream: InputStream,
            maxSizePx: Int
        ): Int {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // Rewinding needs a stream that supports reset, such as the ByteArrayInputStream from
            // toThumbnailBytes. decodeSampled rewinds again after this bounds pass.
            inputStream.reset()
            BitmapFactory.decodeStream(inputStream, null, options)
            var sampleSize = 1
            while ((options.outHeight / sampleSize) > maxSizePx || (options.outWidth / sampleSize) > maxSizePx) {
                sampleSize = sampleSize shl 1
            }
            return sampleSize
        }

        /**
         * Starts at quality 100. While the result is over maxDataSize, it retries at 0.8 times the
         * previous quality, at most 11 times, down to about 8. The last bytes are returned even if
         * still too large, or null on OutOfMemoryError.
         */
        private fun compressToLimit(toLimitBitmap: Bitmap, maxDataSize: Int): ByteArray? {
            var wxImageObjectThumbByte: ByteArray? = null
            var os: ByteArrayOutputStream? = null
            try {
                os = ByteArrayOutputStream()
                var quality = 100.0
                toLimitBitmap.compress(Bitmap.CompressFormat.JPEG, quality.toInt(), os)
                var count = 0
                // 超过大小上限时按0.8逐步降低质量重新压缩
                while (os.toByteArray().size > maxDataSize && count <= 10) {
                    os.reset()
                    quality *= 0.8
                    count++
                    toLimitBitmap.compress(Bitmap.CompressFormat.JPEG, quality.toInt(), os)
                }
                wxImageObjectThumbByte = os.toByteArray()
            } catch (e: OutOfMemoryError) {
                // 内存不足时返回null
            } finally {
                try {
                    os?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return wxImageObjectThumbByte
        }


        private fun decodeSampled(
            inputStream: InputStream,
            maxSizePx: Int
        ): Bitmap? {
            // Returns null on IOException or OutOfMemoryError, and also when BitmapFactory cannot
            // decode the data.
            return try {
                val sampleSize = calculateSampleSize(inputStream, maxSizePx)
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = false
                options.inSampleSize = sampleSize
                options.inPreferredConfig = Bitmap.Config.ARGB_8888
                options.inTempStorage = ByteArray(16 * 1024)
                inputStream.reset()
                BitmapFactory.decodeStream(inputStream, null, options)
            } catch (e: IOException) {
                null
            } catch (e: OutOfMemoryError) {
                null
            }
        }



        fun toThumbnailBytes(bitmap: Bitmap, maxSizePx: Int?, maxDataSize: Int): ByteArray? {
            val os = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)
            val bs = os.toByteArray()
            val input = ByteArrayInputStream(bs)
            val decodedScaledBitmap =
                if (maxSizePx != null) decodeSampled(input, maxSizePx) else bitmap
            return if (decodedScaledBitmap != null) compressToLimit(
                decodedScaledBitmap,
                maxDataSize
            ) else null
        }

        fun fetchBitmap(imageSource: String): Bitmap? {
            //读取本地图片并且获取其中的图片信息
            if (imageSource.startsWith("file://")) {
                val localFilePath = imageSource.substring("file://".length)
                return if (!File(localFilePath).exists()) {
                    null
                } else BitmapFactory.decodeFile(localFilePath)
            }
            return try {
                URL(imageSource).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                //网络IO错误,或者 图片有误
                e.printStackTrace()
                null
            }
        }

    }
}
