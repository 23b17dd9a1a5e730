/*
 * Stand-in for Bukkit's JavaPlugin: the base of a plugin's main class, with its data folder and
 * its config.yml, whose defaults are the config.yml bundled with the plugin.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
	private File dataFolder;
	private FileConfiguration config;

	// Called by the server before onEnable.
	public final void setDataFolder(File folder) {
		dataFolder = folder;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	private File configFile() {
		return new File(dataFolder, "config.yml");
	}

	public Server getServer() {
		return Bukkit.getServer();
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml")) {
				File file = configFile();
				config = new FileConfiguration(file.exists() ? Files.readString(file.toPath()) : "",
						defaults == null ? "" : new String(defaults.readAllBytes(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new IllegalStateException("Could not load config.yml", e);
			}
		}
		return config;
	}

	// Writes the bundled config.yml to the data folder only when none is there.
	public void saveDefaultConfig() {
		File file = configFile();
		if (file.exists())
			return;
		try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml")) {
			dataFolder.mkdirs();
			Files.copy(defaults, file.toPath());
		} catch (IOException e) {
			Bukkit.getLogger().log(Level.SEVERE, "Could not save " + file, e);
		}
	}

	public void saveConfig() {
		File file = configFile();
		try {
			dataFolder.mkdirs();
			Files.writeString(file.toPath(), getConfig().saveToString());
		} catch (IOException e) {
			Bukkit.getLogger().log(Level.SEVERE, "Could not save config to " + file, e);
		}
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
