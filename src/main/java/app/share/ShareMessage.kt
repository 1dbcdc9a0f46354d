/*
 * Defines the common shape of a WeChat share and turns it into a SendMessageToWX.Req.
 * ShareFactory.create builds a concrete message from an argument map keyed by share_mode.
 * toRequest calls toMediaMessage, which gets the subclass's media object and attaches a thumbnail,
 * then sets the scene and a transaction id. Thumbnails and image data are fetched and re-encoded
 * through BitmapUtil, so building a request can block on disk or network I/O.
 */
package app.share

import android.content.Context
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject

/**
 * 微信分享内容, 由[ShareFactory.create]根据参数中的share_mode构造:
 *
 * * 0 -> [TextMessage]
 * * 1 -> [ImageMessage]
 * * 2 -> [WebpageMessage]
 * * 3 -> [AudioMessage]
 * * 4 -> [VideoMessage]
 * * 5 -> [MiniProgramMessage]
 * * 6 -> [MusicVideoMessage]
 */
interface ShareMessage {

    /**
     * 分享的标题
     */
    val title: String?

    /**
     * 分享的描述
     */
    val desc: String?

    /**
     * 缩略图地址, 网络地址或以file://开头的本地文件
     */
    val imageUrl: String?

    /**
     * 分享场景: 0 会话, 1 朋友圈, 2 收藏
     */
    val scene: Int

    fun createMediaObject(): WXMediaMessage.IMediaObject

    val type: String

    /**
     * Builds the media message first, including any image fetch. Then it maps scene through
     * toWxScene and stamps a new transaction id on the request.
     */
    fun toRequest(ctx: Context): SendMessageToWX.Req {
        val message = toMediaMessage(ctx)
        val req = SendMessageToWX.Req()
        req.scene = ShareFactory.toWxScene(scene)
        req.transaction = transaction()
        req.message = message
        return req
    }

    /**
     * Title and description are copied as they are. The media object is attached on every return
     * path, but thumbnail and image data are added only when imageUrl is non-empty and the image
     * loads.
     */
    fun toMediaMessage(ctx: Context): WXMediaMessage {
        val mediaObject = createMediaObject()
        val message = WXMediaMessage()

        message.title = title
        message.description = desc

        val thumbUrl = imageUrl

        if (thumbUrl.isNullOrEmpty()) {
            message.mediaObject = mediaObject
            return message
        }
        //设置缩略图
        val bitmap = BitmapUtil.fetchBitmap(thumbUrl)
        // A failed download or decode still sends the share, just without thumbnail or image data.
        if (bitmap == null) {
            message.mediaObject = mediaObject
            return message
        }

        // 缩略图最大边长800px, 小程序限制128KB, 其他限制32KB
        if (mediaObject is WXMiniProgramObject) {
            // Both branches downscale so that neither side exceeds 800 px; only the byte limit
            // differs, and 32768 bytes is 32 KB.
            message.thumbData =
                BitmapUtil.toThumbnailBytes(bitmap, 800, WXMediaMessage.MINI_PROGRAM__THUMB_LENGHT)
        } else {
            message.thumbData =
                BitmapUtil.toThumbnailBytes(bitmap, 800, 32768)
        }
        // Only image shares carry the full picture. It is not downscaled, only lowered in quality
        // to fit the byte limit.
        if (mediaObject is WXImageObject) {
            // 有外部存储时写入文件并设置路径, 否则直接设置图片数据
            val externalFilesDir = ctx.getExternalFilesDir(null)
            // Without an external files directory, the bytes go inline with a cap of 512000 bytes.
            // Otherwise they may reach 10485760 bytes (10 MB) and are written to a file whose path
            // WxFileHelper.saveShareImage returns.
            if (externalFilesDir?.absolutePath == null) {
                mediaObject.imageData =
                    BitmapUtil.toThumbnailBytes(bitmap, null, 512000)

            } else {
                val imageBytes =
                    BitmapUtil.toThumbnailBytes(
                        bitmap,
                        null,
                        10485760
                    )

                //调用工具类, 转换图片数据为本地的文件路径返回
                val imagePath = WxFileHelper.saveShareImage(ctx, imageBytes)
                mediaObject.setImagePath(imagePath)//设置主图
            }
        }
        message.mediaObject = mediaObject

        return message
    }

    /**
     * Made of the type plus the current time in milliseconds, for example img-<millis>. Two
     * requests of the same type in the same millisecond get the same id.
     */
    fun transaction(): String = "$type-${System.currentTimeMillis()}"

    companion object ShareFactory {
        /**
         * 从参数表中按[key]取值并转换为[T]
         */
        private fun <T> Map<*, *>.getArg(key: String): T? = this[key] as T?

        fun create(args: Map<*, *>): ShareMessage? {
            // getArg is an unchecked cast, so a value of the wrong type fails only where it is
            // used. Missing keys give null.
            val title: String? = args.getArg("title")
            val desc: String? = args.getArg("desc")
            val imageUrl: String? = args.getArg("image_url")
            // scene is required. Any Number is accepted and truncated to Int, and a missing value
            // throws.
            val scene = args.getArg<Number>("scene")!!.toInt()
            // share_mode must be present as an Int, or the cast throws. Unknown modes return null.
            when (args["share_mode"] as Int) {
                0 ->
                    return TextMessage(
                        desc,
                        scene,
                    )

                1 ->
                    return ImageMessage(
                        imageUrl,
                        scene,
                    )

                // webpage_url is required for webpage shares, and a missing value throws.
                2 ->
                    return WebpageMessage(
                        args.getArg("webpage_url")!!,
                        title,
                        desc,
                        imageUrl,
                        scene,
                    )

                3 ->
                    return AudioMessage(
                        args.getArg("music_url"),
                        args.getArg("music_low_band_url"),
                        args.getArg("music_data_url"),
                        args.getArg("music_low_band_data_url"),
                        title,
                        desc,
                        imageUrl,
                        scene,
                    )

                4 ->
                    return VideoMessage(
                        args.getArg("video_url"),
                        args.getArg("video_low_band_url"),
                        title,
                        desc,
                        imageUrl,
                        scene,
                    )

                // Only user_name is required here. programType and ticket stay null if absent and
                // get their defaults later in MiniProgramMessage.
                5 ->
                    return MiniProgramMessage(
                        args.getArg("path"),
                        args.getArg("user_name")!!,
                        args.getArg("webpage_url"),
                        args.getArg("programType"),
                        args.getArg("ticket"),
                        title,
                        desc,
                        imageUrl,
                        scene,
                    )

                // music_url, music_data_url, duration and singer_name are required. duration
                // and issue_date accept any Number.
                6 ->
                    return MusicVideoMessage(
                        args.getArg("music_url")!!,
                        args.getArg("music_data_url")!!,
                        args.getArg<Number>("duration")!!.toInt(),
                        args.getArg("singer_name")!!,
                        args.getArg("album_name"),
                        args.getArg("song_lyric"),
                        args.getArg("music_genre"),
                        args.getArg<Number>("issue_date")?.toLong(),
                        args.getArg("identification"),
                        args.getArg("hd_album_thumb_file_path"),
                        title,
                        desc,
                        imageUrl,
                        scene,
                    )

                else -> return null
            }
        }

        /**
         * 处理Scene, 转化为微信需要的
         * @return scene, 默认返回0
         */
        fun toWxScene(scene: Int): Int =
            when (scene) {
                0 -> SendMessageToWX.Req.WXSceneSession

                1 ->
                    SendMessageToWX.Req.WXSceneTimeline

                2 -> SendMessageToWX.Req.WXSceneFavorite

                else -> WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
            }

        /**
         * 处理miniProgramType, 转化为微信需要的
         * @return miniProgramType, 默认返回release code
         */
        fun toMiniProgramType(programType: Int?): Int =
            when (programType) {
                // null and 0 share the release branch, so a message without programType is sent as
                // release.
                null, 0 -> WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE

                1 ->
                    WXMiniProgramObject.MINIPROGRAM_TYPE_TEST

                2 -> WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW

                else -> WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
            }
    }
}
