// Stand-in for the BungeeCord proxy and the Spigot server behind it (host programs that no registry serves).
// It loads the jars in <folder>/plugins through BungeeCord's own PluginManager, and the plugin.yml main class of
// each jar in a class loader of its own on one Spigot stand-in that serves the servers lobby and game.
// Then it fires the player actions typed on standard input, a line each, in the order the proxy fires them:
//   join NAME IP [PERMISSION ...] | chat NAME TEXT | server NAME TARGET | move NAME | console COMMAND | quit NAME
// At the end of the input each plugin's onDisable is called. Usage: java -jar stubs/target/network.jar <folder>
package de.bribetia.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Network extends ProxyServer {

    private final File pluginsFolder;
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final Map<ProxiedPlayer, ServerInfo> serverOf = new LinkedHashMap<>();
    private final Set<String> channels = new HashSet<>();
    private final org.bukkit.Server backend = new org.bukkit.Server();
    private final List<JavaPlugin> backendPlugins = new ArrayList<>();
    private final CommandSender console = (CommandSender) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { CommandSender.class }, (proxy, method, args) -> switch (method.getName()) {
                case "getName" -> "CONSOLE";
                case "hasPermission" -> true;
                case "sendMessage" -> print("", args[0]);
                default -> throw new UnsupportedOperationException(method.getName());
            });

    public Network(File folder) {
        pluginsFolder = new File(folder, "plugins");
        for (String name : List.of("lobby", "game")) {
            servers.put(name, (ServerInfo) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { ServerInfo.class }, (proxy, method, args) -> switch (method.getName()) {
                        case "getName", "toString" -> name;
                        case "equals" -> proxy == args[0];
                        case "hashCode" -> name.hashCode();
                        default -> throw new UnsupportedOperationException(method.getName());
                    }));
        }
    }

    public static void main(String[] args) throws Exception {
        Network network = new Network(new File(args[0]));
        ProxyServer.setInstance(network);
        network.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) {
                network.perform(line.trim().split(" ", 3));
            }
        }
        network.stop();
    }

    private void start() throws Exception {
        // BungeeCord's alert command asks for a message when called without arguments and
        // broadcasts to the console too; this one then sends the bare "[Alert] " prefix, and only
        // to players.
        pluginManager.registerCommand(null, new Command("alert", "bungeecord.command.alert") {
            @Override
            public void execute(CommandSender sender, String[] args) {
                for (ProxiedPlayer p : players.values()) {
                    p.sendMessage(TextComponent.fromLegacyText("[Alert] " + String.join(" ", args)));
                }
            }
        });
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();

        Bukkit.setServer(backend);
        // Jars go in listFiles order, which File leaves unspecified, without Spigot's ordering by
        // the depend and softdepend entries of plugin.yml.
        for (File file : pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"))) {
            try (JarFile jar = new JarFile(file)) {
                if (jar.getJarEntry("plugin.yml") == null) {
                    continue;
                }
                Map<String, Object> description = new Yaml().load(jar.getInputStream(jar.getJarEntry("plugin.yml")));
                ClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
                JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
                plugin.init(backend, new File(pluginsFolder, (String) description.get("name")));
                plugin.onEnable();
                backendPlugins.add(plugin);
            } catch (Exception e) {
                // as Spigot does, a plugin that fails to enable is left out and the server goes on
                e.printStackTrace();
            }
        }
    }

    private void perform(String[] words) throws Exception {
        ProxiedPlayer p = players.get(words[1]);
        switch (words[0]) {
            case "join" -> {
                String[] rest = words.length > 2 ? words[2].split(" ") : new String[0];
                p = player(words[1], rest[0], Arrays.asList(rest).subList(1, rest.length));
                players.put(words[1], p);
                connect(p, servers.get("lobby"), ServerConnectEvent.Reason.JOIN_PROXY);
            }
            case "chat" -> {
                ChatEvent event = pluginManager.callEvent(new ChatEvent(p, p.getServer(), words[2]));
                if (event.isCancelled() || players.get(words[1]) != p) {
                    return;
                }
                if (!words[2].startsWith("/")) {
                    System.out.println("<" + words[1] + "> " + words[2]);
                } else if (!pluginManager.dispatchCommand(p, words[2].substring(1))) {
                    System.out.println("[" + words[1] + "] Unknown command");
                }
            }
            case "server" -> connect(p, servers.get(words[2]), ServerConnectEvent.Reason.COMMAND);
            case "move" -> {
                PlayerMoveEvent event = new PlayerMoveEvent(backend.getPlayer(words[1]));
                backend.getPluginManager().callEvent(event);
                System.out.println("[" + words[1] + "] " + (event.isCancelled() ? "move blocked" : "moved"));
            }
            case "console" -> {
                String command = String.join(" ", Arrays.asList(words).subList(1, words.length));
                if (!pluginManager.dispatchCommand(console, command)) {
                    System.out.println("Unknown command");
                }
            }
            case "quit" -> leave(p);
            default -> System.out.println("Unknown input: " + String.join(" ", words));
        }
    }

    private void connect(ProxiedPlayer p, ServerInfo target, ServerConnectEvent.Reason reason) {
        ServerConnectEvent event = pluginManager.callEvent(new ServerConnectEvent(p, target, reason));
        if (players.get(p.getName()) != p) {
            return;
        }
        ServerInfo from = serverOf.get(p);
        if (event.isCancelled()) {
            System.out.println("[" + p.getName() + "] stayed on " + (from == null ? "the proxy" : from.getName()));
            return;
        }
        serverOf.put(p, event.getTarget());
        if (backend.getPlayer(p.getName()) == null) {
            backend.getOnlinePlayers().add(new Player(p.getName()));
        }
        pluginManager.callEvent(new ServerSwitchEvent(p, from));
    }

    private void leave(ProxiedPlayer p) {
        pluginManager.callEvent(new PlayerDisconnectEvent(p));
        players.remove(p.getName());
        serverOf.remove(p);
        backend.getOnlinePlayers().remove(backend.getPlayer(p.getName()));
    }

    private Object print(String prefix, Object message) {
        String text = message instanceof BaseComponent[] ? BaseComponent.toPlainText((BaseComponent[]) message)
                : message instanceof BaseComponent ? ((BaseComponent) message).toPlainText() : String.valueOf(message);
        System.out.println(prefix + text);
        return null;
    }

    private ProxiedPlayer player(String name, String ip, List<String> permissions) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // The port is fixed at 25565, not the client's own, and InetSocketAddress resolves the IP
        // text as a host name.
        InetSocketAddress address = new InetSocketAddress(ip, 25565);
        return (ProxiedPlayer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ProxiedPlayer.class },
                (proxy, method, args) -> switch (method.getName()) {
                    case "getName", "getDisplayName", "toString" -> name;
                    case "getUniqueId" -> uuid;
                    case "getAddress", "getSocketAddress" -> address;
                    case "hasPermission" -> permissions.stream().anyMatch(((String) args[0])::equalsIgnoreCase);
                    case "sendMessage" -> print("[" + name + "] ", args[0]);
                    case "disconnect" -> {
                        print("[" + name + "] kicked: ", args[0]);
                        leave((ProxiedPlayer) proxy);
                        yield null;
                    }
                    case "getServer" -> serverOf.containsKey(proxy) ? connection((ProxiedPlayer) proxy) : null;
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    // the player's connection to the server he is on: its plugin messages go to the backend's Messenger
    private Server connection(ProxiedPlayer p) {
        return (Server) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Server.class },
                (proxy, method, args) -> switch (method.getName()) {
                    case "getInfo" -> serverOf.get(p);
                    case "sendData" -> {
                        // The bytes go straight to the backend Messenger on this thread, so the
                        // backend listener runs before sendData returns; BungeeCord sends them
                        // over the connection instead.
                        backend.getMessenger().dispatchIncomingMessage(backend.getPlayer(p.getName()), (String) args[0], (byte[]) args[1]);
                        yield null;
                    }
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    @Override
    public void stop() {
        // Players still online are not disconnected first, as BungeeCord's stop does.
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        for (JavaPlugin plugin : backendPlugins) {
            plugin.onDisable();
        }
    }

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void registerChannel(String channel) {
        channels.add(channel);
    }

    @Override
    public Collection<String> getChannels() {
        return channels;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty, whereas BungeeCord reads disabled commands from its configuration, so no
        // command is refused as disabled.
        return new HashSet<>();
    }

    // PluginManager.dispatchCommand asks whether to log commands
    @Override
    public ProxyConfig getConfig() {
        return (ProxyConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ProxyConfig.class },
                (proxy, method, args) -> switch (method.getName()) {
                    case "isLogCommands" -> false;
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    // Neither BungeeCord's PluginManager nor the plugins call these.

    @Override
    public String getTranslation(String name, Object... args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TaskScheduler getScheduler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
