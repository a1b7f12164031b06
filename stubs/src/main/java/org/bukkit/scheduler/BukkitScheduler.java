// Stand-in for Bukkit's BukkitScheduler (stubs/): tasks run on the server's main thread at 20 ticks
// a second, or on other threads at the same ticks.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

	private final List<BukkitTask> tasks = new CopyOnWriteArrayList<BukkitTask>();
	private final ExecutorService async = Executors.newCachedThreadPool();
	private static final AtomicInteger ids = new AtomicInteger();
	private volatile long tick = 0;

	public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 0); }
	public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1, false); }
	public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, period, false); }
	public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, period, true); }

	private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period, boolean async) {
		BukkitTask scheduled = new BukkitTask(ids.incrementAndGet(), plugin, task, tick + Math.max(1, delay), period, async);
		tasks.add(scheduled);
		return scheduled;
	}

	public void cancelTask(int id) {
		for (BukkitTask task : tasks) {
			if (task.getTaskId() == id)
				tasks.remove(task);
		}
	}

	public void cancelTasks(Plugin plugin) {
		for (BukkitTask task : tasks) {
			if (task.plugin == plugin)
				tasks.remove(task);
		}
	}

	/**
	 * one tick of the main thread: runs the tasks that are due
	 */
	public void tick() {
		tick++;
		for (BukkitTask task : tasks) {
			if (task.next > tick)
				continue;
			if (task.period > 0)
				task.next += task.period;
			else
				tasks.remove(task);
			if (task.async)
				async.execute(task);
			else
				task.run();
		}
	}

	public void shutdown() {
		async.shutdown();
	}
}
