// Stand-in for the Bukkit API's BukkitTask: what the scheduler gives back for a task; the plug-in uses none of its members.
package org.bukkit.scheduler;

public interface BukkitTask {
}
