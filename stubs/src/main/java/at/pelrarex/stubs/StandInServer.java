// Stand-in for a Bukkit server with Vault: it loads one plugin jar (or classes folder) as a server does
// and drives it from typed lines. It is no Minecraft server: there is no world, no network and no client.
package at.pelrarex.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, ServicesManager {

    private final PrintStream out;
    private final boolean economy;
    private final Bank bank = new Bank();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    // the players that ever joined, by lower-case name, also kept in players.txt
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final File playersFile;
    private JavaPlugin plugin;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println("[console] " + message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    public StandInServer(File pluginPath, File folder, boolean economy, PrintStream out) throws Exception {
        this.out = out;
        this.economy = economy;
        Bukkit.setServer(this);
        playersFile = new File(folder, "players.txt");
        if (playersFile.isFile()) {
            for (String line : Files.readAllLines(playersFile.toPath())) {
                String[] entry = line.split(" ");
                players.put(entry[0].toLowerCase(), new StandInPlayer(entry[0], UUID.fromString(entry[1])));
            }
        }
        plugins.put("Vault", new Plugin() {
        });
        // the plugin's own classes come from its jar first, so each load has its own static state
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginPath.toURI().toURL()}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    try {
                        return loaded != null ? loaded : findClass(name);
                    } catch (ClassNotFoundException e) {
                        return super.loadClass(name, resolve);
                    }
                }
            }
        };
        Map<?, ?> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = description.get("name").toString();
        for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
            commands.put(command.toString(), new PluginCommand());
        }
        for (Map.Entry<?, ?> permission : ((Map<?, ?>) description.get("permissions")).entrySet()) {
            // Only default: true counts here; Bukkit also grants default: op permissions to
            // operators and not op ones to others, and this stub has no operators.
            if (Boolean.TRUE.equals(((Map<?, ?>) permission.getValue()).get("default"))) {
                defaultPermissions.add(permission.getKey().toString());
            }
        }
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin = (JavaPlugin) loader.loadClass(description.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), commands, logger);
        plugins.put(name, plugin);
        logger.info("Enabling " + name);
        plugin.onEnable();
    }

    // usage: java -jar wanted-stubs.jar [--no-economy] PLUGIN_JAR_OR_FOLDER, then one action a line
    public static void main(String[] args) throws Exception {
        new StandInServer(new File(args[args.length - 1]), new File("."), !args[0].equals("--no-economy"), System.out)
                .run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    // reads actions to the end of the input, then disables the plugin
    public void run(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                try {
                    handle(line.split(" ", 3));
                } catch (RuntimeException e) {
                    out.println("[error] " + e);
                }
            }
        }
        if (plugin != null) {
            disablePlugin(plugin);
        }
    }

    private void handle(String[] words) {
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "join":
                join(words[1], rest);
                break;
            case "quit":
                player(words[1]).online = false;
                break;
            case "cmd":
            case "tab":
                CommandSender sender = words[1].equals("console") ? console : player(words[1]);
                // for tab, a trailing space gives an empty last argument
                String[] parts = rest.split(" ", words[0].equals("tab") ? -1 : 0);
                String[] args = Arrays.copyOfRange(parts, 1, parts.length);
                PluginCommand command = commands.get(parts[0]);
                if (command == null) {
                    sender.sendMessage("Unknown command: /" + parts[0]);
                } else if (words[0].equals("cmd")) {
                    command.execute(sender, parts[0], args);
                } else {
                    out.println("[tab] " + String.join(", ", command.tabComplete(sender, parts[0], args)));
                }
                break;
            case "kill":
                StandInPlayer victim = player(words[1]);
                victim.killer = rest.isEmpty() ? null : player(rest);
                fire(new PlayerDeathEvent(victim));
                break;
            case "perm":
                String[] permission = rest.split(" ");
                player(words[1]).permissions.put(permission[0], Boolean.valueOf(permission[1]));
                break;
            case "balance":
                out.println("[balance] " + words[1] + " " + bank.getBalance(getOfflinePlayer(words[1])));
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + words[0]);
        }
    }

    private void join(String name, String balance) {
        StandInPlayer player = players.get(name.toLowerCase());
        if (player == null) {
            player = new StandInPlayer(name, offlineId(name));
            players.put(name.toLowerCase(), player);
            try {
                Files.write(playersFile.toPath(), (name + " " + player.id + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        player.online = true;
        if (!balance.isEmpty()) {
            bank.balances.put(player.id, Double.valueOf(balance));
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        if (player == null || !player.online) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // hands the event to each @EventHandler method whose parameter takes it
    private void fire(Object event) {
        for (Listener listener : listeners) {
            // Only public methods are seen and they run in no set order; Bukkit also finds
            // non-public @EventHandler methods and calls handlers by their EventPriority.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        // A handler's exception escapes and run prints it as an [error] line,
                        // skipping any handlers after it; Bukkit logs it and still calls the rest.
                        throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    // the player of that name the server knows, else one that never played
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        return player != null ? player : new StandInPlayer(name, offlineId(name));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer player : players.values()) {
            if (player.id.equals(id)) {
                return player;
            }
        }
        return new StandInPlayer(null, id);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).collect(Collectors.toList());
    }

    @Override
    public int broadcastMessage(String message) {
        out.println("[broadcast] " + message);
        return getOnlinePlayers().size();
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    // a disabled plugin's commands and listeners are no longer served
    @Override
    public void disablePlugin(Plugin disabled) {
        // Any plugin other than the loaded one, such as the Vault entry, is left untouched here,
        // where Bukkit would disable it too.
        if (disabled == plugin) {
            plugins.values().remove(plugin);
            commands.clear();
            listeners.clear();
            plugin = null;
            ((JavaPlugin) disabled).getLogger().info("Disabling");
            ((JavaPlugin) disabled).onDisable();
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        listeners.add(listener);
    }

    // Vault's economy, there only without --no-economy
    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return economy && service.isInstance(bank) ? new RegisteredServiceProvider<>(service.cast(bank)) : null;
    }

    // balances in memory by player id
    private static final class Bank implements Economy {

        private final Map<UUID, Double> balances = new HashMap<>();

        @Override
        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            balances.put(player.getUniqueId(), getBalance(player) + amount);
            return new EconomyResponse();
        }

        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            return depositPlayer(player, -amount);
        }
    }

    private final class StandInPlayer implements Player {

        private final String name;
        private final UUID id;
        // what perm set; other permissions come from plugin.yml's defaults
        private final Map<String, Boolean> permissions = new HashMap<>();
        private boolean online;
        private Player killer;

        private StandInPlayer(String name, UUID id) {
            this.name = name;
            this.id = id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public boolean hasPlayedBefore() {
            return players.containsValue(this);
        }

        @Override
        public Player getKiller() {
            return killer;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.getOrDefault(permission, defaultPermissions.contains(permission));
        }
    }
}
