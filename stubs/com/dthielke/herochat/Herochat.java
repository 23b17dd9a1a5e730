/*
 * Stand-in for the Herochat plugin (another server plugin, not rebuilt here): one chat channel,
 * registered with the stand-in server as "Herochat" only when it is started with a channel.
 */
package com.dthielke.herochat;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class Herochat implements Plugin {
	private final ChannelManager channelManager;

	public Herochat(Channel channel) {
		channelManager = new ChannelManager(channel);
	}

	public static ChannelManager getChannelManager() {
		return ((Herochat) Bukkit.getServer().getPluginManager().getPlugin("Herochat")).channelManager;
	}
}
