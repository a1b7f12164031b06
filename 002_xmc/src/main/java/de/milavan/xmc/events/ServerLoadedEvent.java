package de.milavan.xmc.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * called once the server has loaded, for xMC's add-on plugins
 */
public class ServerLoadedEvent extends Event {

	private static final HandlerList handlers = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}
}
