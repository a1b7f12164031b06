// Stand-in for the bStats metrics (stubs/): the statistics service is not rebuilt, so it sends nothing.
package org.java.bstats;

import org.bukkit.plugin.Plugin;

public class Metrics {

	public Metrics(Plugin plugin) {
	}
}
