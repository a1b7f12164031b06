/*
 * Main plugin class: onEnable loads settings and the API, hooks metrics, then stops early if the
 * server is in offline mode, the org.json classes are missing or a main server has no license.
 * Otherwise it registers listeners, the xmc command and player events. It then schedules a one-off
 * task that hooks Vault, fires ServerLoadedEvent and opens the xManager WebClient, plus a
 * repeating async task that reopens the client. The fields client, running and connect are shared
 * between these tasks, the commands and onDisable. Only after the delayed task sets running does
 * the repeating task start calling loadClient. A static instance gives other classes access to the
 * enabled plugin.
 */
package de.milavan.xmc;

import de.milavan.xmc.client.WebClient;
import de.milavan.xmc.command.CommandXMC;
import de.milavan.xmc.command.XCommand;
import de.milavan.xmc.events.PlayerEvents;
import de.milavan.xmc.events.ServerLoadedEvent;
import de.milavan.xmc.interfaces.XBanApi;
import de.milavan.xmc.interfaces.XChatApi;
import de.milavan.xmc.interfaces.XCoreApi;
import de.milavan.xmc.interfaces.XPermissionApi;
import de.milavan.xmc.interfaces.XPlugin;
import de.milavan.xmc.interfaces.XSignInApi;
import de.milavan.xmc.object.XUtil;
import de.milavan.xmc.versioncheck.VersionCheck;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.java.mcstats.Metrics;

public class XCore extends JavaPlugin {

    /**
     * Plugin build number
     */
    public static final int BUILD = 10;

    /**
     * Command and log prefix
     */
    public final static String PLUGIN_NAME = "[xMC] ";

    /**
     * Read once when the class loads and lowercased, so isOSWindows only needs a prefix test
     * against "windows".
     */
    private final static String OS = System.getProperty("os.name").toLowerCase();
    /**
     * Static access to plugin instance
     */
    private static XCore instance = null;

    /**
     * API handler
     */
    private XCoreApi api = null;

    /**
     * Vault api
     */
    private Permission vaultPermission = null;
    private Chat vaultChat = null;

    /**
     * Save plugin startup time
     */
    private long starttime = 0;

    /**
     * xMC runstate
     */
    private boolean running = false;

    /**
     * Store command
     */
    private HashMap<String, XCommand> commands = null;

    /**
     * Store extra xplugins
     */
    private HashMap<VersionCheck.XType,XPlugin> xpluginlist = null;

    /**
     * Manage configs
     */
    private SettingManager settings = null;

    /**
     * Server data listener
     */
    private ListenerManager listenermanager = null;

    /**
     * Player events listener
     */
    private PlayerEvents events = null;

    /**
     * xMC connection client
     */
    private WebClient client = null;
    /**
     * activate xMC connection
     */
    private boolean connect = false;

    /**
     * The client is unregistered and closed before the reference is dropped, so a later loadClient
     * always builds a fresh connection.
     */
    @Override
    public void onDisable() {
        if (client != null) {
            client.unregister();
            client.close();
            client = null;
        }
        xpluginlist.clear();
    }

    /**
     * running is cleared first so the reconnect task stops calling loadClient. Every task this
     * plugin scheduled is cancelled before the plugin manager disables it.
     */
    public void disablePlugin() {
        this.running = false;
        XUtil.severe("Disable "+PLUGIN_NAME+ "!");
        Bukkit.getServer().getScheduler().cancelTasks(this);
        Bukkit.getPluginManager().disablePlugin(this);
    }

    @Override
    public void onEnable() {
        // Set before anything else so getInstance already works for code run during the rest of
        // enabling, such as the resetAPI subcommand's data folder lookup.
        instance = this;

        XUtil.setup();

        this.commands = new HashMap<String, XCommand>();
        this.xpluginlist = new HashMap<VersionCheck.XType,XPlugin>();
        this.settings = SettingManager.getInstance();
        this.settings.setup(this);
        this.api = new XCoreApi(this);

        //setActivated member
        this.connect = this.settings.getXManagerSection().getBoolean("enable",true);

        //enable Metrics
        try {
            // Both metrics hooks share one try block, so a failure in either is only logged and
            // enabling continues.
            Metrics mcstats = new Metrics(this);
            mcstats.start();
            new org.java.bstats.Metrics(this);
            XUtil.info("hooked to [Metrics]");
        } catch (Exception ex) {
            XUtil.severe("Can't hook to [Metrics]",ex);
        }

        // In offline mode the method returns here, so no listeners, commands, events or scheduled
        // tasks are set up, and connect stays false.
        if (!Bukkit.getServer().getOnlineMode()) {
            XUtil.severe("Server need to be in Onlinemode for xManager connection!");
            this.connect = false;
            return;
        }

        //Test if "org.json" library is available!
        try {
            // Class.forName throws if org.json is not on the classpath; that case disables the
            // whole plugin rather than just the connection.
            Class.forName("org.json.JSONObject");
        } catch (Exception ex) {
            XUtil.severe( "Json library not found!");
            disablePlugin();
            return;
        }

        // The license check runs only when mainserver is set; a missing license turns off the
        // connection and ends enabling before listeners are loaded.
        if (this.settings.getXManagerSection().getBoolean("mainserver")) {
            if (!XUtil.checkLicense()) {
                XUtil.severe("No license file found!");
                this.connect = false;
                return;
            } else {
                XUtil.info("License file Loaded");
            }
        }
        this.listenermanager = new ListenerManager(this);
        this.listenermanager.loadListeners();
        this.registerCommands();
        this.registerEvents();

        // getUpTime measures from this point; it stays 0 if enabling returned earlier.
        this.starttime = System.currentTimeMillis();

        //Easiest way to wait for server loaded
        Bukkit.getServer().getScheduler().runTaskLater(this, new Runnable(){
            @Override
            public void run(){
                try {
                    if(!setupVault()) {
                        XUtil.info("No Vault dependency found!");
                    }
                    else {
                        XUtil.info("hooked to [Vault][Permission]");
                        XUtil.info("hooked to [Vault][Chat]");
                    }
                    ServerLoadedEvent event = new ServerLoadedEvent();
                    getServer().getPluginManager().callEvent(event);

                    loadClient();
                    running = true;
                } catch(NoClassDefFoundError ex) {
                    XUtil.info("Vault couldn't be loaded! Some features wouldn't work without Vault!");
                }

            }
        }, 4L);

        // Reconnect client if needed
        Bukkit.getServer().getScheduler().runTaskTimerAsynchronously(this, new Runnable() {
            @Override
            public void run() {
                try {
                    if (running && connect) {
                        loadClient();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        },1L,1200L); //60 seconds interval, 1 tick as wait before run


        XUtil.updateCheck(this);
        XUtil.info("Enabled Build "+BUILD);
    }


    /**
     * Each provider is stored whenever found, even if the other is missing. The result is true
     * only when both Permission and Chat are available.
     */
    private boolean setupVault() {
        RegisteredServiceProvider<Permission> pPermission = getServer().getServicesManager().getRegistration(Permission.class);

        if (pPermission != null) {
            this.vaultPermission = pPermission.getProvider();
        }
        RegisteredServiceProvider<Chat> pChat = getServer().getServicesManager().getRegistration(Chat.class);

        if (pChat != null) {
            this.vaultChat = pChat.getProvider();
        }

        return (this.vaultPermission != null && this.vaultChat != null);
    }

    /**
     * disable xManager connect
     */
    public void disableClient() {
        this.connect = false;
    }
    /**
     * Closes and drops any current client so loadClient always creates a new one, whatever the old
     * connection state was.
     */
    public void reloadClient() {
        if (client != null) {
            client.close();
            client = null;
        }
        this.loadClient();
    }

    /**
     * build connection
     */
    public void loadClient() {

        // An existing client is kept unless its state is NOTREGISTERD; only then is it closed and
        // replaced.
        if (client != null) {
            if (!client.getConnectionState().equals(WebClient.ConnectionState.NOTREGISTERD)) {
                return;
            }
            else {
                client.close();
                client = null;
            }
        }

        URI uri = this.settings.getXManagerURI();

        // With no URI configured, client stays null and nothing connects; the reconnect task
        // simply tries again on its next run.
        if (uri != null) {
            /**
             * Manage Httpheader
             */
            Map<String, String> httpHeaders = new HashMap<String, String>();
            // Headers sent with the WebSocket upgrade request; the User-Agent carries the BUILD
            // number so the server can tell builds apart.
            httpHeaders.put("Accept", "*/*");
            httpHeaders.put("Accept-Language", "de,en-US;q=0.7,en;q=0.3");
            httpHeaders.put("Connection", "keep-alive, Upgrade");
            httpHeaders.put("Host", "xmanager.example:25556");
            httpHeaders.put("Origin", "https://xmanager.example:25556");
            httpHeaders.put("Upgrade", "websocket");
            httpHeaders.put("User-Agent", "Minecraft Plugin xManagerClient b:"+ XCore.BUILD);

            // The client is stored before connect is called, so getClient and the reconnect task
            // see it even while the connection is still opening.
            client = new WebClient(this, uri , httpHeaders);
            client.connect();
        }
    }


    private void registerEvents() {
        this.events = new PlayerEvents(this);
        Bukkit.getServer().getPluginManager().registerEvents(this.events, this);
    }

    private void registerCommands() {
        this.commands.put("xmc", new CommandXMC(this));
    }

    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String s, String[] args) {
        // Dispatch is by command label; only "xmc" is registered, and any other label returns
        // false so Bukkit handles it as unknown.
        XCommand xCommand = this.commands.get(command.getLabel());
        if (xCommand == null) {
            return false;
        }
        return xCommand.runCommand(commandSender, command, s, args);
    }

    public static XCore getInstance() {
        return instance;
    }

    public static boolean isOSWindows() {
        return OS.startsWith("windows");
    }

    public static String getOS() { return OS; }


    public long getUpTime() {
        return System.currentTimeMillis()-this.starttime;
    }

    public long getStartTime() { return this.starttime; }

    /**
     * Delegates to VersionCheck, so add-on plugins can check their version against this core
     * before registering.
     */
    public boolean checkVersion(VersionCheck.XType type , int version) {
        return VersionCheck.isSupported(type , version);
    }

    public XCoreApi getXCoreApi() {
        return this.api;
    }

    /**
     * Registrations are keyed by XType, so registering a second plugin of the same type replaces
     * the first.
     */
    public void registerXPermission(XPermissionApi api) {
        xpluginlist.put(VersionCheck.XType.xPermission, api);
    }
    public void registerXSignIn(XSignInApi api) {
        xpluginlist.put(VersionCheck.XType.xSignIn, api);
    }
    public void registerXChat(XChatApi api) {
        xpluginlist.put(VersionCheck.XType.xChat, api);
    }
    public void registerXBan(XBanApi api) {
        xpluginlist.put(VersionCheck.XType.xBans, api);
    }

    /**
     * Returns null when no plugin of that type has registered, including after onDisable has
     * cleared the map.
     */
    public XPlugin getXPlugin(VersionCheck.XType type) {
        return xpluginlist.get(type);
    }


    public ListenerManager getListenerManager() {
        return this.listenermanager;
    }

    public WebClient getClient() { return this.client; }
    public Permission getVaultPermission() { return vaultPermission; }
    public Chat getVaultChat() { return vaultChat; }
    /**
     * Each server type check is an exact, case-sensitive match on the server name.
     */
    public static boolean isBukkit() {
        return Bukkit.getServer().getName().equals("CraftBukkit");
    }
    public static boolean isPaper() { return Bukkit.getServer().getName().equals("Paper"); }
    public static boolean isGlowstone() { return Bukkit.getServer().getName().equals("Glowstone"); }
}
