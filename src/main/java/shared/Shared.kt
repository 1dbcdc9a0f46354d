package shared

import android.app.Activity
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry

/**
 * What the scan plugin got from the engine, for the scan views it creates.
 */
class Shared {
    private var binding: ActivityPluginBinding? = null

    fun getBinding(): ActivityPluginBinding? = binding

    fun setBinding(binding: ActivityPluginBinding?) {
        this.binding = binding
    }

    fun getActivity(): Activity? = binding?.activity

    /**
     * The v2 embedding attaches plugins through bindings, so there is no registrar.
     */
    fun getRegistrar(): PluginRegistry.Registrar? = null

    companion object {
        val instance = Shared()
    }
}
