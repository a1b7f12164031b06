package de.milavan.xmc.interfaces;

/**
 * the xSignIn add-on, registered with XCore.registerXSignIn
 */
public interface XSignInApi extends XPlugin {
}
