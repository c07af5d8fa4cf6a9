package com.evvivo.common.plugins.internal;

import com.evvivo.common.jni.internal.NativeBinding;
import com.evvivo.common.plugins.Plugin;
import com.evvivo.common.plugins.PluginManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the registered plugins for the camera's frames and registers each with the native core,
 * which calls their lifecycle and update hooks.
 */
public class PluginManagerInternal extends NativeBinding implements PluginManager {
    /**
     * Copy-on-write: the camera thread iterates a snapshot while plugins are added or removed
     * elsewhere.
     */
    private final List<Plugin> plugins = new CopyOnWriteArrayList<Plugin>();

    public PluginManagerInternal(long nativeSDKPtr) {
        createNative();
        setNativeSDK(nativeSDKPtr);
    }

    /**
     * A plugin that is already registered is not added again.
     */
    @Override
    public void registerPlugin(Plugin plugin) {
        // contains uses equals, so equal plugins count as one registration.
        if (!plugins.contains(plugin)) {
            plugins.add(plugin);
            registerPluginInCore(plugin);
        }
    }

    @Override
    public void removePlugin(Plugin plugin) {
        // The core is told only if the plugin was in the list; unknown plugins are ignored.
        if (plugins.remove(plugin)) {
            removePluginFromCore(plugin);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Plugin> getPlugins() {
        return plugins;
    }

    @Override
    protected native void createNative();

    @Override
    protected native void destroyNative();

    private native void setNativeSDK(long nativeSDKPtr);

    private native void registerPluginInCore(Plugin plugin);

    private native void removePluginFromCore(Plugin plugin);
}
