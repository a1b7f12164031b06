package de.milavan.starter;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StarterTest {

	@Test
	public void stopWaitsAndEnds() {
		long start = System.currentTimeMillis();
		new Starter(new String[] {"ws://localhost:25556", "3d6ce74b-1949-4936-a0ba-679e3b45c3d5", "server_stop", "start.sh"});
		assertTrue(System.currentTimeMillis() - start >= 4000);
	}
}
