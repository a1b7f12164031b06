// Stand-in for the Vault API's Permission (stubs/): a permissions plugin provides it through the
// server's services manager.
package net.milkbowl.vault.permission;

import org.bukkit.OfflinePlayer;

public abstract class Permission {

	public abstract boolean playerHas(String world, String player, String permission);

	public boolean playerHas(String world, OfflinePlayer player, String permission) {
		return playerHas(world, player.getName(), permission);
	}
}
