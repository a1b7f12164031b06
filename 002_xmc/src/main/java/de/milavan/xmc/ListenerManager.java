/*
 * Creates the TPS listener for a given XCore and calls its run method once at load, keeping it for
 * later retrieval.
 */
package de.milavan.xmc;

import de.milavan.xmc.listeners.TPSlistener;

public class ListenerManager {

	private XCore main;
	private TPSlistener tps;

	public ListenerManager(XCore main) {
		this.main = main;
	}

	public void loadListeners() {
		this.tps = new TPSlistener(this.main);
		this.tps.run();
	}

	public TPSlistener getTPSListener() { return this.tps; }
}
