// Stand-in for a Minecraft server, which no registry here serves: it loads the plug-in jars in plugins/,
// ticks 20 times a second, keeps worlds and players in memory and reads console commands from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server, PluginManager, BukkitScheduler {

    /** Every line printed, without colour codes. */
    public final List<String> output = new ArrayList<>();
    private final File pluginsFolder;
    private final Map<Class<?>, String> mainClasses = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, StandInWorld> worlds = new HashMap<>();
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final Sender console = new Sender("CONSOLE");
    private long currentTick;

    public StandInServer(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        console.op = true;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%n");
        StandInServer server = new StandInServer(new File("plugins"));
        File[] jars = server.pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (!server.console(line)) {
                    return;
                }
            }
            server.tick();
            Thread.sleep(50);
        }
    }

    /**
     * Reads plugin.yml through the loader, creates its main class and calls onEnable.
     */
    public void load(ClassLoader loader) throws ReflectiveOperationException {
        YamlConfiguration description = YamlConfiguration.loadConfiguration(
            new InputStreamReader(loader.getResourceAsStream("plugin.yml")));
        Class<?> main = Class.forName(description.getString("main"), true, loader);
        mainClasses.put(main, description.getString("name"));
        enable(main, description.getString("name"));
    }

    private void enable(Class<?> main, String name) throws ReflectiveOperationException {
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugins.add(plugin);
        plugin.onEnable();
        print("Enabled " + name);
    }

    private void disable() {
        plugins.forEach(Plugin::onDisable);
        plugins.clear();
        listeners.clear();
        tasks.clear();
    }

    /**
     * Runs one console line; false once the server stops.
     */
    public boolean console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> {
                    disable();
                    return false;
                }
                case "reload" -> {
                    disable();
                    // Recreates each plug-in from its already loaded class, so static fields
                    // survive reload, unlike Bukkit, which reloads jars through new class loaders.
                    for (Map.Entry<Class<?>, String> main : mainClasses.entrySet()) {
                        enable(main.getKey(), main.getValue());
                    }
                }
                case "set" -> block(words, 1).setType(Material.valueOf(words[5].toUpperCase()));
                case "break" -> {
                    Block block = block(words, 2);
                    BlockBreakEvent event = new BlockBreakEvent(block, player(words[1]));
                    callEvent(event);
                    if (!event.isCancelled()) {
                        block.setType(Material.AIR);
                    }
                }
                case "op" -> print(words[1] + " is op: " + (player(words[1]).op = true));
                case "sneak" -> print(words[1] + " is sneaking: " + (player(words[1]).sneaking ^= true));
                case "as" -> dispatch(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
                default -> dispatch(console, words);
            }
        } catch (Exception exception) {
            print("Error: " + exception);
        }
        return true;
    }

    private void dispatch(CommandSender sender, String[] words) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(words[0].toLowerCase());
            if (command != null) {
                // The executor's result is ignored, whereas Bukkit sends the usage text from
                // plugin.yml when it returns false.
                command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        print("Unknown command: " + words[0]);
    }

    private void callEvent(Object event) throws ReflectiveOperationException {
        for (Listener listener : List.copyOf(listeners)) {
            // Takes only public handler methods, in registration order. Bukkit also takes
            // non-public declared ones and orders them by priority.
            for (Method method : listener.getClass().getMethods()) {
                EventHandler handler = method.getAnnotation(EventHandler.class);
                if (handler != null && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)
                        && !(handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled())) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    /**
     * Advances one tick and runs the tasks whose delay is up, in the order they were scheduled.
     */
    public void tick() {
        currentTick++;
        List<Task> due = tasks.stream().filter(task -> task.due <= currentTick).toList();
        tasks.removeAll(due);
        for (Task task : due) {
            if (!task.cancelled) {
                task.runnable.run();
            }
        }
    }

    private void print(String line) {
        String plain = line.replaceAll("\u00A7.", "");
        output.add(plain);
        System.out.println(plain);
    }

    private Block block(String[] words, int index) {
        // A world exists only once a set or break line names it. Until then both getWorld lookups
        // give null for it.
        StandInWorld world = worlds.computeIfAbsent(words[index], StandInWorld::new);
        return world.getBlockAt(Integer.parseInt(words[index + 1]), Integer.parseInt(words[index + 2]),
            Integer.parseInt(words[index + 3]));
    }

    private StandInPlayer player(String name) {
        return players.computeIfAbsent(name, StandInPlayer::new);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public World getWorld(UUID uid) {
        return worlds.values().stream().filter(world -> world.uid.equals(uid)).findFirst().orElse(null);
    }

    @Override
    public World getWorld(String name) {
        // Matches the name exactly, where Bukkit's lookup ignores case.
        return worlds.get(name);
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        Task task = new Task(runnable, currentTick + Math.max(1L, delay));
        tasks.add(task);
        return task;
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long due;
        private boolean cancelled;

        private Task(Runnable runnable, long due) {
            this.runnable = runnable;
            this.due = due;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    /** An op has every permission, anyone else none. */
    private class Sender implements CommandSender {
        final String name;
        boolean op;

        Sender(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(String message) {
            print("[to " + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return op;
        }
    }

    private class StandInPlayer extends Sender implements Player {
        boolean sneaking;

        StandInPlayer(String name) {
            super(name);
        }

        @Override
        public boolean isSneaking() {
            return sneaking;
        }
    }

    /** Its UUID is derived from its name, so it is the same after a restart. */
    private class StandInWorld implements World {
        final String name;
        final UUID uid;
        final Map<String, Material> blocks = new HashMap<>();

        StandInWorld(String name) {
            this.name = name;
            this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUID() {
            return uid;
        }

        @Override
        public Block getBlockAt(int x, int y, int z) {
            return new StandInBlock(this, x, y, z);
        }
    }

    /**
     * Has no equals or hashCode, so two blocks at one spot compare unequal, unlike Bukkit's
     * blocks.
     */
    private class StandInBlock implements Block {
        final StandInWorld world;
        final int x;
        final int y;
        final int z;

        StandInBlock(StandInWorld world, int x, int y, int z) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public Material getType() {
            return world.blocks.getOrDefault(x + "," + y + "," + z, Material.AIR);
        }

        @Override
        public void setType(Material type) {
            world.blocks.put(x + "," + y + "," + z, type);
            print(world.name + " " + x + "," + y + "," + z + " -> " + type);
        }

        @Override
        public Location getLocation() {
            return new Location(world, x, y, z);
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getZ() {
            return z;
        }
    }
}
