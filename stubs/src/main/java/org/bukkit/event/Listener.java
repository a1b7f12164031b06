// Stand-in for Bukkit's Listener (stubs/): a class with @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
