package de.milavan.xmc.command;

import de.milavan.xmc.object.XUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public abstract class XCommand {

	private final String name;
	private final String permission;
	private final List<XSubCommand> subcommands = new ArrayList<XSubCommand>();

	public XCommand(String name, String permission) {
		this.name = name;
		this.permission = permission;
		this.fillSubCommands(this.subcommands);
	}

	public abstract void fillSubCommands(List<XSubCommand> subcommands);

	protected abstract void showHelp(CommandSender sender);

	public abstract XCommandReturnType run(CommandSender sender, Command command, String s, String[] args);

	/**
	 * show the help without argument, else run the subcommand and answer its return type
	 */
	public boolean runCommand(CommandSender sender, Command command, String s, String[] args) {
		if (args.length == 0 || args[0].equalsIgnoreCase("help") || args[0].equals("?")) {
			this.showHelp(sender);
			return true;
		}
		if (this.run(sender, command, s, args) == XCommandReturnType.NOPERMISSION)
			XUtil.sendFileMessage(sender, "command.nopermission");
		return true;
	}

	public boolean isSubCommand(String arg) {
		for (XSubCommand subcommand : this.subcommands) {
			if (subcommand.matches(arg))
				return true;
		}
		return false;
	}

	/**
	 * whether the argument names the subcommand known by name
	 * @param name
	 * @param arg
	 * @return
	 */
	public boolean matchesSubCommand(String name, String arg) {
		for (XSubCommand subcommand : this.subcommands) {
			if (subcommand.matches(name))
				return subcommand.matches(arg);
		}
		return false;
	}

	public boolean matchPermission(CommandSender sender, String permission) {
		return sender.hasPermission(permission);
	}
}
