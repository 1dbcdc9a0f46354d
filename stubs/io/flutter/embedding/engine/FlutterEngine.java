// Stand-in for Flutter's engine (not served by any registry): holds the messenger, attaches the
// plugins to itself and to the activity, and shows the platform views that Dart creates.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final Map<String, PlatformViewFactory> viewFactories = new HashMap<>();
    private final Map<Integer, PlatformView> platformViews = new HashMap<>();
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private ActivityBinding activityBinding;

    private static class ActivityBinding implements ActivityPluginBinding {
        final Activity activity;
        final List<RequestPermissionsResultListener> listeners = new ArrayList<>();

        ActivityBinding(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            listeners.remove(listener);
        }
    }

    public FlutterEngine(Context context) {
        // A second factory for the same view type replaces the first here and the call returns
        // false, while Flutter keeps the first factory and rejects the second.
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor,
                (viewType, factory) -> viewFactories.put(viewType, factory) == null);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        // Adding the same plugin twice attaches it twice here, while Flutter skips a plugin whose
        // class is already registered.
        return plugin -> {
            plugins.add(plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        };
    }

    public void attachToActivity(Activity activity) {
        activityBinding = new ActivityBinding(activity);
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public void detachFromActivity() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        activityBinding = null;
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        if (activityBinding != null) {
            for (RequestPermissionsResultListener listener : new ArrayList<>(activityBinding.listeners)) {
                handled |= listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        return handled;
    }

    /** Dart creates a platform view: the factory of its type makes it and the activity shows it. */
    public PlatformView createPlatformView(String viewType, int viewId, Object args) {
        Activity activity = activityBinding.getActivity();
        // An unregistered view type fails here with a NullPointerException, while Flutter throws
        // an IllegalStateException naming the type.
        PlatformView view = viewFactories.get(viewType).create(activity, viewId, args);
        platformViews.put(viewId, view);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view.getView(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public void disposePlatformView(int viewId) {
        PlatformView view = platformViews.remove(viewId);
        ((ViewGroup) view.getView().getParent()).removeView(view.getView());
        view.dispose();
    }
}
