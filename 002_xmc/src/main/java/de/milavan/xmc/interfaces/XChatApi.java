package de.milavan.xmc.interfaces;

import java.util.List;
import java.util.UUID;

/**
 * the xChat add-on, registered with XCore.registerXChat
 */
public interface XChatApi extends XPlugin {

	Chat getApi();

	public static interface Chat {

		/**
		 * send a broadcast to the players of the given worlds
		 */
		void broadcast(String message, List<UUID> worlds);
	}
}
