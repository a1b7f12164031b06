package de.milavan.xmc;

import de.milavan.xmc.object.XUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class SettingManager {

	private static SettingManager instance = null;

	private File configFile = null;
	private YamlConfiguration config = null;
	private File uuidFile = null;

	public static SettingManager getInstance() {
		if (instance == null)
			instance = new SettingManager();
		return instance;
	}

	/**
	 * write the default config.yml to the data folder and load it
	 * @param main
	 */
	public void setup(XCore main) {
		main.getDataFolder().mkdirs();
		this.configFile = new File(main.getDataFolder(), "config.yml");
		this.uuidFile = new File(main.getDataFolder(), XCore.isOSWindows() ? "uuid.txt" : ".uuid.txt");
		if (!this.configFile.exists()) {
			try (InputStream in = main.getResource("config.yml")) {
				Files.copy(in, this.configFile.toPath());
			} catch (IOException ex) {
				XUtil.severe("Unable to write config.yml", ex);
			}
		}
		this.reload();
	}

	public void reload() {
		this.config = YamlConfiguration.loadConfiguration(this.configFile);
	}

	public ConfigurationSection getXManagerSection() {
		return this.config.getConfigurationSection("xmanager");
	}

	/**
	 * the xManager address, null when the connection is disabled or the address is no URI
	 * @return
	 */
	public URI getXManagerURI() {
		if (!this.getXManagerSection().getBoolean("enable", true))
			return null;
		try {
			return new URI(this.getXManagerSection().getString("address"));
		} catch (Exception ex) {
			XUtil.severe("Invalid xManager address in config.yml: " + this.getXManagerSection().getString("address"));
			return null;
		}
	}

	/**
	 * this server's uuid, made and saved when missing
	 * @return
	 */
	public UUID getXManagerUUID() {
		try {
			return UUID.fromString(XUtil.getFileToString(this.uuidFile).trim());
		} catch (Exception ex) {
			UUID uuid = UUID.randomUUID();
			XUtil.setStringToFile(this.uuidFile, uuid.toString());
			return uuid;
		}
	}

	/**
	 * throws when a .yml file does not parse
	 * @param file
	 * @throws Exception
	 */
	public static void isConfigValid(File file) throws Exception {
		if (file.getName().endsWith(".yml"))
			new YamlConfiguration().load(file);
	}
}
