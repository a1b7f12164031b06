// Stand-in for Bukkit's PluginManager (stubs/): loads the jars in plugins/ by their plugin.yml,
// switches plugins on and off, and passes events to the listeners that plugins register.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

	private final Server server;
	private final Logger logger;
	private final Map<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();

	public PluginManager(Server server) {
		this.server = server;
		this.logger = server.getLogger();
	}

	/**
	 * load a plugin from its jar (or classes folder) and its plugin.yml
	 */
	public Plugin loadPlugin(File file) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
		URL yml = loader.findResource("plugin.yml");
		if (yml == null)
			throw new IOException(file + " holds no plugin.yml");
		PluginDescriptionFile description;
		try (Reader reader = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
			description = new PluginDescriptionFile(YamlConfiguration.loadConfiguration(reader));
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).newInstance();
		plugin.init(server, description, new File("plugins", description.getName()), loader);
		plugins.put(description.getName(), plugin);
		return plugin;
	}

	public void loadPlugins(File folder) {
		folder.mkdirs();
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			try {
				if (file.getName().endsWith(".jar"))
					loadPlugin(file);
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Could not load '" + file + "'", ex);
			}
		}
		for (Plugin plugin : getPlugins())
			enablePlugin(plugin);
	}

	public void enablePlugin(Plugin plugin) {
		if (plugin.isEnabled())
			return;
		for (String depend : plugin.getDescription().getDepend()) {
			if (!plugins.containsKey(depend)) {
				logger.severe("Could not enable " + plugin.getName() + ": unknown dependency " + depend);
				return;
			}
		}
		List<String> depends = new ArrayList<String>(plugin.getDescription().getDepend());
		depends.addAll(plugin.getDescription().getSoftDepend());
		for (String depend : depends) {
			if (plugins.containsKey(depend))
				enablePlugin(plugins.get(depend));
		}
		logger.info("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
		try {
			((JavaPlugin) plugin).setEnabled(true);
		} catch (Throwable ex) {
			logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), ex);
		}
	}

	public void disablePlugin(Plugin plugin) {
		if (!plugin.isEnabled())
			return;
		logger.info("[" + plugin.getName() + "] Disabling " + plugin.getName());
		try {
			((JavaPlugin) plugin).setEnabled(false);
		} catch (Throwable ex) {
			logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), ex);
		}
		server.getScheduler().cancelTasks(plugin);
	}

	public Plugin getPlugin(String name) { return plugins.get(name); }
	public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

	public void registerEvents(Listener listener, Plugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterTypes().length != 1)
				continue;
			try {
				method.setAccessible(true);
				((HandlerList) method.getParameterTypes()[0].getMethod("getHandlerList").invoke(null)).register(plugin, listener, method);
			} catch (Exception ex) {
				logger.log(Level.SEVERE, plugin.getName() + " could not register " + method, ex);
			}
		}
	}

	public void callEvent(Event event) {
		event.getHandlers().call(event);
	}
}
