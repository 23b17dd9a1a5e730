/*
 * Stand-in for Bukkit's PluginManager: the plugins the server runs, by name.
 */
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

public class PluginManager {
	private final Map<String, Plugin> plugins = new HashMap<>();

	// null when no plugin of that name is running
	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	public void registerPlugin(String name, Plugin plugin) {
		plugins.put(name, plugin);
	}
}
