package de.milavan.xmc.object;

import de.milavan.xmc.XCore;
import de.milavan.xmc.versioncheck.VersionCheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.json.JSONObject;

public class XUtil {

	private static YamlConfiguration messages = null;

	/**
	 * xmanager permissions of a user and of every member, asked by xManager
	 */
	private static final List<String> USER_PERMISSIONS = Arrays.asList("xmanager.web.server.show", "xmanager.web.server.console", "xmanager.web.server.settings", "xmanager.web.server.plugins", "xmanager.web.server.logs");
	private static final List<String> BASIC_PERMISSIONS = Arrays.asList("xmanager.web.chat", "xmanager.web.chat.color", "xmanager.web.server.automember");

	private static final List<String> TEXT_FILES = Arrays.asList("yml", "yaml", "txt", "properties", "json", "conf", "cfg", "log");

	/**
	 * load messages.yml from the plugin jar
	 */
	public static void setup() {
		messages = YamlConfiguration.loadConfiguration(new InputStreamReader(XCore.getInstance().getResource("messages.yml"), StandardCharsets.UTF_8));
	}

	public static String getMessage(String key) {
		return messages.getString(key, key);
	}

	public static String replaceColorCodes(String text) {
		return ChatColor.translateAlternateColorCodes('&', text);
	}

	public static void sendFileMessage(CommandSender sender, String key) {
		sendCommandInfo(sender, ChatColor.GREEN + XCore.PLUGIN_NAME + ChatColor.WHITE + getMessage(key));
	}

	public static void sendCommandInfo(CommandSender sender, String text) {
		sender.sendMessage(replaceColorCodes(text));
	}

	public static void sendCommandUsage(CommandSender sender, String text) {
		sendCommandInfo(sender, ChatColor.GREEN + XCore.PLUGIN_NAME + ChatColor.RED + text);
	}

	public static void info(String text) {
		Bukkit.getServer().getLogger().info(XCore.PLUGIN_NAME + text);
	}

	public static void warning(String text) {
		Bukkit.getServer().getLogger().warning(XCore.PLUGIN_NAME + text);
	}

	public static void severe(String text) {
		Bukkit.getServer().getLogger().severe(XCore.PLUGIN_NAME + text);
	}

	public static void severe(String text, Throwable ex) {
		Bukkit.getServer().getLogger().log(Level.SEVERE, XCore.PLUGIN_NAME + text, ex);
	}

	/**
	 * a main server needs its license file
	 * @return
	 */
	public static boolean checkLicense() {
		return new File(XCore.getInstance().getDataFolder(), "license.lic").isFile();
	}

	public static void updateCheck(XCore main) {
		int newest = VersionCheck.getVersionRoot(VersionCheck.XType.xMC).getHighestNode().getBuild();
		if (newest > XCore.BUILD)
			warning("There is a newer version of xMC available: Build " + newest);
		else
			info("xMC is up to date");
	}

	/**
	 * the server folder, which holds server.properties, logs and plugins
	 * @param plugin
	 * @return
	 */
	public static File getGamesFolder(Plugin plugin) {
		return plugin.getDataFolder().getAbsoluteFile().getParentFile().getParentFile();
	}

	public static String getFileToString(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			return null;
		}
	}

	public static void setStringToFile(File file, String text) {
		try {
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException ex) {
			severe("Unable to write " + file, ex);
		}
	}

	/**
	 * a text file that can be shown in xManager
	 * @param file
	 * @return
	 */
	public static boolean isValidStringFile(File file) {
		String name = file.getName();
		return TEXT_FILES.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
	}

	/**
	 * the text of xManager's editor, escaped with \, back to the file's text
	 * @param string
	 * @return
	 */
	public static String deconvertJsonString(String string) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (c == '\\' && i + 1 < string.length()) {
				c = string.charAt(++i);
				c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
			}
			text.append(c);
		}
		return text.toString();
	}

	/**
	 * unpack a .gz file
	 * @param file
	 * @return the unpacked file, null when unreadable
	 */
	public static File unGZipIt(File file) {
		try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
			File unpacked = File.createTempFile(file.getName(), ".log");
			unpacked.deleteOnExit();
			Files.copy(in, unpacked.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return unpacked;
		} catch (IOException ex) {
			severe("Unable to unpack " + file, ex);
			return null;
		}
	}

	public static String listToString(List<String> list) {
		return String.join(", ", list);
	}

	/**
	 * server.properties as json
	 * @param file
	 * @return
	 */
	public static JSONObject getSettingsToJson(File file) {
		JSONObject json = new JSONObject();
		Properties settings = loadProperties(file);
		for (String key : settings.stringPropertyNames())
			json.put(key, settings.getProperty(key));
		return json;
	}

	/**
	 * write the json's settings to server.properties, keeping the others
	 * @param file
	 * @param json
	 */
	public static void setSettingsToFile(File file, JSONObject json) {
		Properties settings = loadProperties(file);
		for (String key : json.keySet())
			settings.setProperty(key, String.valueOf(json.get(key)));
		try (OutputStream out = new FileOutputStream(file)) {
			settings.store(out, "Minecraft server properties");
		} catch (IOException ex) {
			severe("Unable to write " + file, ex);
		}
	}

	private static Properties loadProperties(File file) {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			settings.load(in);
		} catch (IOException ex) {
			severe("Unable to read " + file, ex);
		}
		return settings;
	}

	/**
	 * run a console command on the server's main thread
	 * @param plugin
	 * @param command
	 */
	public static void dispatchCommandSync(Plugin plugin, final String command) {
		Bukkit.getServer().getScheduler().runTask(plugin, new Runnable() {
			@Override
			public void run() {
				Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), command);
			}
		});
	}

	public static boolean enablePlugin(Plugin plugin) {
		if (plugin == null || plugin.isEnabled())
			return false;
		Bukkit.getPluginManager().enablePlugin(plugin);
		return plugin.isEnabled();
	}

	public static boolean disablePlugin(Plugin plugin) {
		if (plugin == null || !plugin.isEnabled())
			return false;
		Bukkit.getPluginManager().disablePlugin(plugin);
		return !plugin.isEnabled();
	}

	public static List<String> getUserPermissionList() {
		return USER_PERMISSIONS;
	}

	public static List<String> getBasicPermissionList() {
		return BASIC_PERMISSIONS;
	}

	/**
	 * compare the server's bukkit version by its numbers: 1.9 is older than 1.13
	 * @param version
	 * @return
	 */
	public static boolean isBukkitVersionNewerAs(String version) {
		String[] server = Bukkit.getServer().getBukkitVersion().split("-")[0].split("\\.");
		String[] other = version.split("\\.");
		for (int i = 0; i < Math.max(server.length, other.length); i++) {
			int a = i < server.length ? Integer.parseInt(server[i]) : 0;
			int b = i < other.length ? Integer.parseInt(other[i]) : 0;
			if (a != b)
				return a > b;
		}
		return false;
	}

	/**
	 * the server-ip the server is bound to, else this host's address
	 * @return
	 */
	public static String getPublicIP() {
		String ip = Bukkit.getServer().getIp();
		if (ip != null && !ip.isEmpty())
			return ip;
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (IOException ex) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
