// Stand-in for Bukkit's BukkitTask (stubs/): a task of the scheduler stand-in.
package org.bukkit.scheduler;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitTask implements Runnable {

	private final int id;
	final Plugin plugin;
	private final Runnable task;
	long next;
	final long period;
	final boolean async;

	BukkitTask(int id, Plugin plugin, Runnable task, long next, long period, boolean async) {
		this.id = id;
		this.plugin = plugin;
		this.task = task;
		this.next = next;
		this.period = period;
		this.async = async;
	}

	public int getTaskId() { return id; }

	@Override
	public void run() {
		try {
			task.run();
		} catch (Throwable ex) {
			Bukkit.getServer().getLogger().log(Level.WARNING, "Task #" + id + " for " + (plugin == null ? "the server" : plugin.getName()) + " generated an exception", ex);
		}
	}
}
