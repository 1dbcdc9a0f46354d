/*
 * Carries the fields of a music video share and copies them into a fresh WXMusicVideoObject each
 * time createMediaObject is called. The title, description, image and scene come in through the
 * constructor as ShareMessage properties. The type tag is always "musicVideo", and toString prints
 * every property.
 */
package app.share

import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMusicVideoObject

/**
 * Share payload for a music video. Only the SDK media object is specific to this type. The media
 * message, the transaction and the request are built by ShareMessage.
 */
data class MusicVideoMessage(
    private  val musicUrl: String,
    private  val musicDataUrl: String,
    private  val duration: Int,
    private  val singerName: String,
    private  val albumName: String?,
    private  val songLyric: String?,
    private  val musicGenre: String?,
    private  val issueDate: Long?,
    private  val identification: String?,
    private  val hdAlbumThumbFilePath: String?,
    override  val title: String?,
    override  val desc: String?,
    override  val imageUrl: String?,
    override  val scene: Int
): ShareMessage {
    override val type: String
        get() = "musicVideo"
    override fun createMediaObject(): WXMediaMessage.IMediaObject
    {
        return WXMusicVideoObject().apply {
            this.musicUrl = this@MusicVideoMessage.musicUrl
            this.musicDataUrl = this@MusicVideoMessage.musicDataUrl
            this.songLyric = this@MusicVideoMessage.songLyric
            this.singerName = this@MusicVideoMessage.singerName
            this.albumName = this@MusicVideoMessage.albumName
            this.musicGenre = this@MusicVideoMessage.musicGenre
            // issueDate is assigned only when non-null, so a null leaves whatever default the SDK
            // object starts with rather than being written through.
            this@MusicVideoMessage.issueDate?.let {
                this.issueDate = it
            }
            this.identification = this@MusicVideoMessage.identification
            this.duration = this@MusicVideoMessage.duration
            this.hdAlbumThumbFilePath = this@MusicVideoMessage.hdAlbumThumbFilePath
        }

    }

    override fun toString(): String
    {
        // Replaces the data-class default output with a "MusicVideo(...)" form that still lists
        // every constructor property.
        return "MusicVideo(musicUrl=$musicUrl, musicDataUrl=$musicDataUrl, duration=$duration, singerName=$singerName, albumName=$albumName, songLyric=$songLyric, musicGenre=$musicGenre, issueDate=$issueDate, identification=$identification, hdAlbumThumbFilePath=$hdAlbumThumbFilePath, title=$title, desc=$desc, imageUrl=$imageUrl, scene=$scene)"
    }
}
