/*
 * Stand-in for Bukkit's static access to the server (the host, Minecraft, is not rebuilt here).
 */
package org.bukkit;

import java.util.logging.Logger;

public final class Bukkit {
	private static Server server;

	public static Server getServer() {
		return server;
	}

	public static void setServer(Server newServer) {
		server = newServer;
	}

	public static Logger getLogger() {
		return server.getLogger();
	}
}
