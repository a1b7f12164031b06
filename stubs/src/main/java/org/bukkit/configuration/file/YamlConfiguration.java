// Stand-in for Bukkit's YamlConfiguration (stubs/): a YAML file read with snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends ConfigurationSection {

	public YamlConfiguration() {
		super(new HashMap<String, Object>());
	}

	public void load(Reader reader) throws IOException {
		try {
			Object map = new Yaml().load(reader);
			values = map == null ? new HashMap<String, Object>() : (Map<?, ?>) map;
		} catch (RuntimeException ex) {
			throw new IOException("Invalid YAML: " + ex.getMessage(), ex);
		}
	}

	public void load(File file) throws IOException {
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			load(reader);
		}
	}

	public static YamlConfiguration loadConfiguration(Reader reader) {
		YamlConfiguration config = new YamlConfiguration();
		try {
			config.load(reader);
		} catch (IOException ex) {
			Bukkit.getServer().getLogger().log(Level.SEVERE, "Cannot load configuration", ex);
		}
		return config;
	}

	public static YamlConfiguration loadConfiguration(File file) {
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			return loadConfiguration(reader);
		} catch (IOException ex) {
			Bukkit.getServer().getLogger().log(Level.SEVERE, "Cannot load " + file, ex);
			return new YamlConfiguration();
		}
	}
}
