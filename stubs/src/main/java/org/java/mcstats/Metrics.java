// Stand-in for the MCStats metrics (stubs/): the statistics service is not rebuilt, so it sends nothing.
package org.java.mcstats;

import org.bukkit.plugin.Plugin;

public class Metrics {

	public Metrics(Plugin plugin) {
	}

	public boolean start() {
		return true;
	}
}
