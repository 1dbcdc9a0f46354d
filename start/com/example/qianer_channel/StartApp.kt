package com.example.qianer_channel

import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The start command (see README): starts the app, then plays the Dart side from a file, a line
 * each: "<channel> <method> [JSON arguments]" sends a call and prints the reply; "answer <channel>
 * <method> <JSON>" sets Dart's answer to the plugins' calls of that method. After each line,
 * posted and delayed work runs for 3 s (app time) and background work for 0.3 s, and the calls the plugins sent to Dart are printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val app = AppDriver()
        println("started ${app.activity.componentName.className}")
        var printed = 0
        File(System.getProperty("app.calls") ?: "start/example.calls").readLines()
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { line ->
                if (line.startsWith("answer ")) {
                    val (_, channel, method, json) = line.split(Regex("\\s+"), limit = 4)
                    app.dart.setAnswer(channel, method, fromJson(json))
                    println("answer $channel $method: $json")
                } else {
                    val parts = line.split(Regex("\\s+"), limit = 3)
                    val reply = app.call(parts[0], parts[1], parts.getOrNull(2)?.let(::fromJson))
                    println("-> ${parts[0]} ${parts[1]}: $reply")
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
                app.idleUntil(300) { false }
                app.dart.calls.drop(printed).forEach { println("<- $it") }
                printed = app.dart.calls.size
            }
    }

    /** JSON as Flutter's standard codec gives it: Integer when it fits in 32 bits, else Long. */
    private fun fromJson(text: String): Any? = convert(JSONTokener(text).nextValue())

    private fun convert(value: Any?): Any? = when (value) {
        is JSONObject -> HashMap<String, Any?>().also { map -> value.keys().forEach { map[it] = convert(value.get(it)) } }
        is JSONArray -> ArrayList<Any?>().also { list -> for (i in 0 until value.length()) list.add(convert(value.get(i))) }
        is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
        JSONObject.NULL -> null
        else -> value
    }
}
