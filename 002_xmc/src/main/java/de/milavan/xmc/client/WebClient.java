/*
 * Connects the Minecraft server to the xManager web service over a WebSocket, exchanging JSON
 * messages whose "methode" field selects the action. onOpen sends a register message, and
 * onMessage routes replies and commands to processSet, processGet and the permission and sign-in
 * handlers, which answer through sendMessage. The public methods push chat, player joins and
 * quits, event-log entries and the console log outward. The connection state set from the
 * service's replies gates most handlers: set and get requests and player events are ignored until
 * the state is CONNECTED, and ERROR drops every outgoing message. A repeating asynchronous task
 * started in the constructor streams the log file while console streaming is on, and onClose
 * cancels that task.
 */
package de.milavan.xmc.client;

import de.milavan.xmc.SettingManager;
import de.milavan.xmc.XCore;
import de.milavan.xmc.interfaces.XChatApi;
import de.milavan.xmc.object.XUtil;
import de.milavan.xmc.versioncheck.VersionCheck;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one connection; after onClose has cancelled its timer, the console stream of
 * that instance never resumes.
 */
public class WebClient extends WebSocketClient{

	/**
	 * Plugin core, used for the scheduler, data folders, Vault hooks, other x-plugins and for
	 * disabling or reloading this client.
	 */
	private XCore main;
	/**
	 * Starts as the server id stored in the settings and is replaced by the id the service returns
	 * in its "registered" reply; every outgoing message carries it.
	 */
	private UUID uuid;
	/**
	 * Most public and process methods compare against CONNECTED before doing anything, so this
	 * value decides whether requests from the web service are served at all.
	 */
	private ConnectionState state;
	/**
	 * Repeating console task; onClose uses its id to cancel it.
	 */
	private BukkitTask task;

	/**
	 * Switched on by the get type "serverconsoleON" and off by the set type "serverconsoleOFF";
	 * the timer checks it on every run.
	 */
	private boolean sendConsole;
	/**
	 * Last log content sent, so that sendConsole only transmits when the file has changed; an
	 * empty string forces the next run to send.
	 */
	private String lastConsoleString;

	/**
	 * Set from the "mainserver" flag of the registration reply; only a main server reads and
	 * submits its license file.
	 */
	private boolean mainServer;


	/**
	 * webclient connection state
	 *
	 */
	public static enum ConnectionState{
		/**
		 * Constants are parsed with valueOf from the service's "connectionState" strings, so the
		 * names must match what the service sends exactly.
		 */
		NOTREGISTERD,
		PENDING,
		CONNECTING,
		CONNECTED,
		/**
		 * Any state other than CONNECTED blocks request handling, but only ERROR also blocks
		 * sendMessage.
		 */
		ERROR;
	}
	/**
	 * load a new client
	 *
	 * @param main
	 * @param uri
	 * @param header
	 */
	public WebClient(XCore main, URI uri, Map<String,String> header) {
		super(uri, header);
		this.main = main;
		// Provisional id; onMessage overwrites it once the service confirms registration.
		this.uuid = SettingManager.getInstance().getXManagerUUID();
		this.state = ConnectionState.NOTREGISTERD;

		this.mainServer = false;

		// Starts after 100 ticks and repeats every 80 ticks, which is 5 and 4 seconds at the
		// nominal 20 ticks per second, off the main server thread.
		this.task = Bukkit.getServer().getScheduler().runTaskTimerAsynchronously(main, new Runnable(){

			@Override
			public void run() {
				// Both the streaming flag and a CONNECTED state are needed, so a stream switched
				// on before registration completes waits until the state becomes CONNECTED.
				if(sendConsole&& state.equals(ConnectionState.CONNECTED))
					sendConsole();
			}			
		}, 100, 80);
	}

	/**
	 * set the current connection state
	 * @param state
	 */
	public void setConnectionState(ConnectionState state){
		this.state = state;
	}

	public ConnectionState getConnectionState(){
		return this.state;
	}

	/**
	 * return the server uuid
	 * @return
	 */
	public UUID getXCoreUUID() {
		return this.uuid;
	}


	@Override
	public void onOpen(ServerHandshake handshakedata) {
		// Registration runs as soon as the socket opens and calls send directly rather than
		// sendMessage, so it is sent while the state is still NOTREGISTERD.
		try {
			JSONObject json = new JSONObject();
			json.put("methode", "register");
			json.put("uuid", this.uuid.toString());
			json.put("maxplayer", Bukkit.getServer().getMaxPlayers());
			json.put("starttime", this.main.getStartTime());
			json.put("build", XCore.BUILD);
			// The reply arrives in onMessage as "registered", either with an INUSE error or with
			// the confirmed uuid, main-server flag and connection state.
			this.send(json.toString());
		} catch (JSONException e) {
			XUtil.severe("JSON ERROR", e);
		}
	}


	@Override
	public void onMessage(String message) {
		JSONObject json = null;
		try {
			json = new JSONObject(message);
			// Every incoming message is dispatched on "methode"; a missing key or any exception in
			// a handler ends up in the catch below, which logs the raw message.
			switch (json.getString("methode")){
			case "registered":
				// INUSE means another server already holds this uuid, so the client shuts down
				// instead of taking over the id.
				if(json.has("error") && json.getString("error").equals("INUSE") ){
					XUtil.severe("There is a server already connected with this uuid!");
					XUtil.warning("Have you cloned this server? Or is it startet twice?");
					XUtil.warning("if you havent cloned it use the command /xmc reset!");
					this.main.disableClient();
				} else {
					// The service's uuid, main-server flag and state replace the local values; an
					// unknown state name makes valueOf throw, and the outer catch logs the
					// message.
					this.uuid = UUID.fromString(json.getString("uuid"));
					this.mainServer = json.getBoolean("mainserver");
					this.state = ConnectionState.valueOf(json.getString("connectionState"));
					XUtil.info("Established connection to [xManager]");

					// Only "old" disables the whole plugin and "supported" only warns; any other
					// build value passes silently.
					switch(json.getString("build")){
					case "old":
						XUtil.severe("You use an unsopported version of xMC!");
						this.main.disablePlugin();
						break;
					case "supported":
						XUtil.warning("There is a newer version of xMC available");
						break;
					}
					// Runs after mainServer has been set above, because loadLicense returns early
					// for non-main servers.
					this.loadLicense();

				}

				break;
			case "close!": {

				break;
			}		
			case "registerServer": {
				XUtil.info("Registration code: "+json.getString("code"));
				break;
			}
			// Both reconnect cases hand control to the core, which rebuilds the client; the
			// current instance does no further work here.
			case "reconnect": {
				this.main.reloadClient();
				XUtil.info("Server initialize reconnect to [xManager]");

				break;
			}

			case "registerServerCorrect":{
				XUtil.info("Server registered to [xManager]");
				XUtil.info("Server initialize reconnect to [xManager]");
				this.main.reloadClient();
				break;
			}

			case "getMCServerInfosOK": {
				// Reply to the server-info message sent by processServerInfos; it only refreshes
				// the state.
				this.state = ConnectionState.valueOf(json.getString("connectionState"));
				break;
			}
			case "getMCServerInfos": {
				this.processServerInfos();				
				break;
			}		
			case "set": {
				this.processSet(json);
				break;
			}
			case "get":{
				this.processGet(json);
				break;
			}
			case "getPermissions": {
				this.processPermissions(json);
				break;
			}
			case "signinPlayer":{
				this.processSigninPlayer(json);
				break;
			}
			case "license": {
				// Reply to the checkLicense message sent by loadLicense. INVALID and EXPIRED only
				// log, ERROR disables the client, and any other mode is ignored.
				switch (json.getString("mode")) {
				case "OK":
					XUtil.info("Your license check successfully");
					break;

				case "INVALID":
					XUtil.warning("Your license is invalid!");
					XUtil.info("Loaded demolicense.");
					break;

				case "EXPIRED":
					XUtil.warning("Your license expired!");
					XUtil.info("Loaded demolicense.");
					break;

				case "ERROR":
					XUtil.severe("Unable to check license file!");
					this.main.disableClient();
					break;
				}
				break;
			}
			// Unknown methods are logged with the full message text and otherwise ignored.
			default:
				XUtil.warning("webclient message dont match: "+message);
			}
		} catch (Exception e) {
			XUtil.severe("can't handle client message: "+message, e);
		}


	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		// The task is cancelled on every close, whatever the reason or side, so console streaming
		// stops with the connection.
		Bukkit.getServer().getScheduler().cancelTask(this.task.getTaskId());
		// Only a client that got past registration reports the loss, so failed attempts before
		// registration stay quiet.
		if(this.state != ConnectionState.NOTREGISTERD )
			XUtil.info("Lost connection to [xManager]");
		this.state = ConnectionState.NOTREGISTERD;
	}

	@Override
	public void onError(Exception e) {
		// Errors before registration are suppressed, which keeps repeated connection failures out
		// of the log.
		if(this.state !=ConnectionState.NOTREGISTERD){
			XUtil.severe("webcient - "+e.getMessage());
		}
	}

	/**
	 * unregister server from xManager
	 */
	public void unregister(){
		try{
			// Order matters: the shutdown notice and the last log go out first, and the unregister
			// message is sent last.
			this.sendNotification("all", "WARNING", "Server shutdown!");
			// Glowstone writes server.log instead of latest.log; sendConsole and the "logs"
			// request apply the same switch.
			String targetlog = "latest.log";
			if(XCore.isGlowstone())
				targetlog = "server.log";

			// The file is resolved under the games folder, unlike sendConsole, which uses a path
			// relative to the working directory.
			File logfile = new File(XUtil.getGamesFolder(this.main).getAbsolutePath()+File.separator+"logs"+File.separator+targetlog);
			JSONObject json = new JSONObject();
			JSONObject content = new JSONObject();
			json.put("methode", "set");
			json.put("uuid", this.uuid.toString());
			json.put("content", content);
			content.put("type", "latestlog");
			content.put("log", XUtil.getFileToString(logfile));
			sendMessage(json.toString());
			
			json = new JSONObject();
			json.put("methode", "unregister");
			sendMessage(json.toString());
		} catch(JSONException e){
			XUtil.severe("JSON ERROR", e);
		}
	}

	/**
	 * send a message over the current protocol
	 * @param message
	 */
	public void sendMessage(String message){
		// ERROR silences the client entirely; other non-connected states still send if the socket
		// is open.
		if(this.state.equals(ConnectionState.ERROR))
			return;
		try{
			// Sending on a closed socket is skipped and send failures are swallowed, so callers
			// never see a delivery error.
			if(!this.isClosed())
				send(message);
		} catch(Exception e){
		}
	}
	
	/**
	 * process a sign in request
	 * @param json
	 * @throws JSONException
	 */
	private void processSigninPlayer(JSONObject json) throws JSONException{
		// result is the same object as json, so the incoming request is changed in place and
		// echoed back with the server's fields added.
		JSONObject result = json;
		result.put("methode", "signinPlayer");
		result.put("user_name", json.getString("user_name"));
		result.put("user_ip", json.get("user_ip"));
		result.put("server_uuid",this.uuid);
		result.put("session_uuid", json.getString("session_uuid"));
		// Defaults to "false"; only a positive permission check below turns it to "true", and any
		// exception during the check falls back to "false".
		result.put("server_allow", "false");
		try{
			String perm = "xmanager.web.server.automember";
			// An online player is checked directly and has its name replaced by the exact name the
			// server knows; an offline name is checked through Vault with an empty world string.
			Player p = Bukkit.getServer().getPlayer(json.getString("user_name"));
			if(p !=null) {
				result.put("user_name", p.getName());
				if(p.hasPermission(perm))
					result.put("server_allow", "true");
			}else if(this.main.getVaultPermission()!=null && this.main.getVaultPermission().playerHas("", json.getString("user_name"), perm)){
				result.put("server_allow", "true");
			}

		} catch (Exception e){
			XUtil.severe("Unable to load xuser permission", e);
			result.put("server_allow", "false");
		}
		this.sendMessage(result.toString());
	}
	
	/**
	 * collect the permissions of the userobject
	 * @param result
	 * @throws JSONException
	 */
	private void processPermissions(JSONObject result) throws JSONException{
		// The reply reuses user_name, user_uuid and session_uuid from the request's content and
		// sends only the permissions that were granted, as a list of {"perm": name} objects.
		JSONArray array = new JSONArray();
		JSONObject content = new JSONObject();
		JSONObject json = new JSONObject();
		json.put("methode", "setPermissions");
		json.put("uuid", this.uuid.toString());
		json.put("content", content);
		content.put("user_name", result.getJSONObject("content").getString("user_name"));
		content.put("user_uuid", result.getJSONObject("content").getString("user_uuid"));
		content.put("session_uuid", result.getJSONObject("content").getString("session_uuid"));
		content.put("data", array);
		String world = null;
		Player p = null;
		OfflinePlayer offp = null;
		// A given mc_uuid is preferred and used to look the player up by id; without it, both
		// lookups are made from the strings in the request.
		if(result.getJSONObject("content").has("mc_uuid")){
			content.put("mc_uuid", result.getJSONObject("content").getString("mc_uuid"));
			p = Bukkit.getServer().getPlayer(UUID.fromString(content.getString("mc_uuid")));
			offp = Bukkit.getOfflinePlayer(UUID.fromString(content.getString("mc_uuid")));
		} else {
			p = Bukkit.getServer().getPlayer(content.getString("user_uuid"));
			offp = Bukkit.getOfflinePlayer(content.getString("user_name"));
		}
		// Without Vault nothing is checked and the reply is sent with an empty permission list.
		if(this.main.getVaultPermission()!= null){
			// Each permission tries three sources in order and stops at the first grant: the
			// online player's hasPermission, then Vault for the offline player (only when its name
			// is known), then Vault by the requested user name; world stays null for a global
			// check.
			for(String perm:XUtil.getUserPermissionList()){
				boolean value = false;
				if(p !=null && p.hasPermission(perm)){
					value = true;
				} else if(offp!= null && offp.getName() !=null && this.main.getVaultPermission().playerHas(world, offp, perm)){
					value = true;
				} else if(this.main.getVaultPermission().playerHas(world, content.getString("user_name"), perm)){
					value = true;
				}
				if(value){
					JSONObject data = new JSONObject();
					data.put("perm", perm);
					array.put(data);
				}
			}
			// Same three-step check for the basic list; a permission found in both lists appears
			// twice in the reply.
			for(String perm:XUtil.getBasicPermissionList()){
				boolean value = false;
				if(p !=null && p.hasPermission(perm)){
					value = true;
				} else if(offp!= null && offp.getName() !=null && this.main.getVaultPermission().playerHas(world, offp, perm)){
					value = true;
				} else if(this.main.getVaultPermission().playerHas(world, content.getString("user_name"), perm)){
					value = true;
				}
				if(value){
					JSONObject data = new JSONObject();
					data.put("perm", perm);
					array.put(data);
				}
			}
		}
		this.sendMessage(json.toString());	
	}

	/**
	 * process a set request from xManager
	 * @param json
	 * @throws JSONException
	 */
	private void processSet(JSONObject json) throws JSONException{
		// Set requests are ignored unless the state is CONNECTED; the reply object built below is
		// sent only by the plugin case.
		if(!this.state.equals(ConnectionState.CONNECTED))
			return;
		
		JSONObject jsonContent = json.getJSONObject("content");
		JSONObject result = new JSONObject();
		JSONObject content = new JSONObject();
		result.put("methode", "set");
		result.put("uuid", this.uuid.toString());
		result.put("content", content);
		// The content type selects the action; notifications go back to the web user whose id is
		// in the request's top-level "uuid".
		switch(jsonContent.getString("type")){
		
		// Private messages are accepted but do nothing.
		case "privatemsg":
			break;
		case "broadcast":
			// Color codes are replaced before either delivery path, so both paths show the same
			// formatted text.
			String msg = XUtil.replaceColorCodes(jsonContent.getString("message"));

			// With xChat loaded, the message is limited to the worlds whose UUID strings are
			// listed in config.worlds; without it, every online player receives it.
			if(this.main.getXPlugin(VersionCheck.XType.xChat) != null){
				List<UUID> worlds = new ArrayList<UUID>();
				for(int i = 0; i < jsonContent.getJSONObject("config").getJSONArray("worlds").length(); i++){
					worlds.add(UUID.fromString(jsonContent.getJSONObject("config").getJSONArray("worlds").getString(i)));
				}
				((XChatApi) this.main.getXPlugin(VersionCheck.XType.xChat)).getApi().broadcast(msg,worlds);
			} else {
				for(Player p:Bukkit.getServer().getOnlinePlayers()){
					p.sendMessage(msg);
				}
			}
			break;
			
		// Resetting lastConsoleString means that the next time streaming is switched on, the whole
		// current log is sent again.
		case "serverconsoleOFF":
			this.sendConsole = false;
			lastConsoleString = "";
			break;
	
		case "servercommand":
			XUtil.dispatchCommandSync(this.main, jsonContent.getString("data"));
			break;
		// Restart and stop share one path; processServerReset tells them apart by the request's
		// "type" value.
		case "server_restart":
		case "server_stop":
			// On any OS other than Windows the request is answered with a warning and nothing is
			// started or stopped.
			if(!XCore.isOSWindows()){
				this.sendNotification(json.getString("uuid"), "WARNING", "Unable to perform these action on a linux");
				return;
			}
			this.processServerReset(jsonContent);
			break;
		// server.properties is matched case-insensitively in the games folder; if it is missing,
		// only a warning is sent back.
		case "serversettings_save":

			File gameFolder = XUtil.getGamesFolder(this.main);
			File settings = null;
			for(File f: gameFolder.listFiles()){
				if(f.isFile() && f.getName().equalsIgnoreCase("server.properties"))
					settings = f;
			}
			if(settings==null){
				this.sendNotification(json.getString("uuid"), "WARNING", "Unable to save server.properties!");
				return;
			}
			// The seed of the loaded world named by level-name is written back into the data so
			// the saved file keeps the current seed; if no such world is loaded, the resulting
			// exception reaches onMessage's handler before anything is written.
			jsonContent.getJSONObject("data").put("level-seed", String.valueOf(Bukkit.getWorld(jsonContent.getJSONObject("data").getString("level-name")).getSeed()));
			XUtil.setSettingsToFile(settings, jsonContent.getJSONObject("data"));
			this.sendNotification(json.getString("uuid"), "INFO", "Settings saved successfully to server. you need to restart the server to activate the new settings.");
			break;
		case "plugin":
			boolean succes = false;
			JSONObject jsondata = jsonContent.getJSONObject("data");
			// Requests for xManagerClient and xPermission are never carried out and are reported
			// back as failures.
			if( !jsondata.getString("name").equalsIgnoreCase("xManagerClient") && !jsondata.getString("name").equalsIgnoreCase("xPermission")){

				Plugin pl = Bukkit.getServer().getPluginManager().getPlugin(jsondata.getString("name"));
				// Only the modes "enable" and "disable" (any letter case) are acted on; any other
				// mode leaves succes false and produces the warning.
				if(jsondata.getString("mode").equalsIgnoreCase("enable")){
					if(XUtil.enablePlugin(pl))
						succes = true;
					
				} else if(jsondata.getString("mode").equalsIgnoreCase("disable")){
					if(XUtil.disablePlugin(pl))
						succes = true;
				}
			}
			// On success the web user gets an INFO notice, and a plugin_switched set message also
			// reports the new plugin state.
			if(succes){
				content.put("type", "plugin_switched");
				content.put("sender", json.getString("uuid"));
				content.put("pl_name", jsondata.getString("name"));
				content.put("pl_enabled", jsondata.getString("mode"));
				this.sendNotification(json.getString("uuid"), "INFO", "Plugin '"+jsondata.getString("name")+"' "+jsondata.getString("mode"));
				sendMessage(result.toString());
			} else{
				this.sendNotification(json.getString("uuid"), "WARNING", "Can't "+jsondata.getString("mode")+" plugin: '"+jsondata.getString("name")+"'");
			}
			break;
		case "plugin_config_save":

			String targetFile = jsonContent.getString("file");
			Plugin pl = Bukkit.getServer().getPluginManager().getPlugin(jsonContent.getString("name"));
			if(pl == null){
				this.sendNotification(json.getString("uuid"), "WARNING", "Unable to find target Plugin. "+jsonContent.getString("name"));
				return;
			}
			File file = pl.getDataFolder();
			// The slash-separated path from the web is rebuilt with the platform separator, e.g.
			// "sub/config.yml" becomes a path ending in sub, config.yml under the plugin's data
			// folder.
			String[] temp = targetFile.split("/");
			String path = "";
			for(int i = 0; i < temp.length; i++){
				path = path+File.separator+temp[i];
			}

			file = new File(file.getPath()+path);
			// Both sides are made canonical before the comparison, so a path with ".." segments
			// that leaves the data folder is refused before anything is read or written.
			if(!isInsideFolder(pl.getDataFolder(), file)){
				this.sendNotification(json.getString("uuid"), "WARNING", "Unable to save to target File. "+file.getName());
				return;
			}
			if(!file.isFile() && XUtil.isValidStringFile(file)){
				this.sendNotification(json.getString("uuid"), "WARNING", "Unable to save to target File. "+file.getName());
				return;
			}
			
			// The old content is read before overwriting so that either failed check below can
			// restore the file.
			String newContent = jsonContent.getString("data");
			newContent = XUtil.deconvertJsonString(newContent);
			String oldContent = XUtil.getFileToString(file);
			XUtil.setStringToFile(file, newContent);
			// A validation exception restores the previous content and sends its message back as
			// an ERROR notice.
			try {
				SettingManager.isConfigValid(file);
			} catch (Exception e) {
				this.sendNotification(json.getString("uuid"),"ERROR","Unable to save to target File. "+e.getMessage());
				XUtil.setStringToFile(file, oldContent);
				return;
			}
			// If the file reads back as null while non-empty content was written, the save counts
			// as a parse error and the old content is restored.
			if(XUtil.getFileToString(file)==null && !newContent.equals("")){
				this.sendNotification(json.getString("uuid"),"ERROR","Parse error in config file. View server log for more inforamtion");
				XUtil.setStringToFile(file, oldContent);
				return;
			}
			this.sendNotification(json.getString("uuid"),"INFO","Plugin config successfully saved!");
			break;
		default:
			XUtil.warning("not matches [set xMC] type: "+jsonContent.getString("type"));
		}


	}

	/**
	 * process a get commans from xmanager
	 * @param json
	 * @throws JSONException 
	 */
	private void processGet(JSONObject json) throws JSONException{
		// Get requests are ignored unless the state is CONNECTED; content.type copies the request
		// type so the web side can match the answer.
		if(!this.state.equals(ConnectionState.CONNECTED))
			return;

		JSONObject jsonContent =  json.getJSONObject("content");
		JSONArray dataArray = new JSONArray();
		JSONObject data = new JSONObject();
		JSONObject content = new JSONObject();
		JSONObject result = new JSONObject();
		result.put("methode", "set");
		result.put("uuid", this.uuid.toString());
		result.put("content", content);
		content.put("type", jsonContent.getString("type"));

		File gameFolder = XUtil.getGamesFolder(this.main);
		switch(jsonContent.getString("type")){

		// Only switches streaming on; the timer does the sending, and the empty lastConsoleString
		// makes its first run send the full log.
		case "serverconsoleON":
			this.lastConsoleString = "";
			this.sendConsole = true;
			break;
		case "serversettings_content":
			File settings = null;
			// Same lookup as the save case: the server.properties file in the games folder is
			// matched case-insensitively.
			for(File f: gameFolder.listFiles()){
				if(f.isFile() && f.getName().equalsIgnoreCase("server.properties"))
					settings = f;
			}
			if(settings==null){
				this.sendNotification(json.getString("uuid"), "WARNING", "Unable to find server.properties");
				return;
			}
			content.put("type", "serversettings_content");
			content.put("target", json.getString("uuid"));
			content.put("data", XUtil.getSettingsToJson(settings));
			sendMessage(result.toString());
			break;
		case "TPS":
			content.put("data", this.main.getListenerManager().getTPSListener().getTPS());
			sendMessage(result.toString());
			break;
		case "PLUGIN":
			dataArray = new JSONArray();
			content.put("data", dataArray);
			for(Plugin p: Bukkit.getServer().getPluginManager().getPlugins()){
				JSONObject plugin = new JSONObject();
				dataArray.put(plugin);
				plugin.put("name", p.getName());
				plugin.put("enabled", p.isEnabled());
			}
			sendMessage(result.toString());
			break;
		case "PLAYER":
			dataArray = new JSONArray();
			content.put("data", dataArray);
			for(Player p: Bukkit.getOnlinePlayers()){
				JSONObject player = new JSONObject();
				dataArray.put(player);
				player.put("name", p.getName());
				// The prefix is the display name with the player name removed and trimmed, e.g.
				// display name "[Admin] Steve" for "Steve" gives "[Admin]".
				player.put("prefix", p.getDisplayName().replace(p.getName(), "").trim());
				player.put("uuid", p.getUniqueId().toString());
				player.put("world", p.getWorld().getName());
				player.put("starttime", System.currentTimeMillis());
				this.main.getXPlugin(VersionCheck.XType.xSignIn);
			}
			sendMessage(result.toString());
			break;
		// For each world the reply lists name, id, time of day and weather duration, all read
		// directly from the Bukkit world.
		case "WORLDS":
			dataArray = new JSONArray();
			content.put("data", dataArray);
			for(World w:Bukkit.getServer().getWorlds()){
				JSONObject plugin = new JSONObject();
				dataArray.put(plugin);
				plugin.put("name", w.getName());
				plugin.put("uuid", w.getUID());
				plugin.put("time", w.getTime());
				plugin.put("weather", w.getWeatherDuration());
			}
			sendMessage(result.toString());
			break;
		case "changedpassword":
			// The reply to setXManagerPassword: the target player is told about success or,
			// through the error code, which kind of failure occurred.
			UUID target = UUID.fromString(jsonContent.getString("target"));
			if(target ==null)
				return;
			if(!jsonContent.has("error"))
				Bukkit.getPlayer(target).sendMessage("[xManager] "+ ChatColor.GREEN+XUtil.getMessage("command.xmc.password.success"));
			else if(jsonContent.getString("error").equals("NOTINGROUP"))
				Bukkit.getPlayer(target).sendMessage("[xManager] "+ ChatColor.RED+XUtil.getMessage("command.xmc.password.grouperror"));
			else if(jsonContent.getString("error").equals("NOTFOUND"))
				Bukkit.getPlayer(target).sendMessage("[xManager] "+ ChatColor.RED+XUtil.getMessage("command.xmc.password.notfounderror"));
			else
				Bukkit.getPlayer(target).sendMessage("[xManager] "+ ChatColor.RED+XUtil.getMessage("command.xmc.password.error"));
			break;
			
			
		// A request for latest.log is switched to server.log on Glowstone so it matches the file
		// that server writes.
		case "logs":
			if(jsonContent.getString("file").equals("latest.log") && XCore.isGlowstone()){
				jsonContent.put("file", "server.log");
			}
			List<String> logList = new ArrayList<String>();
			File log = null;
			JSONArray logs = new JSONArray();
			File[] files = new File(gameFolder.getAbsolutePath()+File.separator+"logs").listFiles();
			// Every .log file in the logs folder is listed once with any .gz suffix removed, so
			// "x.log" and "x.log.gz" both show as "x.log"; the requested name is matched
			// case-insensitively against the stripped name.
			for(File f:files){
				if(f.isFile()){
					String curFile = f.getName();
					if(curFile.endsWith(".gz"))
						curFile = curFile.replace(".gz", "");
					if(curFile.endsWith(".log") && !logList.contains(curFile)){
						logs.put(curFile);
						logList.add(curFile);
					}
					if(curFile.equalsIgnoreCase(jsonContent.getString("file"))){
						log=f;
					}
				}
			}
			// A matched compressed file is unpacked first and the unpacked file is read; if no
			// name matched, a warning is sent back instead.
			if(log != null && log.getName().endsWith(".gz")){
				log = XUtil.unGZipIt(log);
			}
			if(log == null){
				this.sendNotification(json.getString("uuid"), "WARNING", "Unable to load logfile: "+jsonContent.getString("file")+"!");
				return;
			}
			content.put("target", json.getString("uuid"));
			content.put("logfile", jsonContent.getString("file"));
			content.put("loglist", logs);
			content.put("logString", XUtil.getFileToString(log));
			sendMessage(result.toString());
			break;
		// Browses a plugin's data folder: the reply lists the directory entries and, when the last
		// path segment names a readable file, that file's text under "config".
		case "plugin_config":
			String targetFile = jsonContent.getString("file");
			JSONArray dataFiles = new JSONArray();
			content.put("type", "plugin_config");
			content.put("sender", jsonContent.getString("sender"));
			content.put("name", jsonContent.getString("name"));
			content.put("data", data);
			data.put("files", dataFiles);
			data.put("file", jsonContent.getString("name")+File.separator+targetFile);
			Plugin pl = Bukkit.getServer().getPluginManager().getPlugin(jsonContent.getString("name"));
			if(pl != null){
				data.put("author", XUtil.listToString(pl.getDescription().getAuthors()));
				data.put("version", pl.getDescription().getVersion());
				data.put("description", pl.getDescription().getDescription());
				data.put("depend", XUtil.listToString(pl.getDescription().getDepend()));
				data.put("softdepend", XUtil.listToString(pl.getDescription().getSoftDepend()));

				File folder = pl.getDataFolder();

				String config = null;
				// All segments but the last form the directory, and the last is the target:
				// "sub/config.yml" gives directory sub and target config.yml.
				String[] temp = targetFile.split("/");
				String path = "";
				for(int i = 0; i < temp.length-1; i++){
					path = path+File.separator+temp[i];
				}
				folder = new File(folder.getPath()+path);

				// A target ending in " .." is the parent-directory entry sent in an earlier
				// listing; it becomes an empty name, so the directory itself is listed.
				targetFile = targetFile.endsWith(" ..") ? "" : temp[temp.length-1];
				if(new File(folder.getPath()+File.separator+targetFile).isDirectory())
					folder = new File(folder.getPath()+File.separator+targetFile);
				// For nested paths or directory targets, a " .." entry pointing back up is added
				// unless the folder is the plugin root, and "error" is set to a directory marker.
				if(temp.length > 1 || folder.getAbsolutePath().endsWith(targetFile)){
					if(!folder.getAbsolutePath().endsWith(pl.getName()))
						dataFiles.put(folder.getPath().replace("plugins"+File.separator, "")+" ..");
					data.put("error","<span>Directory ..</span>");
				}
				// Both sides are made canonical, so a folder that resolves outside the plugin's
				// data folder is dropped and nothing is listed.
				if(!isInsideFolder(pl.getDataFolder(), folder))
					folder = null;
				if(folder != null && folder.exists()){
					// Hidden files are left out of the listing but can still be matched as the
					// target; a matching file that isValidStringFile rejects yields an error text
					// instead of content.
					for(File f: folder.listFiles()){
						if(!f.isHidden())
							dataFiles.put(f.getPath().replace("plugins"+File.separator, ""));
						if(f.getName().equalsIgnoreCase(targetFile)){
							if(XUtil.isValidStringFile(f)){
								config = XUtil.getFileToString(f);
								data.put("file", f.getPath().replace("plugins"+File.separator, ""));
							} else {
								data.put("error", "<span style='color: red'>This file can't be displayed!</span>");
							}
						}
					}
				}
				// Because the directory marker is stored in "error", a directory request takes the
				// else branch and "config" is stored as null; the "not found" text appears only
				// when no error was recorded.
				if(config == null && !data.has("error")){
					data.put("error", "<span style='color: red'>No "+targetFile+" found!</span>");
				} else {
					data.put("config", config);
				}
			}
			sendMessage(result.toString());
			break;
		default:
			XUtil.warning("not matches [set xmc] type: "+content.getString("type"));
		}


	}
	
	/**
	 * check whether a file lies within the given base folder
	 * @param base
	 * @param target
	 * @return
	 */
	private static boolean isInsideFolder(File base, File target){
		try{
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// The added separator keeps a sibling such as plugins/FooBar from passing as inside
			// plugins/Foo, and equality allows the folder itself; any IOException while making
			// paths canonical counts as outside.
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		} catch(IOException e){
			return false;
		}
	}

	/**
	 * send a notification to xManager
	 * @param target
	 * @param type
	 * @param info
	 * @throws JSONException
	 */
	private void sendNotification(String target, String type, String info) throws JSONException{
		// target is usually the requesting web user's id taken from the incoming "uuid", or "all"
		// as in unregister.
		JSONObject result = new JSONObject();
		JSONObject content = new JSONObject();
		result.put("methode", "notification");
		result.put("uuid", this.uuid.toString());
		result.put("content", content);
		content.put("type", type);
		content.put("target", target);
		content.put("info", info);
		sendMessage(result.toString());
	}

	/**
	 * send an entry of the eventlog of the server to xManager
	 * @param user
	 * @param message
	 * @param level
	 */
	public void sendEventLog(UUID user, String message,String level, String type) {
		// Unlike the other set messages there is no top-level uuid; the server id goes into
		// content.server, and a JSONException is swallowed.
		try{
			JSONObject result = new JSONObject();
			JSONObject content = new JSONObject();
			result.put("methode", "set");
			result.put("content", content);
			content.put("type", "eventlog");
			content.put("server", this.uuid.toString());
			// A null user means a server-side event, recorded under the server's own id.
			if(user==null)
				content.put("user", this.uuid.toString());
			else
				content.put("user", user.toString());
			content.put("message", message);
			content.put("level", level);
			content.put("type0", type);
			content.put("time", System.currentTimeMillis());
			sendMessage(result.toString());
		} catch (JSONException e) {}
	}

	/**
	 * send the current console log to xManager
	 */
	public void sendConsole(){
		try{
			JSONObject content = new JSONObject();
			JSONObject result = new JSONObject();
			JSONArray data = new JSONArray();
			result.put("methode", "set");
			result.put("uuid", this.uuid.toString());
			result.put("content", content);
			content.put("type", "console");
			content.put("data", data);		
			// The path is relative to the working directory; Glowstone's server.log replaces
			// latest.log.
			File log = new File("."+File.separator+"logs"+File.separator+"latest.log");
			if(XCore.isGlowstone())
				log = new File("."+File.separator+"logs"+File.separator+"server.log");
			
			String consoleString = XUtil.getFileToString(log);
			// The whole file is read on every timer run but sent only when its text differs from
			// the last send; each line becomes one array entry.
			if(!consoleString.equals(this.lastConsoleString)){
				this.lastConsoleString = consoleString;
				if(this.lastConsoleString!=null){
					for(String line:this.lastConsoleString.split(System.lineSeparator()))
						data.put(line);
	
				}
				sendMessage(result.toString());
			}
		} catch(Exception e){
			XUtil.severe("Unable to sendConsole",e);
		}
	}

	/**
	 * send the mincraft chatmessages to xManager
	 * @param p
	 * @param message
	 * @param target
	 */
	public void sendChatAppend(Player p, String message, UUID target){
		try{
			JSONObject content = new JSONObject();
			JSONObject result = new JSONObject();
			JSONObject data = new JSONObject();
			result.put("methode", "set");
			result.put("uuid", this.uuid.toString());
			result.put("content", content);
			content.put("type", "appendchat");
			content.put("data", data);
			// For a player, color codes are applied only with the xmanager.web.chat.color
			// permission; a null player is reported with fixed server identity fields.
			if(p !=null){
				data.put("p_uuid", p.getUniqueId().toString());
				data.put("p_name", p.getName());
				data.put("p_world", p.getWorld().getName());
				data.put("p_displayname", p.getDisplayName());
				if(p.hasPermission("xmanager.web.chat.color"))
					message = XUtil.replaceColorCodes(message);
			} else {
				data.put("p_uuid", "8667ba71-b85a-4004-af54-457a9734eed7");
				data.put("p_name", "Server");
				data.put("p_world", "world");
				data.put("p_displayname", "Server");
			}
			// The pattern gives hours, minutes and seconds, e.g. 14:05.09.
			data.put("time", new SimpleDateFormat("HH:mm.ss").format(Calendar.getInstance().getTime()));
			data.put("message", message);
			if(target !=null)
				data.put("target", target.toString());
			sendMessage(result.toString());
		} catch (JSONException e) {
			XUtil.severe("JSON ERROR", e);
		}
	}

	/**
	 * send information about the minecraft server to xManager
	 * @throws JSONException
	 */
	private void processServerInfos() throws JSONException{
		JSONObject content = new JSONObject();
		JSONObject result = new JSONObject();
		result.put("methode", "setMCServerInfos");
		result.put("uuid", uuid.toString());
		result.put("content", content);
		// On versions after 1.13 the name comes from the serverdisplayname setting instead of
		// Bukkit's server name; displayname always comes from that setting.
		if(XUtil.isBukkitVersionNewerAs("1.13"))
			content.put("name",SettingManager.getInstance().getXManagerSection().getString("serverdisplayname"));
		else 
			content.put("name", Bukkit.getServer().getServerName());
		content.put("displayname", SettingManager.getInstance().getXManagerSection().getString("serverdisplayname"));
		content.put("ip", XUtil.getPublicIP());
		content.put("port", Bukkit.getServer().getPort());
		content.put("type", Bukkit.getServer().getName());
		content.put("version", Bukkit.getServer().getBukkitVersion());
		sendMessage(result.toString());
	}

	/**
	 * perform a reset command or a shutdown
	 * @param content
	 */
	private void processServerReset(JSONObject content){
		File folder = XUtil.getGamesFolder(this.main);
		// A configured startFile is used only if the file exists; otherwise the games folder is
		// scanned for start.bat on Windows or start.sh elsewhere, and the last match wins.
		String startScript = SettingManager.getInstance().getXManagerSection().getString("startFile", null);
		if(startScript != null && !new File(startScript).exists())
			startScript = null;
		if(startScript == null){
			for(File f:folder.listFiles()){
				if(XCore.isOSWindows() && f.getName().equals("start.bat"))
					startScript = f.getName();
				else if(!XCore.isOSWindows() && f.getName().equals("start.sh"))
					startScript = f.getName();
			}
		}
		// A name found by the scan is relative, so it is resolved against the working directory.
		startScript = new File(startScript).getAbsolutePath();
		File starterFile = new File("xStarter.jar");
		try {
			// The bundled xStarter.jar is copied from the plugin's resources into the working
			// directory in 4096-byte chunks, replacing any older copy; on failure the method
			// returns before the server is stopped.
			InputStream starterStream =this.main.getResource("xStarter.jar");
			if(starterFile.exists())
				starterFile.delete();
			starterFile.createNewFile();				
			byte[] buffer = new byte[4096];
			OutputStream outStream = new FileOutputStream(starterFile);
			for(int length; (length = starterStream.read(buffer)) != -1;)
				outStream.write(buffer, 0, length);
			outStream.close();
		} catch (Exception e) {
			XUtil.severe("Unable to copy xStarter.jar", e);
			return;
		}

		try {
			String xmanager = SettingManager.getInstance().getXManagerURI().toString();

			// The starter receives the xManager address, this server's id, the request type and
			// the start script as arguments; stderr is merged into stdout.
			ProcessBuilder builder = new ProcessBuilder("java", "-jar", starterFile.getAbsolutePath(), xmanager, this.uuid.toString(), content.getString("type"), startScript);
			builder.redirectErrorStream(true);
			builder.start();
		} catch (IOException e) {
			XUtil.severe("Unable to start xStarter.jar", e);
			return;
		} catch (Exception e) {}

		// The stop command is dispatched only after the starter process has launched; if launching
		// throws an IOException, the server keeps running.
		XUtil.dispatchCommandSync(this.main, "stop");

	}

	/**
	 * process a player join event
	 * @param p
	 */
	public void processPlayerJoin(Player p) {
		// Join and quit events are dropped unless the state is CONNECTED, so players present at
		// registration are only seen through a PLAYER get request.
		if(!this.state.equals(ConnectionState.CONNECTED))
			return;
		try{
			JSONObject content = new JSONObject();
			JSONObject result = new JSONObject();
			JSONObject player = new JSONObject();
			result.put("methode", "set");
			result.put("uuid", this.uuid.toString());
			result.put("content", content);
			content.put("type", "PLAYER_ADD");
			content.put("data", player);
			player.put("name", p.getName());
			String prefix=null;
			// The Vault chat prefix is preferred; without Vault the prefix comes from the display
			// name, as in the PLAYER get request, and an empty prefix falls back to the name.
			if(main.getVaultChat()!=null)
				prefix = this.main.getVaultChat().getPlayerPrefix(p);
			else
				prefix = p.getDisplayName().replace(p.getName(), "").trim();
			player.put("prefix", (prefix.isEmpty()?p.getName():prefix));
			player.put("uuid", p.getUniqueId().toString());
			player.put("world", p.getWorld().getName());
			player.put("starttime", System.currentTimeMillis());
			sendMessage(result.toString());
			
			// The permission update follows the join message, so the web side already knows the
			// player when the permissions arrive.
			processPlayerPermissionUpdate(p);
			

		} catch (JSONException e) {
			XUtil.severe("JSON ERROR", e);
		}
	}

	/**
	 * process the player permissions request
	 * @param p
	 * @throws JSONException
	 */
	private void processPlayerPermissionUpdate(Player p) throws JSONException{
		if(p == null)
			return;
		JSONArray array = new JSONArray();
		JSONObject content = new JSONObject();
		JSONObject json = new JSONObject();
		json.put("methode", "setPermissions");
		json.put("uuid", this.uuid.toString());
		json.put("content", content);
		content.put("user_name", p.getName());
		// user_uuid is the literal text "null" because only the Minecraft id is known here; the
		// lookup uses hasPermission on the online player only, without Vault.
		content.put("user_uuid", "null");
		content.put("mc_uuid", p.getUniqueId().toString());
		content.put("data", array);

		for(String perm:XUtil.getUserPermissionList()){
			if(p != null && p.hasPermission(perm)){
				JSONObject data = new JSONObject();
				data.put("perm", perm);
				array.put(data);
			}
		}
		for(String perm:XUtil.getBasicPermissionList()){
			if(p != null && p.hasPermission(perm)){
				JSONObject data = new JSONObject();
				data.put("perm", perm);
				array.put(data);
			}
		}
		sendMessage(json.toString());	
		
	}

	/**
	 * process a player quit event
	 * @param p
	 */
	public void processPlayerQuit(Player p) {
		if(!this.state.equals(ConnectionState.CONNECTED))
			return;
		try{
			JSONObject content = new JSONObject();
			JSONObject result = new JSONObject();
			JSONObject player = new JSONObject();
			result.put("methode", "set");
			result.put("uuid", this.uuid.toString());
			result.put("content", content);
			content.put("type", "PLAYER_REMOVE");
			content.put("data", player);
			player.put("name", p.getName());
			player.put("uuid", p.getUniqueId().toString());
			sendMessage(result.toString());
		} catch (JSONException e) {
			XUtil.severe("JSON ERROR", e);
		}
	}
	
	/**
	 * load the license infos from file
	 */
	private void loadLicense(){
		// Only the main server checks the license; the answer arrives in onMessage as "license".
		if(!this.mainServer)
			return;
		JSONObject license = null;
		try {
			// license.lic in the plugin's data folder must contain JSON; a missing or unreadable
			// file leaves license null.
			File lic = new File(this.main.getDataFolder().getAbsolutePath()+File.separator+"license.lic");
			if(lic.exists() && lic.isFile())
				license = new JSONObject(XUtil.getFileToString(lic));			
		} catch (Exception e) {
		}
		// Without a readable license the client disables itself instead of sending the check.
		if(license == null){
			XUtil.severe("Unable to load License File!");
			this.main.disableClient();
			return;
		}
		
		try {
			JSONObject json = new JSONObject();
			json.put("uuid",this.uuid.toString());
			json.put("methode", "checkLicense");
			json.put("license", license);
			this.sendMessage(json.toString());
		} catch (JSONException e) {
			XUtil.severe("JSON ERROR", e);
		}
	}

	public void setXManagerPassword(UUID mcUser, String pw) {
		// Nothing is sent unless the state is CONNECTED; the outcome returns as a get request of
		// type "changedpassword" and is shown to the target player.
		if(!this.state.equals(ConnectionState.CONNECTED))
			return;
		
		try{
			JSONObject json = new JSONObject();
			JSONObject content = new JSONObject();
			json.put("methode", "set");
			json.put("uuid", this.uuid.toString());
			json.put("content", content);
			content.put("type", "password");
			content.put("target",mcUser.toString());
			content.put("pw", pw);
			this.sendMessage(json.toString());
		} catch (JSONException e) {
			XUtil.severe("JSON ERROR", e);
		}		
	}
}
