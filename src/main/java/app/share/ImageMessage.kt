/*
 * Describes an image share whose picture comes only from imageUrl. Title and desc are always null.
 */
package app.share

import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage

/**
 * 网络图片
 *
 * [imageUrl] 参考[ShareMessage.imageUrl]
 * [scene] 参考[ShareMessage.scene]
 *
 */
data class ImageMessage(override val imageUrl: String?, override val scene: Int) : ShareMessage {
    override val title: String? = null
    override val desc: String? = null

    /**
     * Returns an empty WXImageObject. ShareMessage.toMediaMessage later fills its data or path
     * from the downloaded image.
     */
    override fun createMediaObject(): WXMediaMessage.IMediaObject {
        return WXImageObject()
    }

    override val type: String = "img"

    override fun toString() = "Img(imageUrl=$imageUrl, scene=$scene)"
}
