package support

/**
 * A notification channel to create, see MsPushPlugin.createNotificationChannels.
 */
data class NoticeChannel(val id: String, val name: String, val importance: Int, val description: String)
