package de.milavan.xmc.command;

public enum XCommandReturnType {
	SUCCESS,
	NONE,
	NOCOMMAND,
	NOPERMISSION;
}
