// Stand-in for Flutter's engine and the app's Dart side (neither is served by any registry): the
// engine's messenger, and the Dart code of the app, which sends method calls to the plugins,
// answers their calls to Dart with the answers it is given, and keeps every call they send.
// As in Flutter, messages and replies pass on the main thread only.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** A call that a plugin sent to Dart. */
    public static class Call {
        public final String channel;
        public final String method;
        public final Object arguments;

        Call(String channel, MethodCall call) {
            this.channel = channel;
            this.method = call.method;
            this.arguments = call.arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    /** What Dart gets back for one of its calls: success, error or notImplemented, once. */
    public static class Reply implements MethodChannel.Result {
        public String kind;
        public Object value;
        public String errorCode;
        public String errorMessage;

        public boolean isDone() {
            return kind != null;
        }

        private void reply(String kind, Object value, String errorCode, String errorMessage) {
            ensureMainThread();
            if (isDone()) {
                throw new IllegalStateException("Reply already submitted");
            }
            this.kind = kind;
            this.value = value;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        @Override
        public void success(Object result) {
            reply("success", result, null, null);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            reply("error", errorDetails, errorCode, errorMessage);
        }

        @Override
        public void notImplemented() {
            reply("notImplemented", null, null, null);
        }

        @Override
        public String toString() {
            if (!isDone()) return "(no reply yet)";
            return "error".equals(kind) ? "error " + errorCode + " " + errorMessage : kind + " " + value;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, Object> answers = new HashMap<>();
    public final List<Call> calls = new ArrayList<>();

    private static void ensureMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Methods marked with @UiThread must be executed on the main thread. Current thread: "
                    + Thread.currentThread().getName());
        }
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        ensureMainThread();
        calls.add(new Call(channel, call));
        if (callback == null) {
            return;
        }
        String key = channel + " " + call.method;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (answers.containsKey(key)) {
                callback.success(answers.get(key));
            } else {
                callback.notImplemented();
            }
        });
    }

    /** Dart's answer to the plugins' calls of this method on this channel. */
    public void setAnswer(String channel, String method, Object answer) {
        answers.put(channel + " " + method, answer);
    }

    /** Dart calls a method on a channel; an exception in the handler becomes an "error" reply. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        ensureMainThread();
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            // Told apart from a plugin's notImplemented here; Dart sees both as a missing plugin.
            reply.reply("noHandler", null, null, null);
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            Log.e("DartExecutor", "Failed to handle method call", e);
            if (!reply.isDone()) {
                reply.error("error", e.getMessage(), Log.getStackTraceString(e));
            }
        }
        return reply;
    }
}
