package de.milavan.xmc.command;

public class XSubCommand {

	private final String name;
	private final String[] aliases;

	public XSubCommand(String name, String... aliases) {
		this.name = name;
		this.aliases = aliases;
	}

	/**
	 * whether the argument is this subcommand's name or one of its aliases, case ignored
	 * @param arg
	 * @return
	 */
	public boolean matches(String arg) {
		if (this.name.equalsIgnoreCase(arg))
			return true;
		for (String alias : this.aliases) {
			if (alias.equalsIgnoreCase(arg))
				return true;
		}
		return false;
	}
}
