package de.milavan.xmc.interfaces;

/**
 * an xMC add-on plugin, handed in through XCore's register methods
 */
public interface XPlugin {
}
