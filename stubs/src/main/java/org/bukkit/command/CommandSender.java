// Stand-in for Bukkit's CommandSender (stubs/): the console or a player, with the permissions it holds.
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;

public class CommandSender {

	private final String name;
	private final Set<String> permissions;

	public CommandSender(String name, String... permissions) {
		this.name = name;
		this.permissions = new HashSet<String>(Arrays.asList(permissions));
	}

	public String getName() { return name; }

	public boolean hasPermission(String permission) {
		return permissions.contains("*") || permissions.contains(permission);
	}

	public void sendMessage(String message) {
		Bukkit.getServer().getLogger().info(message);
	}
}
