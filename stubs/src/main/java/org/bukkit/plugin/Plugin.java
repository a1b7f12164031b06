// Stand-in for Bukkit's Plugin (stubs/): what the server and other plugins see of a plugin.
package org.bukkit.plugin;

import java.io.File;

public interface Plugin {

	String getName();
	boolean isEnabled();
	PluginDescriptionFile getDescription();
	File getDataFolder();
}
