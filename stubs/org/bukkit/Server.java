/*
 * Stand-in for the Bukkit server (the host, Minecraft, is not rebuilt here): a console program that
 * loads the plugin named by plugin.yml, runs its commands for typed players, lets ticks pass for
 * its timer tasks, and prints what players are sent, what is broadcast and what is logged.
 *
 * Console lines: NAME /tradeads ARGS... (as player NAME), /tradeads ARGS... (as the console),
 * op NAME, tick N (20 ticks a second), stop. Start option: --herochat NAME NICK COLOUR runs the
 * Herochat stand-in with that channel.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import com.dthielke.herochat.Channel;
import com.dthielke.herochat.Herochat;

public class Server {
	private record Task(Runnable runnable, long firstTick, long period) {
	}

	private final PrintStream out;
	private final Logger logger = Logger.getAnonymousLogger();
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, Command> commands = new HashMap<>();
	private final Map<String, String> permissionDefaults = new HashMap<>();
	private final Set<String> operators = new HashSet<>();
	private final List<Task> tasks = new ArrayList<>();
	private long currentTick;
	private JavaPlugin plugin;

	public Server(PrintStream out) {
		this.out = out;
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				print("[log " + record.getLevel() + "] " + record.getMessage() + (record.getThrown() == null ? "" : ": " + record.getThrown()));
			}

			public void flush() {
			}

			public void close() {
			}
		});
		Bukkit.setServer(this);
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(System.out);
		if (args.length == 4 && args[0].equals("--herochat"))
			server.runHerochat(args[1], args[2], ChatColor.valueOf(args[3].toUpperCase()));
		server.enable(new File("target/server/plugins"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine())
			server.dispatch(line);
		server.disable();
	}

	public void runHerochat(String name, String nick, ChatColor color) {
		pluginManager.registerPlugin("Herochat", new Herochat(new Channel(name, nick, color)));
	}

	// Loads the plugin that plugin.yml names, with its data folder in pluginsFolder, and enables it.
	@SuppressWarnings("unchecked")
	public JavaPlugin enable(File pluginsFolder) throws Exception {
		Map<String, Object> description;
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
		declared.forEach((name, command) -> commands.put(name.toLowerCase(), new Command(String.valueOf(command.get("usage")))));
		Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
		permissions.forEach((name, permission) -> permissionDefaults.put(name, String.valueOf(permission.get("default"))));
		String name = (String) description.get("name");
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.setDataFolder(new File(pluginsFolder, name));
		pluginManager.registerPlugin(name, plugin);
		plugin.onEnable();
		return plugin;
	}

	public void disable() {
		plugin.onDisable();
	}

	// One console line
	public void dispatch(String line) {
		String[] words = line.trim().split("\\s+");
		try {
			if (words[0].startsWith("/"))
				command(new Sender("console"), words);
			else if (words.length > 1 && words[1].startsWith("/"))
				command(new OnlinePlayer(words[0]), Arrays.copyOfRange(words, 1, words.length));
			else if (words.length == 2 && words[0].equals("op")) {
				operators.add(words[1]);
				print("[server] " + words[1] + " is now an operator");
			} else if (words.length == 2 && words[0].equals("tick"))
				tick(Long.parseLong(words[1]));
			else if (!words[0].isEmpty())
				print("[server] Lines: NAME /COMMAND ARGS..., /COMMAND ARGS..., op NAME, tick N, stop");
		} catch (NumberFormatException e) {
			print("[server] Not a number of ticks: " + words[1]);
		}
	}

	// As Bukkit does: the plugin's onCommand, and the usage line when it returns false
	private void command(CommandSender sender, String[] words) {
		String label = words[0].substring(1);
		Command command = commands.get(label.toLowerCase());
		if (command == null) {
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
			return;
		}
		try {
			if (!plugin.onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length)))
				sender.sendMessage(command.getUsage().replace("<command>", label));
		} catch (RuntimeException e) {
			sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
			logger.log(Level.SEVERE, "Exception executing command '" + label + "'", e);
		}
	}

	private void tick(long ticks) {
		for (long i = 0; i < ticks; i++) {
			currentTick++;
			for (Task task : new ArrayList<>(tasks))
				if (currentTick >= task.firstTick() && (currentTick - task.firstTick()) % task.period() == 0) {
					try {
						task.runnable().run();
					} catch (RuntimeException e) {
						logger.log(Level.WARNING, "A task generated an exception", e);
					}
				}
		}
	}

	public void schedule(Runnable runnable, long delay, long period) {
		tasks.add(new Task(runnable, currentTick + Math.max(delay, 1), Math.max(period, 1)));
	}

	public Logger getLogger() {
		return logger;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public void broadcastMessage(String message) {
		print("[broadcast] " + message);
	}

	// A line of the console's output, marked with who got it
	public void print(String line) {
		out.println(line);
	}

	// The console, which holds every permission
	private class Sender implements CommandSender {
		private final String name;

		Sender(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public boolean hasPermission(String permission) {
			return true;
		}

		public void sendMessage(String message) {
			print("[" + name + "] " + message);
		}
	}

	// A player, whose permissions follow plugin.yml's defaults: true for everyone, op for operators
	private class OnlinePlayer extends Sender implements Player {
		OnlinePlayer(String name) {
			super(name);
		}

		public boolean hasPermission(String permission) {
			String value = permissionDefaults.getOrDefault(permission, "op");
			return value.equals("true") || value.equals("op") && operators.contains(getName());
		}
	}
}
