/*
 * Describes a music share by copying its four audio addresses into a WXMusicObject. Title,
 * description, thumbnail and scene are handled by the shared ShareMessage.toMediaMessage and
 * toRequest steps.
 */
package app.share

import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMusicObject

/**
 * 音频
 *
 *
 * * [musicUrl] -> [WXMusicObject.musicUrl] 网页地址
 * * [musicLowBandUrl] -> [WXMusicObject.musicLowBandUrl] 网页地址
 * * [musicDataUrl] -> [WXMusicObject.musicDataUrl] 流媒体地址
 * * [musicLowBandDataUrl] -> [WXMusicObject.musicLowBandDataUrl] 流媒体地址
 * * [title] -> [WXMediaMessage.title] 参考[ShareMessage.title]
 * * [desc] -> [WXMediaMessage.description] 参考[ShareMessage.desc]
 * * [imageUrl] 参考[ShareMessage.imageUrl]
 * * [scene] 参考[ShareMessage.scene]
 *
 */
data class AudioMessage(
    val musicUrl: String?,
    val musicLowBandUrl: String?,
    val musicDataUrl: String?,
    val musicLowBandDataUrl: String?,
    override val title: String?,
    override val desc: String?,
    override val imageUrl: String?,
    override val scene: Int,
) : ShareMessage {
    /**
     * Builds a new WXMusicObject on each call and copies the four addresses as given. Null values
     * pass through unchanged, because nothing is checked here.
     */
    override fun createMediaObject(): WXMediaMessage.IMediaObject {
        return WXMusicObject().apply {
            musicUrl = this@AudioMessage.musicUrl
            musicLowBandUrl = this@AudioMessage.musicLowBandUrl
            musicDataUrl = this@AudioMessage.musicDataUrl
            musicLowBandDataUrl = this@AudioMessage.musicLowBandDataUrl
        }
    }

    /**
     * ShareMessage.transaction uses this as the prefix of the request id, for example
     * music-<millis>.
     */
    override val type: String = "music"

    override fun toString() =
        "Audio(musicUrl=$musicUrl, musicLowBandUrl=$musicLowBandUrl, musicDataUrl=$musicDataUrl, musicLowBandDataUrl=$musicLowBandDataUrl, title=$title, desc=$desc, imageUrl=$imageUrl, scene=$scene)"
}
