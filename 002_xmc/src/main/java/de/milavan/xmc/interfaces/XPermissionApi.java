package de.milavan.xmc.interfaces;

/**
 * the xPermission add-on, registered with XCore.registerXPermission
 */
public interface XPermissionApi extends XPlugin {
}
