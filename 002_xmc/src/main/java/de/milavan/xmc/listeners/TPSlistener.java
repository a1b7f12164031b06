package de.milavan.xmc.listeners;

import de.milavan.xmc.XCore;

import org.bukkit.Bukkit;

public class TPSlistener {

	private XCore main;
	private long lastTime = System.currentTimeMillis();
	private int ticks = 0;
	private double tps = 20;

	public TPSlistener(XCore main) {
		this.main = main;
	}

	/**
	 * measure the ticks per second, 20 ticks at a time
	 */
	public void run() {
		Bukkit.getServer().getScheduler().runTaskTimer(this.main, new Runnable() {
			@Override
			public void run() {
				if (++ticks < 20)
					return;
				long now = System.currentTimeMillis();
				tps = Math.min(20, 20000D / Math.max(1, now - lastTime));
				lastTime = now;
				ticks = 0;
			}
		}, 1L, 1L);
	}

	public double getTPS() {
		return this.tps;
	}
}
