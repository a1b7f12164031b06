/*
 * Handles the /xmc command: it declares the reload, info, reset and password subcommands, shows a
 * help listing filtered by the sender's permissions, and run dispatches on the first argument.
 * reset deletes the stored uuid file, reload reopens the WebClient and optionally reloads settings
 * through XCore and SettingManager, and info reports uptime and connection state. Each branch ends
 * with an XCommandReturnType telling the caller what happened.
 */
package de.milavan.xmc.command;

import de.milavan.xmc.SettingManager;
import de.milavan.xmc.XCore;
import de.milavan.xmc.client.WebClient;
import de.milavan.xmc.object.XUtil;

import java.io.File;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandXMC extends XCommand {

	private final XCore plugin;

	public CommandXMC(XCore plugin) {
		super("xmc", "xmc");
		this.plugin = plugin;
	}

	@Override
	public void fillSubCommands(List<XSubCommand> subcommands) {
		// Entries with a second name give the subcommand an extra accepted spelling; run checks
		// args[0] against this list with isSubCommand before dispatching.
		subcommands.add(new XSubCommand("reload"));
		subcommands.add(new XSubCommand("info"));
		subcommands.add(new XSubCommand("reset","resetAPI"));
		subcommands.add(new XSubCommand("password","pw"));
	}

	@Override
	protected void showHelp(CommandSender p) {
		p.sendMessage(ChatColor.GREEN+XCore.PLUGIN_NAME+ChatColor.GRAY+"- "+ChatColor.YELLOW+XUtil.getMessage("command.description"));
		// Each help line is shown only if the sender holds the matching permission, so a sender
		// without any permission sees just the description line.
		if (matchPermission(p,"xmanager.web.server.show")) {
			p.sendMessage(ChatColor.GREEN + "/xmc password" + ChatColor.YELLOW + " - " + XUtil.getMessage("command.xmc.password.description"));
		}
		if (matchPermission(p,"xmc.reload")) {
			p.sendMessage(ChatColor.GREEN + "/xmc reload" + ChatColor.YELLOW + " - " + XUtil.getMessage("command.xmc.reload.description"));
		}
		if (matchPermission(p,"xmc.reset")) {
			p.sendMessage(ChatColor.GREEN + "/xmc resetAPI" + ChatColor.YELLOW + " - " + XUtil.getMessage("command.xmc.reset.description"));
		}
		if (matchPermission(p,"xmc.info")) {
			p.sendMessage(ChatColor.GREEN + "/xmc info" + ChatColor.YELLOW + " - " + XUtil.getMessage("command.xmc.info.description"));
		}
	}

	@Override
	public XCommandReturnType run(CommandSender sender, Command command, String s, String[] args) {
		// Anything that is not a declared subcommand gets the usage hint and NOCOMMAND instead of
		// reaching the branches below.
		if (!isSubCommand(args[0])) {

			XUtil.sendCommandUsage(sender,"use: /xmc <help/?> "+ChatColor.YELLOW+"- for help");
			return XCommandReturnType.NOCOMMAND;
		}
		if (this.matchesSubCommand("resetAPI",args[0])) {

			// Players are refused with a message and NONE, so only non-player senders such as the
			// console can reset.
			if (sender instanceof Player) {
				XUtil.sendFileMessage(sender,"command.xmc.reset.console");
				return XCommandReturnType.NONE;
			}

			try {
				// The name is "uuid.txt" on Windows and ".uuid.txt" elsewhere, where a leading dot
				// hides the file; it lives in the plugin's data folder.
				String fileName = "uuid.txt";
				if (!XCore.isOSWindows()) fileName = "."+fileName;
				File uuid = new File(XCore.getInstance().getDataFolder().getAbsolutePath()+ File.separator+fileName);
				if (uuid != null && uuid.exists()) {
					// The result of delete is ignored, and the success message is sent even when
					// no file existed.
					uuid.delete();
				}

			} catch(Exception ex) {
				XUtil.sendFileMessage(sender,"command.xmc.reset.error");
				return XCommandReturnType.NONE;
			}
			XUtil.sendFileMessage(sender,"command.xmc.reset.success");
			return XCommandReturnType.SUCCESS;
		}
		else if (this.matchesSubCommand("reload",args[0])) {

			if (!matchPermission(sender,"xmc.reload")) {
				return XCommandReturnType.NOPERMISSION;
			}

			// reload needs a target: "all" reopens the client and then reloads settings, "socket"
			// only reopens the client; any other word returns NONE with no message.
			if (args.length < 2) {
				XUtil.sendCommandUsage(sender,"use: /xmc reload <all | socket | ...>");
				return XCommandReturnType.NONE;
			}

			if (args[1].equalsIgnoreCase("all")) {
				this.plugin.reloadClient();
				SettingManager.getInstance().reload();
				XUtil.sendFileMessage(sender, "command.xmc.reload.success-all");
				return XCommandReturnType.SUCCESS;
			} else if (args[1].equalsIgnoreCase("socket")) {

				if (!matchPermission(sender,"xmc.reload")) {
					return XCommandReturnType.NOPERMISSION;
				}

				this.plugin.reloadClient();
				XUtil.sendFileMessage(sender, "command.xmc.reload.success-socket");
				return XCommandReturnType.SUCCESS;
			}
			return XCommandReturnType.NONE;
		}
		else if (this.matchesSubCommand("info",args[0])) {
			if (!matchPermission(sender,"xmc.info")) {
				return XCommandReturnType.NOPERMISSION;
			}
			// Uptime is in milliseconds, so dividing by 1000 gives whole seconds, e.g. 90500 ms is
			// shown as 90.
			XUtil.sendCommandInfo(sender, ChatColor.GREEN+XCore.PLUGIN_NAME+ChatColor.WHITE+XUtil.getMessage("command.xmc.info.uptime").replace("%time%", String.valueOf(this.plugin.getUpTime() / 1000))) ;
			// The server counts as online only when a client exists and its state is not
			// NOTREGISTERD; otherwise NOTREGISTERD is shown with the &4 colour code and the
			// offline message.
			if (this.plugin.getClient() != null && !this.plugin.getClient().getConnectionState().equals(WebClient.ConnectionState.NOTREGISTERD) ) {
				XUtil.sendCommandInfo(sender, ChatColor.GREEN+XCore.PLUGIN_NAME+ChatColor.WHITE+XUtil.getMessage("command.xmc.info.state").replace("%state%", this.plugin.getClient().getConnectionState().toString()) );
				XUtil.sendCommandInfo(sender,  "[xManager] "+XUtil.getMessage("command.xmc.info.online"));
			} else {
				XUtil.sendCommandInfo(sender, ChatColor.GREEN+XCore.PLUGIN_NAME+ChatColor.WHITE+XUtil.getMessage("command.xmc.info.state").replace("%state%", "&4"+WebClient.ConnectionState.NOTREGISTERD.toString()) );
				XUtil.sendCommandInfo(sender,  "[xManager] "+XUtil.getMessage("command.xmc.info.offline")   );
			}
			return XCommandReturnType.SUCCESS;
		}
		else if (this.matchesSubCommand("password",args[0])) {
			XUtil.sendCommandInfo(sender, "&4Command function is disabled by dev!");
			return XCommandReturnType.SUCCESS;
		}
		// Reached only if a declared subcommand matches none of the branches above.
		return XCommandReturnType.NONE;
	}
}
