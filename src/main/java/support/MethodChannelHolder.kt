package support

import io.flutter.plugin.common.MethodChannel

/**
 * The push plugin's channel, for senders that have no plugin instance.
 */
object MethodChannelHolder {
    var channel: MethodChannel? = null
}
