// Stand-in for Bukkit's PluginDescriptionFile (stubs/): a plugin's plugin.yml.
package org.bukkit.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

public class PluginDescriptionFile {

	private final ConfigurationSection yml;

	public PluginDescriptionFile(ConfigurationSection yml) {
		this.yml = yml;
	}

	public String getName() { return yml.getString("name"); }
	public String getMain() { return yml.getString("main"); }
	public String getVersion() { return yml.getString("version"); }
	public String getDescription() { return yml.getString("description"); }
	public List<String> getDepend() { return yml.getStringList("depend"); }
	public List<String> getSoftDepend() { return yml.getStringList("softdepend"); }

	public List<String> getAuthors() {
		List<String> authors = yml.getStringList("author");
		authors.addAll(yml.getStringList("authors"));
		return authors;
	}

	public Set<?> getCommands() {
		Object commands = yml.get("commands");
		return commands instanceof Map ? ((Map<?, ?>) commands).keySet() : java.util.Collections.emptySet();
	}
}
