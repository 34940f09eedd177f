// Stand-in for the Bukkit API's Server: the members that the plug-in calls on the server it runs in.
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.PluginManager;

public interface Server {
    ConsoleCommandSender getConsoleSender();

    PluginManager getPluginManager();

    boolean dispatchCommand(CommandSender sender, String commandLine);
}
