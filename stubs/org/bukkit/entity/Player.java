/*
 * Stand-in for Bukkit's Player: a command sender that is a player on the server.
 */
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
}
