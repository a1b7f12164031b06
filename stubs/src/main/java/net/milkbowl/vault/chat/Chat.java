// Stand-in for the Vault API's Chat (stubs/): a permissions or chat plugin provides it through the
// server's services manager.
package net.milkbowl.vault.chat;

import org.bukkit.entity.Player;

public abstract class Chat {

	public abstract String getPlayerPrefix(Player player);
}
