// Stand-in for Bukkit's World (stubs/): the server stand-in's one world, its seed, time and weather.
package org.bukkit;

import java.util.UUID;

public class World {

	private final String name;
	private final long seed;
	private final UUID uid = UUID.randomUUID();
	private final int weatherDuration = 12000 + new java.util.Random().nextInt(168000);
	long time = 0;

	World(String name, long seed) {
		this.name = name;
		this.seed = seed;
	}

	public String getName() { return name; }
	public long getSeed() { return seed; }
	public UUID getUID() { return uid; }
	public long getTime() { return time % 24000; }
	public int getWeatherDuration() { return weatherDuration; }
}
