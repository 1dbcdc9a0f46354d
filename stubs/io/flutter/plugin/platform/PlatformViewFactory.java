// Stand-in for Flutter's engine (not served by any registry): creates the platform views of a type.
package io.flutter.plugin.platform;

import android.content.Context;

public abstract class PlatformViewFactory {
    public abstract PlatformView create(Context context, int viewId, Object args);
}
