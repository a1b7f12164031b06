package de.milavan.xmc.interfaces;

/**
 * the xBans add-on, registered with XCore.registerXBan
 */
public interface XBanApi extends XPlugin {
}
