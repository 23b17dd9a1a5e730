/*
 * Stand-in for Bukkit's BukkitRunnable: a task that the server's scheduler runs on its ticks.
 */
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
	// Runs the task delay ticks from now (on the next tick for 0), then every period ticks.
	public void runTaskTimer(Plugin plugin, long delay, long period) {
		Bukkit.getServer().schedule(this, delay, period);
	}
}
