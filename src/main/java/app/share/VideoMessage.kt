/*
 * Video share: holds a normal and a low-bandwidth video URL, both nullable, and copies them into a
 * WXVideoObject. Title, description, image and scene come from the constructor, and the type is
 * "video".
 */
package app.share

import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXVideoObject

data class VideoMessage(
    private val videoUrl: String?,
    private val videoLowBandUrl: String?,
    override val title: String?,
    override val desc: String?,
    override val imageUrl: String?,
    override val scene: Int
): ShareMessage {

    override val type: String
        get() = "video"
    /**
     * Only the media object differs per type. The rest is built by ShareMessage.
     */
    override fun createMediaObject(): WXMediaMessage.IMediaObject
    {
        return WXVideoObject().apply {
            // The labelled this@VideoMessage is needed because inside apply the bare name would
            // refer to the WXVideoObject's own field.
            this.videoUrl = this@VideoMessage.videoUrl
            this.videoLowBandUrl = this@VideoMessage.videoLowBandUrl
        }
    }

    override fun toString(): String
    {
        return "Video(videoUrl=$videoUrl, videoLowBandUrl=$videoLowBandUrl, title=$title, desc=$desc, imageUrl=$imageUrl, scene=$scene)"
    }
}
