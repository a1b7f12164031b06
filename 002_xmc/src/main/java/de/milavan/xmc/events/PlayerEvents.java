package de.milavan.xmc.events;

import de.milavan.xmc.XCore;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerEvents implements Listener {

	private XCore main;

	public PlayerEvents(XCore main) {
		this.main = main;
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		if (this.main.getClient() != null)
			this.main.getClient().processPlayerJoin(event.getPlayer());
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		if (this.main.getClient() != null)
			this.main.getClient().processPlayerQuit(event.getPlayer());
	}

	@EventHandler
	public void onChat(AsyncPlayerChatEvent event) {
		if (this.main.getClient() != null)
			this.main.getClient().sendChatAppend(event.getPlayer(), event.getMessage(), null);
	}
}
