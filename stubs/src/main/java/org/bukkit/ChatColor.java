// Stand-in for Bukkit's ChatColor (stubs/): Minecraft's colour codes.
package org.bukkit;

public enum ChatColor {
	RED('c'), GREEN('a'), YELLOW('e'), GRAY('7'), WHITE('f');

	private final char code;

	ChatColor(char code) { this.code = code; }

	@Override
	public String toString() { return "\u00a7" + code; }

	public static String translateAlternateColorCodes(char altColorChar, String text) {
		return text.replaceAll(altColorChar + "(?=[0-9a-fk-orA-FK-OR])", "\u00a7");
	}
}
