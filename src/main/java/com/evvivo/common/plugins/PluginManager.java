package com.evvivo.common.plugins;

/**
 * Hands plugins to the SDK; a registered plugin gets every camera frame until it is removed.
 */
public interface PluginManager {
    /**
     * Plugins receive frames in the order they were registered.
     */
    void registerPlugin(Plugin plugin);

    void removePlugin(Plugin plugin);
}
