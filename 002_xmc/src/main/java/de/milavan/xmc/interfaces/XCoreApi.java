package de.milavan.xmc.interfaces;

import de.milavan.xmc.XCore;

/**
 * xMC as the add-on plugins see it
 */
public class XCoreApi {

	private final XCore main;

	public XCoreApi(XCore main) {
		this.main = main;
	}
}
