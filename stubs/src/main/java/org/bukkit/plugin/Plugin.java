// Stand-in for the Bukkit API's Plugin: the type by which the server takes a plug-in.
package org.bukkit.plugin;

public interface Plugin {
}
