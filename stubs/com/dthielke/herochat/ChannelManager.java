/*
 * Stand-in for Herochat's channel manager: finds the channel by its name.
 */
package com.dthielke.herochat;

public class ChannelManager {
	private final Channel channel;

	public ChannelManager(Channel channel) {
		this.channel = channel;
	}

	// null when there is no channel of that name
	public Channel getChannel(String name) {
		return channel.getName().equalsIgnoreCase(name) ? channel : null;
	}
}
