/*
 * Stand-in for a Herochat channel: its name, nick and colour, and announcements printed on the
 * stand-in server's console marked with the channel's name.
 */
package com.dthielke.herochat;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

public class Channel {
	private final String name;
	private final String nick;
	private final ChatColor color;

	public Channel(String name, String nick, ChatColor color) {
		this.name = name;
		this.nick = nick;
		this.color = color;
	}

	public String getName() {
		return name;
	}

	public String getNick() {
		return nick;
	}

	public ChatColor getColor() {
		return color;
	}

	public void announce(String message) {
		Bukkit.getServer().print("[channel " + name + "] " + message);
	}
}
