// Stand-in for Bukkit's HandlerList (stubs/): the listener methods registered for one event type.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class HandlerList {

	private final List<Object[]> handlers = new CopyOnWriteArrayList<Object[]>();

	public void register(Plugin plugin, Listener listener, Method method) {
		handlers.add(new Object[] {plugin, listener, method});
	}

	public void call(Event event) {
		for (Object[] handler : handlers) {
			if (!((Plugin) handler[0]).isEnabled())
				continue;
			try {
				((Method) handler[2]).invoke(handler[1], event);
			} catch (Exception ex) {
				Bukkit.getServer().getLogger().log(java.util.logging.Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + ((Plugin) handler[0]).getName(), ex);
			}
		}
	}
}
