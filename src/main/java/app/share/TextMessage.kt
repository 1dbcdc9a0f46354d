/*
 * Text share: only desc and scene are supplied, and title and imageUrl are always null.
 * createMediaObject puts desc into a WXTextObject as its text under the type tag "text".
 */
package app.share

import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject

data class TextMessage(
    override val desc: String?,
    override val scene: Int
): ShareMessage {

    override val title: String?
        get() = null

    override val imageUrl: String?
        get() = null

    override val type: String
        get() = "text"
    override fun createMediaObject(): WXMediaMessage.IMediaObject {
        return WXTextObject().apply{
            this.text = desc
        }
    }

    override fun toString(): String
    {
        return "Txt(desc=$desc, scene=$scene)"
    }
}
