/*
 * Webpage share: its one required URL is copied into a WXWebpageObject under the type tag
 * "webpage". Title, description, image and scene are exposed through ShareMessage.
 */
package app.share

import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject

data class WebpageMessage(
    private val webpageUrl: String,
    override val title: String?,
    override val desc: String?,
    override val imageUrl: String?,
    override val scene: Int
): ShareMessage  {

    override val type: String
        get() = "webpage"
    override fun createMediaObject(): WXMediaMessage.IMediaObject
    {
        return WXWebpageObject().apply {
            this.webpageUrl = this@WebpageMessage.webpageUrl
        }
    }

    override fun toString(): String
    {
        // Prints under the short prefix Web rather than the data-class name.
        return "Web(webpageUrl=$webpageUrl, title=$title, desc=$desc, imageUrl=$imageUrl, scene=$scene)"
    }
}
