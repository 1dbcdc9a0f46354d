package com.example.qianer_channel

import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app as a user does (MainActivity under Robolectric) and talks to its plugins as the
 * Dart side does, through the Flutter stand-in in stubs/.
 */
class AppDriver(intent: Intent? = null) {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    val dart: DartExecutor get() = activity.flutterEngine.dartExecutor

    /** Dart calls the method; the main looper runs until the reply comes, or the time is up. */
    fun call(channel: String, method: String, args: Any? = null, millis: Long = 10_000): DartExecutor.Reply {
        val reply = dart.invokeMethod(channel, method, args)
        idleUntil(millis) { reply.isDone }
        return reply
    }

    /** Runs the main looper, giving background threads time, until done or the time is up. */
    fun idleUntil(millis: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return done()
    }

    /** The calls the plugins sent to Dart with this method name. */
    fun callsTo(method: String): List<DartExecutor.Call> = dart.calls.filter { it.method == method }
}
