// Stand-in for Flutter's engine (not served by any registry): the messenger between the platform
// side and Dart. No codec: a message is the MethodCall itself, its values the Java objects that
// Flutter's standard codec gives on Android.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
