package de.milavan.xmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.milavan.xmc.client.WebClient;
import de.milavan.xmc.events.ServerLoadedEvent;
import de.milavan.xmc.interfaces.XChatApi;
import de.milavan.xmc.object.XUtil;
import de.milavan.xmc.versioncheck.VersionCheck;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.zip.GZIPOutputStream;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import xmanager.Panel;

/**
 * xMC in the server stand-in (working folder target/server), connected to a panel on the default address
 */
public class XmcTest {

	private static final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();
	private static final List<String> log = new CopyOnWriteArrayList<String>();
	private static Panel panel;

	private Server server;
	private Thread mainThread;
	private XCore xmc;
	private boolean serverLoaded = false;

	public static class Other extends JavaPlugin {
	}

	@BeforeClass
	public static void startPanel() {
		panel = new Panel(25556) {
			@Override
			public void onMessage(WebSocket conn, String message) {
				received.add(new JSONObject(message));
				super.onMessage(conn, message);
			}
		};
		panel.start();
	}

	@AfterClass
	public static void stopPanel() throws Exception {
		panel.stop();
	}

	private void start(String properties, String config) throws Exception {
		File data = new File("plugins/xManagerClient");
		data.mkdirs();
		for (File file : data.listFiles())
			file.delete();
		Files.write(new File("server.properties").toPath(), properties.getBytes());
		if (config != null)
			Files.write(new File(data, "config.yml").toPath(), ("xmanager:\n  address: ws://localhost:25556\n" + config).getBytes());
		received.clear();
		server = new Server();
		log.clear();
		server.getLogger().addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) { log.add(record.getMessage()); }
			@Override
			public void flush() {}
			@Override
			public void close() {}
		});
		server.getServicesManager().register(Permission.class, new Permission() {
			@Override
			public boolean playerHas(String world, String player, String permission) {
				return player.equals("Dave") && permission.startsWith("xmanager.web.server.");
			}
		}, null);
		server.getServicesManager().register(Chat.class, new Chat() {
			@Override
			public String getPlayerPrefix(Player player) { return "[VIP]"; }
		}, null);
		xmc = (XCore) server.getPluginManager().loadPlugin(new File(XCore.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		server.getPluginManager().registerEvents(new Listener() {
			@EventHandler
			public void onLoaded(ServerLoadedEvent event) { serverLoaded = true; }
		}, xmc);
		server.getPluginManager().enablePlugin(xmc);
		mainThread = new Thread(server);
		mainThread.start();
	}

	private JSONObject startConnected() throws Exception {
		start("", null);
		JSONObject register = await("register", null);
		awaitLog("Established connection to [xManager]");
		return register;
	}

	@After
	public void stop() throws Exception {
		server.stop();
		mainThread.join();
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue("waited for " + what, condition.getAsBoolean());
	}

	private static void awaitLog(final String text) throws InterruptedException {
		waitFor(text, () -> logged(text));
	}

	private static boolean logged(String text) {
		for (String line : log) {
			if (line.contains(text))
				return true;
		}
		return false;
	}

	/**
	 * the next message of the plugin with this methode and content type (null: any)
	 */
	private static JSONObject await(String methode, String type) throws InterruptedException {
		for (JSONObject json = received.poll(10, TimeUnit.SECONDS); json != null; json = received.poll(10, TimeUnit.SECONDS)) {
			if (json.getString("methode").equals(methode) && (type == null || json.getJSONObject("content").getString("type").equals(type)))
				return json;
		}
		throw new AssertionError("no " + methode + " " + type);
	}

	private static void request(String methode, String type, String content) {
		panel.broadcast("{\"methode\":\"" + methode + "\",\"uuid\":\"panel\",\"content\":{\"type\":\"" + type + "\"" + content + "}}");
	}

	private static JSONObject get(String type, String content) throws InterruptedException {
		request("get", type, content);
		return await("set", type).getJSONObject("content");
	}

	private static String notification(String type) throws InterruptedException {
		JSONObject content = await("notification", null).getJSONObject("content");
		assertEquals(type, content.getString("type"));
		return content.getString("info");
	}

	private void console(final String line) throws Exception {
		FutureTask<Boolean> task = new FutureTask<Boolean>(() -> server.dispatchCommand(server.getConsoleSender(), line));
		server.getScheduler().runTask(null, task);
		task.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void enableWritesConfigAndConnects() throws Exception {
		JSONObject register = startConnected();
		assertTrue(new File("plugins/xManagerClient/config.yml").isFile());
		assertEquals(XUtil.getFileToString(new File("plugins/xManagerClient/.uuid.txt")), register.getString("uuid"));
		assertTrue(logged("hooked to [Metrics]") && logged("Enabled Build 10") && logged("hooked to [Vault][Permission]"));
		assertTrue(serverLoaded);
	}

	@Test
	public void offlineModeServerDoesNotConnect() throws Exception {
		start("online-mode=false", null);
		awaitLog("Server need to be in Onlinemode for xManager connection!");
		Thread.sleep(500);
		assertNull(xmc.getClient());
	}

	@Test
	public void mainServerNeedsLicense() throws Exception {
		start("", "  mainserver: true\n");
		awaitLog("No license file found!");
		Thread.sleep(500);
		assertNull(xmc.getClient());
	}

	@Test
	public void licenseAnswersAreLogged() throws Exception {
		JSONObject register = startConnected();
		panel.broadcast("{\"methode\":\"registered\",\"uuid\":\"" + register.getString("uuid") + "\",\"mainserver\":true,\"connectionState\":\"CONNECTED\",\"build\":\"current\"}");
		awaitLog("Unable to load License File!");
		panel.broadcast("{\"methode\":\"license\",\"mode\":\"INVALID\"}");
		awaitLog("Your license is invalid!");
		panel.broadcast("{\"methode\":\"license\",\"mode\":\"ERROR\"}");
		awaitLog("Unable to check license file!");
	}

	@Test
	public void disableUnregisters() throws Exception {
		startConnected();
		server.stop();
		mainThread.join();
		assertEquals("Server shutdown!", notification("WARNING"));
		assertTrue(await("set", "latestlog").getJSONObject("content").getString("log").contains("Enabled Build 10"));
		await("unregister", null);
	}

	@Test
	public void panelAsksForReconnect() throws Exception {
		startConnected();
		panel.broadcast("{\"methode\":\"reconnect\"}");
		await("register", null);
		panel.broadcast("{\"methode\":\"registerServerCorrect\"}");
		await("register", null);
		panel.broadcast("{\"methode\":\"registerServer\",\"code\":\"4711\"}");
		awaitLog("Registration code: 4711");
	}

	@Test
	public void helpShowsLinesByPermission() throws Exception {
		startConnected();
		console("xmc ?");
		assertTrue(logged("/xmc reload") && logged("/xmc info") && logged("/xmc resetAPI"));
		console("join Carl xmanager.web.server.show");
		log.clear();
		console("chat Carl /xmc help");
		assertTrue(logged("[Carl]") && logged("/xmc password"));
		assertFalse(logged("/xmc reload") || logged("/xmc info"));
	}

	@Test
	public void reloadReconnects() throws Exception {
		startConnected();
		console("xmc reload");
		assertTrue(logged("use: /xmc reload <all | socket | ...>"));
		console("xmc reload socket");
		await("register", null);
		console("xmc reload all");
		assertTrue(logged("Settings reloaded"));
		await("register", null);
		console("join Carl");
		console("chat Carl /xmc reload all");
		assertTrue(logged("You do not have permission"));
	}

	@Test
	public void infoShowsConnection() throws Exception {
		startConnected();
		console("xmc info");
		assertTrue(logged("Uptime: ") && logged("CONNECTED") && logged("Connected to xManager"));
		stop();
		start("", "  enable: false\n");
		console("xmc info");
		assertTrue(logged("NOTREGISTERD") && logged("Not connected to xManager"));
	}

	@Test
	public void resetDeletesUuidFromConsoleOnly() throws Exception {
		String uuid = startConnected().getString("uuid");
		File file = new File("plugins/xManagerClient/.uuid.txt");
		console("join Carl xmc.reset");
		console("chat Carl /xmc reset");
		assertTrue(logged("only be used in the console") && file.exists());
		console("xmc resetAPI");
		assertFalse(file.exists());
		console("xmc reload socket");
		assertFalse(uuid.equals(await("register", null).getString("uuid")));
		console("xmc reset");
		assertTrue(logged("The uuid file is deleted") && !file.exists());
	}

	@Test
	public void passwordAndUnknownSubcommand() throws Exception {
		startConnected();
		console("xmc pw");
		assertTrue(logged("Command function is disabled by dev!"));
		console("xmc nothing");
		assertTrue(logged("use: /xmc <help/?>"));
	}

	@Test
	public void registeredAnswers() throws Exception {
		startConnected();
		panel.broadcast("{\"methode\":\"registered\",\"error\":\"INUSE\"}");
		awaitLog("There is a server already connected with this uuid!");
		panel.broadcast("{\"methode\":\"registered\",\"uuid\":\"" + UUID.randomUUID() + "\",\"mainserver\":false,\"connectionState\":\"CONNECTED\",\"build\":\"supported\"}");
		awaitLog("There is a newer version of xMC available");
		panel.broadcast("{\"methode\":\"registered\",\"uuid\":\"" + UUID.randomUUID() + "\",\"mainserver\":false,\"connectionState\":\"CONNECTED\",\"build\":\"old\"}");
		awaitLog("You use an unsopported version of xMC!");
		waitFor("disabled", () -> !xmc.isEnabled());
	}

	@Test
	public void serverInfos() throws Exception {
		startConnected();
		panel.broadcast("{\"methode\":\"getMCServerInfos\"}");
		JSONObject content = await("setMCServerInfos", null).getJSONObject("content");
		assertEquals("Minecraft Server", content.getString("name"));
		assertEquals(25565, content.getInt("port"));
		assertEquals("CraftBukkit", content.getString("type"));
		panel.broadcast("{\"methode\":\"getMCServerInfosOK\",\"connectionState\":\"PENDING\"}");
		waitFor("PENDING", () -> xmc.getClient().getConnectionState() == WebClient.ConnectionState.PENDING);
		assertTrue(XUtil.isBukkitVersionNewerAs("1.13") && XUtil.isBukkitVersionNewerAs("1.9") && !XUtil.isBukkitVersionNewerAs("1.17") && !XUtil.isBukkitVersionNewerAs("1.20"));
	}

	@Test
	public void serverData() throws Exception {
		startConnected();
		Thread.sleep(1200);
		double tps = get("TPS", "").getDouble("data");
		assertTrue(tps > 10 && tps <= 20);
		assertEquals("xManagerClient", get("PLUGIN", "").getJSONArray("data").getJSONObject(0).getString("name"));
		console("join Carl");
		assertEquals("Carl", get("PLAYER", "").getJSONArray("data").getJSONObject(0).getString("name"));
		assertEquals("world", get("WORLDS", "").getJSONArray("data").getJSONObject(0).getString("name"));
	}

	@Test
	public void serverSettings() throws Exception {
		startConnected();
		assertEquals("true", get("serversettings_content", "").getJSONObject("data").getString("online-mode"));
		request("set", "serversettings_save", ",\"data\":{\"level-name\":\"world\",\"max-players\":\"30\"}");
		notification("INFO");
		String properties = XUtil.getFileToString(new File("server.properties"));
		assertTrue(properties.contains("max-players=30") && properties.contains("server-port=25565"));
		assertTrue(properties.contains("level-seed=" + server.getWorld("world").getSeed()));
	}

	@Test
	public void logs() throws Exception {
		startConnected();
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream("logs/old.log.gz"))) {
			out.write("an old log".getBytes(StandardCharsets.UTF_8));
		}
		JSONObject content = get("logs", ",\"file\":\"old.log\"");
		assertEquals("an old log", content.getString("logString"));
		assertTrue(content.getJSONArray("loglist").toList().contains("latest.log"));
		request("get", "logs", ",\"file\":\"missing.log\"");
		assertEquals("Unable to load logfile: missing.log!", notification("WARNING"));
	}

	@Test
	public void pluginConfig() throws Exception {
		startConnected();
		File config = new File("plugins/xManagerClient/config.yml");
		String text = XUtil.getFileToString(config);
		JSONObject data = get("plugin_config", ",\"sender\":\"panel\",\"name\":\"xManagerClient\",\"file\":\"config.yml\"").getJSONObject("data");
		assertEquals(text, data.getString("config"));
		request("set", "plugin_config_save", ",\"name\":\"xManagerClient\",\"file\":\"config.yml\",\"data\":\"xmanager: [\\\\n\"");
		notification("ERROR");
		waitFor("old text", () -> text.equals(XUtil.getFileToString(config)));
		request("set", "plugin_config_save", ",\"name\":\"xManagerClient\",\"file\":\"../../server.properties\",\"data\":\"x\"");
		notification("WARNING");
		request("set", "plugin_config_save", ",\"name\":\"xManagerClient\",\"file\":\"config.yml\",\"data\":\"xmanager:\\\\n  enable: false\\\\n\"");
		notification("INFO");
		assertEquals("xmanager:\n  enable: false\n", XUtil.getFileToString(config));
	}

	@Test
	public void switchPlugins() throws Exception {
		startConnected();
		new File("other").mkdirs();
		Files.write(new File("other/plugin.yml").toPath(), "name: Other\nmain: de.milavan.xmc.XmcTest$Other\nversion: 1\n".getBytes());
		Plugin other = server.getPluginManager().loadPlugin(new File("other"));
		request("set", "plugin", ",\"data\":{\"name\":\"Other\",\"mode\":\"enable\"}");
		notification("INFO");
		assertTrue(other.isEnabled());
		request("set", "plugin", ",\"data\":{\"name\":\"Other\",\"mode\":\"disable\"}");
		notification("INFO");
		assertEquals("Other", await("set", "plugin_switched").getJSONObject("content").getString("pl_name"));
		assertFalse(other.isEnabled());
		request("set", "plugin", ",\"data\":{\"name\":\"xManagerClient\",\"mode\":\"disable\"}");
		assertEquals("Can't disable plugin: 'xManagerClient'", notification("WARNING"));
		request("set", "plugin", ",\"data\":{\"name\":\"Other\",\"mode\":\"disable\"}");
		notification("WARNING");
	}

	@Test
	public void broadcastCommandAndConsole() throws Exception {
		startConnected();
		console("join Carl");
		request("set", "broadcast", ",\"message\":\"&aHello\"");
		awaitLog("[Carl] \u00a7aHello");
		final List<String> chat = new ArrayList<String>();
		xmc.registerXChat(() -> (message, worlds) -> chat.add(message + worlds));
		assertTrue(xmc.getXPlugin(VersionCheck.XType.xChat) instanceof XChatApi);
		UUID world = server.getWorld("world").getUID();
		request("set", "broadcast", ",\"message\":\"Hi\",\"config\":{\"worlds\":[\"" + world + "\"]}");
		waitFor("xChat broadcast", () -> chat.contains("Hi[" + world + "]"));
		request("set", "servercommand", ",\"data\":\"xmc pw\"");
		awaitLog("disabled by dev");
		request("get", "serverconsoleON", "");
		assertTrue(await("set", "console").getJSONObject("content").getJSONArray("data").toList().toString().contains("disabled by dev"));
	}

	@Test
	public void restartAndStopRefusedOffWindows() throws Exception {
		startConnected();
		request("set", "server_restart", "");
		assertEquals("Unable to perform these action on a linux", notification("WARNING"));
		request("set", "server_stop", "");
		notification("WARNING");
	}

	@Test
	public void permissionsThroughVault() throws Exception {
		startConnected();
		panel.broadcast("{\"methode\":\"getPermissions\",\"content\":{\"user_name\":\"Dave\",\"user_uuid\":\"u\",\"session_uuid\":\"s\"}}");
		String data = await("setPermissions", null).getJSONObject("content").getJSONArray("data").toString();
		assertTrue(data.contains("xmanager.web.server.show") && !data.contains("xmanager.web.chat\""));
		panel.broadcast("{\"methode\":\"signinPlayer\",\"user_name\":\"Dave\",\"user_ip\":\"ip\",\"session_uuid\":\"s\"}");
		assertEquals("true", await("signinPlayer", null).getString("server_allow"));
		console("join Carl");
		panel.broadcast("{\"methode\":\"signinPlayer\",\"user_name\":\"Carl\",\"user_ip\":\"ip\",\"session_uuid\":\"s\"}");
		assertEquals("false", await("signinPlayer", null).getString("server_allow"));
	}

	@Test
	public void changedPasswordIsTold() throws Exception {
		startConnected();
		console("join Carl");
		String carl = server.getPlayer("Carl").getUniqueId().toString();
		request("get", "changedpassword", ",\"target\":\"" + carl + "\"");
		awaitLog("[Carl] [xManager] \u00a7aYour xManager password was changed.");
		request("get", "changedpassword", ",\"target\":\"" + carl + "\",\"error\":\"NOTFOUND\"");
		awaitLog("No xManager user is linked to you.");
	}

	@Test
	public void playerEventsReachPanel() throws Exception {
		startConnected();
		console("join Carl xmanager.web.chat");
		assertEquals("[VIP]", await("set", "PLAYER_ADD").getJSONObject("content").getJSONObject("data").getString("prefix"));
		assertEquals("xmanager.web.chat", await("setPermissions", null).getJSONObject("content").getJSONArray("data").getJSONObject(0).getString("perm"));
		console("chat Carl hello");
		assertEquals("hello", await("set", "appendchat").getJSONObject("content").getJSONObject("data").getString("message"));
		console("quit Carl");
		assertEquals("Carl", await("set", "PLAYER_REMOVE").getJSONObject("content").getJSONObject("data").getString("name"));
	}

	@Test
	public void addOnCalls() throws Exception {
		startConnected();
		assertTrue(xmc.checkVersion(VersionCheck.XType.xChat, 1));
		assertFalse(xmc.checkVersion(VersionCheck.XType.xChat, 99));
		xmc.getClient().sendEventLog(null, "banned", "INFO", "ban");
		assertEquals("banned", await("set", "eventlog").getJSONObject("content").getString("message"));
	}
}
