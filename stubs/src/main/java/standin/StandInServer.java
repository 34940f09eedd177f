// Stand-in for a Minecraft server running the Bukkit API, not part of the plug-in. It loads the jars in
// plugins/ and is driven from its console with the lines join, chat, cmd and stop.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final String LINES = "join NAME [PERMISSION...], chat NAME MESSAGE..., cmd NAME COMMAND [ARGS...], stop";

    private final File pluginsFolder;

    private final PrintStream out;

    private final List<JavaPlugin> plugins = new ArrayList<>();

    private final Map<Listener, JavaPlugin> listeners = new LinkedHashMap<>();

    private final Map<String, CommandSender> senders = new HashMap<>();

    private final ConsoleCommandSender console;

    private final Thread mainThread = Thread.currentThread();

    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    private final List<Thread> workers = new ArrayList<>();

    public StandInServer(File folder, PrintStream out) {
        this.pluginsFolder = new File(folder, "plugins");
        this.out = out;
        this.console = new ConsoleCommandSender() {
            public void sendMessage(String message) {
                out.println(message);
            }

            public boolean hasPermission(String permission) {
                return true;
            }
        };
        senders.put("console", console);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        File[] jars = server.pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(jar);
        }
        System.out.println("Done. Type: " + LINES);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && server.console(line)) {
        }
        System.out.println("Stopping the server");
    }

    /** Loads a plug-in from a jar or a class folder holding plugin.yml, and enables it. */
    public JavaPlugin load(File file) {
        try {
            JavaPlugin plugin = JavaPluginLoader.load(file, pluginsFolder, this);
            plugins.add(plugin);
            out.println("[Server] Enabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
            JavaPluginLoader.setEnabled(plugin, true);
            return plugin;
        } catch (Exception e) {
            out.println("[Server] Could not load " + file + ": " + e);
            return null;
        }
    }

    /** Runs one console line, then the tasks it queued for the main thread; false once the line is stop, after the async tasks end. */
    public boolean console(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("stop")) {
            for (Thread worker : workers) {
                try {
                    worker.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return false;
        }
        CommandSender sender = words.length < 2 ? null : senders.get(words[1]);
        if (words[0].equals("join") && words.length >= 2) {
            Player player = new StandInPlayer(words[1], new HashSet<>(Arrays.asList(words).subList(2, words.length)));
            senders.put(player.getName(), player);
            out.println(player.getName() + " joined the game");
            fire(new PlayerJoinEvent(player));
        } else if (sender instanceof Player && words[0].equals("chat") && words.length >= 3) {
            String message = line.trim().split("\\s+", 3)[2];
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent((Player) sender, message);
            // As on a real server, chat events are fired off the main thread.
            CompletableFuture.runAsync(() -> fire(event), runnable -> new Thread(runnable).start()).join();
            if (!event.isCancelled()) {
                out.println("<" + words[1] + "> " + message);
            }
        } else if (sender != null && words[0].equals("cmd") && words.length >= 3) {
            command(sender, words[2], Arrays.copyOfRange(words, 3, words.length));
        } else {
            out.println("Unknown line or player. Type: " + LINES);
        }
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        return true;
    }

    private void command(CommandSender sender, String label, String[] args) {
        for (JavaPlugin plugin : plugins) {
            // Only a command's own name matches, and plugin.yml's permission key is never checked,
            // whereas Bukkit also accepts aliases and refuses a sender lacking that permission
            // before onCommand runs.
            Map<String, Object> command = plugin.getDescription().getCommands().get(label.toLowerCase());
            if (plugin.isEnabled() && command != null) {
                if (!plugin.onCommand(sender, new Command(label.toLowerCase()), label, args)) {
                    sender.sendMessage(String.valueOf(command.get("usage")).replace("<command>", label));
                }
                return;
            }
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
    }

    private void fire(Object event) {
        listeners.forEach((listener, plugin) -> {
            for (Method method : listener.getClass().getMethods()) {
                // Handlers run in getMethods order with no priorities, unlike Bukkit's ordering by
                // EventPriority.
                if (plugin.isEnabled() && method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        out.println("[Server] Could not pass " + event.getClass().getSimpleName() + " to " + plugin.getDescription().getName() + ": " + e.getCause());
                    }
                }
            }
        });
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    /** The commands that the plug-in dispatches belong to other plug-ins, so they are printed. Like newer servers, this refuses a call off the main thread. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (Thread.currentThread() != mainThread) {
            throw new IllegalStateException("Asynchronous command dispatch: " + commandLine);
        }
        out.println("[Server] Dispatched: " + commandLine);
        return true;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // Runs after the current console line ends rather than on Bukkit's next server tick.
        tasks.add(task);
        return new BukkitTask() {};
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // A new thread per task, where Bukkit runs async tasks on a shared pool.
        Thread worker = new Thread(task);
        workers.add(worker);
        worker.start();
        return new BukkitTask() {};
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.put(listener, (JavaPlugin) plugin);
    }

    public void disablePlugin(Plugin plugin) {
        // Listeners stay registered and fire skips them by checking isEnabled, whereas Bukkit
        // unregisters a disabled plug-in's listeners and cancels its tasks; queued runTask tasks
        // still run here.
        JavaPluginLoader.setEnabled((JavaPlugin) plugin, false);
        out.println("[Server] Disabling " + ((JavaPlugin) plugin).getDescription().getName());
    }

    private class StandInPlayer implements Player {
        private final String name;

        private final Set<String> permissions;

        StandInPlayer(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        public String getName() {
            return name;
        }

        public void sendMessage(String message) {
            out.println("[to " + name + "] " + message);
        }

        public boolean hasPermission(String permission) {
            // Only permissions named on the join line count; Bukkit also grants one whose
            // plugin.yml default covers the player.
            return permissions.contains(permission);
        }
    }
}
