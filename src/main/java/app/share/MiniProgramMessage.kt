/*
 * Describes a mini program share by copying its fields into a WXMiniProgramObject.
 * ShareMessage.toMediaMessage checks for this object type and gives it a different thumbnail byte
 * limit from other kinds.
 */
package app.share

import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject

/**
 * 小程序
 *
 *
 * [path] -> [WXMiniProgramObject.path]
 * [userName] -> [WXMiniProgramObject.userName], 必填
 * [webpageUrl] -> [WXMiniProgramObject.webpageUrl]
 * [programType] -> [WXMiniProgramObject.miniprogramType]
 * [ticket] -> [WXMiniProgramObject.withShareTicket]
 * [title] -> [WXMediaMessage.title] 参考[ShareMessage.title]
 * [desc] -> [WXMediaMessage.description] 参考[ShareMessage.desc]
 * [imageUrl] 参考[ShareMessage.imageUrl]
 * [scene] 参考[ShareMessage.scene]
 *
 */
data class MiniProgramMessage(
    val path: String?,
    val userName: String,
    val webpageUrl: String?,
    val programType: Int?,
    val ticket: Boolean?,
    override val title: String?,
    override val desc: String?,
    override val imageUrl: String?,
    override val scene: Int,
) : ShareMessage {
    /**
     * userName must be supplied, because ShareFactory.create asserts user_name with !!. The other
     * fields may be null, and a null ticket becomes false.
     */
    override fun createMediaObject(): WXMediaMessage.IMediaObject {
        return WXMiniProgramObject().apply {
            webpageUrl = this@MiniProgramMessage.webpageUrl
            // null or 0 maps to release, 1 to test, 2 to preview, and any other value to release.
            miniprogramType = ShareMessage.ShareFactory.toMiniProgramType(programType)
            // 小程序原始id
            userName = this@MiniProgramMessage.userName
            // 小程序页面路径
            path = this@MiniProgramMessage.path
            // 是否使用带 shareTicket 的分享
            withShareTicket = this@MiniProgramMessage.ticket ?: false
        }
    }

    /**
     * Prefix of the transaction id, for example miniProgram-<millis>.
     */
    override val type: String = "miniProgram"

    override fun toString() =
        "MicroProgram(path=$path, userName=$userName, webpageUrl=$webpageUrl, programType=$programType, ticket=$ticket, title=$title, desc=$desc, imageUrl=$imageUrl, scene=$scene)"
}
