// Stand-in for the Bukkit API's PluginManager: registers a plug-in's listeners and disables plug-ins.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    void disablePlugin(Plugin plugin);
}
