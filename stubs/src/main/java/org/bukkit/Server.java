// Stand-in for a Bukkit (CraftBukkit) server (stubs/): not a Minecraft server, only the host's part that
// xMC needs. Run it in a server folder: server.properties, one world, the plugins in plugins/, a main
// thread at 20 ticks a second, and a console whose lines run as console commands, printed to
// logs/latest.log as well. Console lines besides the plugins' commands: join NAME [PERMISSION...],
// chat NAME MESSAGE (a message starting with / is that player's command), quit NAME, stop.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server implements Runnable {

	private final Logger logger = Logger.getLogger("Minecraft");
	private final Properties properties = new Properties();
	private final List<World> worlds = new ArrayList<World>();
	private final Map<String, Player> players = new ConcurrentHashMap<String, Player>();
	private final CommandSender console = new CommandSender("CONSOLE", "*");
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final ServicesManager servicesManager = new ServicesManager();
	private final PluginManager pluginManager;
	private volatile boolean running = true;

	public static void main(String[] args) throws IOException {
		final Server server = new Server();
		server.getPluginManager().loadPlugins(new File("plugins"));
		Thread input = new Thread() {
			@Override
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						final String command = line;
						server.getScheduler().runTask(null, new Runnable() {
							@Override
							public void run() {
								server.dispatchCommand(server.getConsoleSender(), command);
							}
						});
					}
				} catch (IOException ex) {
				}
			}
		};
		input.setDaemon(true);
		input.start();
		server.run();
		System.exit(0);
	}

	/**
	 * a server in the working folder, with its log, settings and world; Bukkit.getServer() from now on
	 */
	public Server() throws IOException {
		Bukkit.setServer(this);
		new File("logs").mkdirs();
		final PrintStream log = new PrintStream(new FileOutputStream("logs/latest.log"), true, "UTF-8");
		logger.setUseParentHandlers(false);
		for (Handler handler : logger.getHandlers()) {
			logger.removeHandler(handler);
			handler.close();
		}
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				StringWriter text = new StringWriter();
				text.write(String.format("[%tT %s]: %s%n", record.getMillis(), record.getLevel(), record.getMessage().replaceAll("\u00a7.", "")));
				if (record.getThrown() != null)
					record.getThrown().printStackTrace(new PrintWriter(text));
				System.out.print(text);
				log.print(text);
			}
			@Override
			public void flush() {}
			@Override
			public void close() { log.close(); }
		});
		File file = new File("server.properties");
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
		}
		String[] defaults = {"online-mode", "true", "server-port", "25565", "server-ip", "", "max-players", "20", "level-name", "world", "level-seed", ""};
		for (int i = 0; i < defaults.length; i += 2) {
			if (!properties.containsKey(defaults[i]))
				properties.setProperty(defaults[i], defaults[i + 1]);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			properties.store(out, "Minecraft server properties");
		}
		String seed = properties.getProperty("level-seed");
		long levelSeed = new Random().nextLong();
		try {
			levelSeed = Long.parseLong(seed);
		} catch (NumberFormatException ex) {
			if (!seed.isEmpty())
				levelSeed = seed.hashCode();
		}
		worlds.add(new World(properties.getProperty("level-name"), levelSeed));
		pluginManager = new PluginManager(this);
		logger.info("Starting " + getName() + " stand-in version " + getBukkitVersion() + " on port " + getPort());
	}

	/**
	 * the main thread: 20 ticks a second until stop, then every plugin disabled
	 */
	@Override
	public void run() {
		logger.info("Done! Type join NAME [PERMISSION...], chat NAME MESSAGE, quit NAME, stop or a plugin's command");
		while (running) {
			long next = System.currentTimeMillis() + 50;
			scheduler.tick();
			for (World world : worlds)
				world.time++;
			try {
				Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
			} catch (InterruptedException ex) {
			}
		}
		logger.info("Stopping server");
		for (Plugin plugin : pluginManager.getPlugins())
			pluginManager.disablePlugin(plugin);
		scheduler.shutdown();
	}

	public void stop() {
		running = false;
	}

	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.trim().split(" +");
		String label = words[0].toLowerCase();
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		for (Plugin plugin : pluginManager.getPlugins()) {
			if (plugin.isEnabled() && plugin.getDescription().getCommands().contains(label))
				return ((JavaPlugin) plugin).onCommand(sender, new Command(label), label, args);
		}
		Player player = args.length > 0 ? players.get(args[0]) : null;
		if (sender != console) {
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
		} else if (label.equals("stop")) {
			stop();
		} else if (label.equals("join") && args.length > 0 && player == null) {
			player = new Player(args[0], Arrays.copyOfRange(args, 1, args.length));
			players.put(args[0], player);
			logger.info(args[0] + " joined the game");
			pluginManager.callEvent(new PlayerJoinEvent(player));
		} else if (label.equals("quit") && player != null) {
			players.remove(args[0]);
			logger.info(args[0] + " left the game");
			pluginManager.callEvent(new PlayerQuitEvent(player));
		} else if (label.equals("chat") && player != null && args.length > 1) {
			String message = commandLine.trim().split(" +", 3)[2];
			if (message.startsWith("/"))
				return dispatchCommand(player, message.substring(1));
			logger.info("<" + args[0] + "> " + message);
			pluginManager.callEvent(new AsyncPlayerChatEvent(player, message));
		} else {
			sender.sendMessage("Unknown command or player. Type join NAME [PERMISSION...], chat NAME MESSAGE, quit NAME or stop.");
			return false;
		}
		return true;
	}

	public Player getPlayer(String name) { return players.get(name); }

	public Player getPlayer(UUID id) {
		for (Player player : players.values()) {
			if (player.getUniqueId().equals(id))
				return player;
		}
		return null;
	}

	public OfflinePlayer getOfflinePlayer(String name) {
		return new OfflinePlayer(name, new Player(name).getUniqueId());
	}

	public OfflinePlayer getOfflinePlayer(UUID id) {
		Player player = getPlayer(id);
		return new OfflinePlayer(player == null ? null : player.getName(), id);
	}

	public World getWorld(String name) {
		for (World world : worlds) {
			if (world.getName().equals(name))
				return world;
		}
		return null;
	}

	public Logger getLogger() { return logger; }
	public String getName() { return "CraftBukkit"; }
	public String getServerName() { return "Unknown Server"; }
	public String getBukkitVersion() { return "1.16.5-R0.1-SNAPSHOT"; }
	public boolean getOnlineMode() { return Boolean.parseBoolean(properties.getProperty("online-mode")); }
	public int getPort() { return Integer.parseInt(properties.getProperty("server-port")); }
	public String getIp() { return properties.getProperty("server-ip"); }
	public int getMaxPlayers() { return Integer.parseInt(properties.getProperty("max-players")); }
	public List<World> getWorlds() { return worlds; }
	public Collection<? extends Player> getOnlinePlayers() { return players.values(); }
	public CommandSender getConsoleSender() { return console; }
	public BukkitScheduler getScheduler() { return scheduler; }
	public PluginManager getPluginManager() { return pluginManager; }
	public ServicesManager getServicesManager() { return servicesManager; }
}
