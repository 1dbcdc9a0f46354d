// Stand-in for Flutter's engine (not served by any registry): the listener types of the plugin API.
package io.flutter.plugin.common;

public interface PluginRegistry {
    interface Registrar {
        Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
