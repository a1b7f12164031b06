// Stand-in for Bukkit's Event (stubs/): each event class keeps its own HandlerList.
package org.bukkit.event;

public abstract class Event {

	public abstract HandlerList getHandlers();
}
