// Stand-in for Flutter's engine (not served by any registry): the engine's set of plugins.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
