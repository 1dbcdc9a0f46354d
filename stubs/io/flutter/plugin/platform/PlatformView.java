// Stand-in for Flutter's engine (not served by any registry): an Android view embedded in Flutter.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
