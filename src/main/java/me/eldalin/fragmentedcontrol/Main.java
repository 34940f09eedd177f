/*
 * Filters chat on a Bukkit server against a word list kept in config.yml, and punishes senders by
 * running console commands. At startup, onEnable registers this class as its own listener and
 * checks and reports the config keys. It then asks the Spigot site whether the installed version
 * differs, forces Kick-Player off, fills in the About-Plugin and word-list entries, and saves. The
 * chat handler rereads the list on every message, cancels a matching message and hands the
 * punishments to a main-thread task, which reads the four punishment flags at that moment. Joins
 * show a credit line and, for permitted players, run the version check off the main thread.
 */
package me.eldalin.fragmentedcontrol;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {

    /**
     * All three fields hold what getConfig() returned when the plugin object was built. They are
     * three names for config.yml's contents, so a key written through one is read through another,
     * as with Credit, which is checked through punconfig but added through adconfig.
     */
    FileConfiguration adconfig = getConfig();
    FileConfiguration csetting = getConfig();
    FileConfiguration punconfig = getConfig();

    /**
     * A non-static inner class, so it can only be built from a Main instance, as onEnable and
     * onPlayerJoin do with this. Each instance holds one resource number and makes one network
     * request per checkForUpdates call.
     */
    public class SpigotUpdater
    {
        private JavaPlugin plugin;

        private URL checkURL;

        /**
         * Holds the installed version until checkForUpdates runs, and afterwards the first line
         * the site sent back, which may be null. getLatestVersion returns whichever of the two is
         * current.
         */
        private String newVersion = "";

        private int project = 0;

        public SpigotUpdater(JavaPlugin plugin, int projectID)
        {
            this.plugin = plugin;

            this.newVersion = plugin.getDescription().getVersion();

            this.project = projectID;

            try
            {
                // The fragmentedcontrol.update-url system property, if set, replaces the base URL,
                // and the project number is always appended to it. A bad base leaves checkURL
                // null, because the exception is ignored here.
                this.checkURL = new URL(System.getProperty("fragmentedcontrol.update-url", "https://api.spigotmc.org/legacy/update.php?resource=") + projectID);
            }
            catch(MalformedURLException e) {}
        }

        @SuppressWarnings("unused")
        public int getProjectID()
        {
            return this.project;
        }

        @SuppressWarnings("unused")
        public JavaPlugin getPlugin()
        {
            return this.plugin;
        }

        @SuppressWarnings("unused")
        public String getLatestVersion()
        {
            return this.newVersion;
        }

        @SuppressWarnings("unused")
        public String getResourceURL()
        {
            return "https://www.spigotmc.org/resources/" + this.project;
        }

        /**
         * Reads only the first line of the response and reports an update whenever it differs from
         * the installed version, not only when it is newer. An empty response gives null, which
         * also counts as different. If the URL could not be built, checkURL is null and this
         * throws, which callers catch, as they catch a site that gives no answer within five seconds.
         */
        public boolean checkForUpdates() throws Exception
        {
            URLConnection con = this.checkURL.openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(con
                    .getInputStream()))) {
                this.newVersion = reader.readLine();
            }

            return !this.plugin.getDescription().getVersion().equals(this.newVersion);
        }
    }

    /**
     * Does its work only through addDefault calls and console messages. Defaults reach config.yml
     * only once copyDefaults is on, which loadConfig turns on later in onEnable.
     */
    private void createConfig()
    {
        try
        {
            if (!getDataFolder().exists())
            {
                getDataFolder().mkdirs();
            }
            File file = new File(getDataFolder(), "config.yml");
            // First run: no config.yml yet, so defaults are registered for the credit, author and
            // four punishment keys. The active-punishment report in the else branch is skipped.
            if (!file.exists())
            {
                getServer().getConsoleSender().sendMessage(ChatColor.RED + "[FragmentedControl] Config.yml not found - Running First Time Config Creation As If This Is First Time Run.");

                adconfig.addDefault("Credit" , true);
                csetting.addDefault("Author-ExampleDev, Discord: ExampleDev#0000, Spigot: ExampleDev, Twitter: @ExampleDevTw" ,"Author Details ^" );

                punconfig.addDefault("Burn-Player" , true);
                punconfig.addDefault("Eco-Take" , true);

                punconfig.addDefault("Smite-Player" , true);

                punconfig.addDefault("Kick-Player" , false);

            }
            else
            {
                getLogger().info("Load: Config.yml found, loading!");

                // The author line acts as a marker key. If it is missing, its default is added
                // back and the plugin is disabled, but the checks below still run, so one start
                // reports every missing key.
                if (csetting.contains("Author-ExampleDev, Discord: ExampleDev#0000, Spigot: ExampleDev, Twitter: @ExampleDevTw"))
                {
                    getServer().getConsoleSender().sendMessage(ChatColor.GREEN + "Found: Author Name In Config :)");
                }else
                {
                    //Add Missing Config
                    csetting.addDefault("Author-ExampleDev, Discord: ExampleDev#0000, Spigot: ExampleDev, Twitter: @ExampleDevTw" ,"Author Details ^" );

                    getServer().getConsoleSender().sendMessage(ChatColor.RED + "Config Has Been Messed With, Repairing!");

                    getServer().getConsoleSender().sendMessage(ChatColor.RED + "Author not in Config! This is not allowed! :( \n Re-Adding Author Line!");
                    getServer().getConsoleSender().sendMessage(ChatColor.RED + "If this is a mistake or first time running the plugin, then just simply restart it once more to fix the issue! [It should fix itself]\n You may have to restart twice if doesn't work first time.");
                    getServer().getPluginManager().disablePlugin(this);
                }

                // Each check has the same shape: report the key as found, or add its default, log
                // an error and disable the plugin. Disabling more than once in one pass is
                // harmless to the flow here, since nothing in this method returns early.
                if (punconfig.contains("Burn-Player"))
                {
                    getServer().getConsoleSender().sendMessage(ChatColor.GREEN + "Found: Burn-Player in config!");
                }else
                {
                    //Add Missing Config
                    punconfig.addDefault("Burn-Player" , true);

                    getServer().getConsoleSender().sendMessage(ChatColor.RED + "Error: Burn-Player is missing from config!");
                    getServer().getPluginManager().disablePlugin(this);
                }

                if (punconfig.contains("Eco-Take"))
                {
                    getServer().getConsoleSender().sendMessage(ChatColor.GREEN + "Found: Eco-Take in config!");
                }else
                {
                    //Add Missing Config
                    punconfig.addDefault("Eco-Take" , true);

                    getServer().getConsoleSender().sendMessage(ChatColor.RED + "Error: Eco-Take is missing from config!");
                    getServer().getPluginManager().disablePlugin(this);
                }

                if (punconfig.contains("Smite-Player"))
                {
                    getServer().getConsoleSender().sendMessage(ChatColor.GREEN + "Found: Smite-Player in config!");
                }else
                {
                    //Add Missing Config
                    punconfig.addDefault("Smite-Player" , true);

                    getServer().getConsoleSender().sendMessage(ChatColor.RED + "Error: Smite-Player is missing from config!");
                    getServer().getPluginManager().disablePlugin(this);
                }

                if (punconfig.contains("Kick-Player"))
                {
                    getServer().getConsoleSender().sendMessage(ChatColor.GREEN + "Found: Kick-Player in config!");
                }else
                {
                    //Add Missing Config
                    punconfig.addDefault("Kick-Player" , false);

                    getServer().getConsoleSender().sendMessage(ChatColor.RED + "Error: Kick-Player is missing from config!");
                    getServer().getPluginManager().disablePlugin(this);
                }

                if (punconfig.contains("Credit"))
                {
                    getServer().getConsoleSender().sendMessage(ChatColor.GREEN + "Found: Credit in config. ");
                }else
                {
                    //Add Missing Config
                    adconfig.addDefault("Credit" , true);

                    getServer().getConsoleSender().sendMessage(ChatColor.RED + "Error: Credit is missing from config!");
                    getServer().getPluginManager().disablePlugin(this);
                }

                // getBoolean gives false for a missing or non-boolean value, so a broken entry is
                // reported as disabled rather than failing.
                if (punconfig.getBoolean("Burn-Player") == true)
                {
                    //Work out which punishments are active.
                    getServer().getConsoleSender().sendMessage(ChatColor.GREEN + "[Burn-Player] is set to true, so this punishment will be active.");
                }else
                {
                    getServer().getConsoleSender().sendMessage(ChatColor.RED + "[Burn-Player] Disabled in config.yml so this punishment has been disabled!");
                }

                if (punconfig.getBoolean("Eco-Take") == true)
                {
                    //Work out which punishments are active.
                    getServer().getConsoleSender().sendMessage(ChatColor.GREEN + "[Eco-Take] is set to true, so this punishment will be active.");
                }else
                {
                    getServer().getConsoleSender().sendMessage(ChatColor.RED +  "[Eco-Take] Disabled in config.yml so this punishment has been disabled!");
                }

                if (punconfig.getBoolean("Smite-Player") == true)
                {
                    //Work out which punishments are active.
                    getServer().getConsoleSender().sendMessage(ChatColor.GREEN + "[Smite-Player] is set to true, so this punishment will be active.");
                }else
                {
                    getServer().getConsoleSender().sendMessage(ChatColor.RED + "[Smite-Player] Disabled in config.yml so this punishment has been disabled!");
                }

                if (punconfig.getBoolean("Kick-Player") == true)
                {
                    //Work out which punishments are active.
                    getServer().getConsoleSender().sendMessage(ChatColor.GREEN + "[Kick-Player] is set to true, so this punishment will be active.");
                }else
                {
                    getServer().getConsoleSender().sendMessage(ChatColor.RED + "[Kick-Player] Disabled in config.yml so this punishment has been disabled!");
                }
            }

        }
        catch (Exception e)
        {
            getLogger().info("-");
        }
    }

    /**
     * Points at config.yml inside the data folder, the same file createConfig tests for, and is
     * set when the plugin object is built.
     */
    File dconfig = new File(getDataFolder(), "config.yml");

    @Override
    public void onEnable()
    {
        //Register event listeners
        this.getServer().getPluginManager().registerEvents(this, this);

        // Config checks run before the first save, so the defaults they register are in memory
        // before anything is written.
        createConfig();
        saveConfig();

        // Check for an update!
        getLogger().info("Checking For Updates for FragmentedControl...");
        // 55506 is the Spigot resource number that SpigotUpdater appends to its check URL. The
        // check runs on the startup thread, so a site that does not answer can hold startup for up
        // to the two five-second timeouts.
        SpigotUpdater updater = new SpigotUpdater(this, 55506);
        try {
            if (updater.checkForUpdates()) {

                getServer().getConsoleSender().sendMessage(ChatColor.GOLD + "Warning: Version is not the same as on spigot, Please download the correct spigot version!");

                getLogger().info("[Update] FragmentedControl - Needs an update please see https://www.spigotmc.org/resources/fragmentedcontrol-anti-swear-with-punishments.55506/updates ");
            }
        } catch (Exception e) {
            getLogger().info("ERROR: Could not check for updates!");
        }

        //Override that disables kick
        punconfig.set("Kick-Player", false);
        getServer().getConsoleSender().sendMessage(ChatColor.RED + "[Developer Override Activated] Kick Has been disabled by ExampleDev!");
        //End of override

        getServer().getConsoleSender().sendMessage(ChatColor.GREEN + "\n------------------\n" +
                "FragmentedControl> By ExampleDev has finished all its start up commands\n" +
                " Discord> ExampleDev#0000 \n" +
                " Twitter> @ExampleDevTw or @ExampleDevTwMC \n" +
                " Planet Minecraft> ExampleDev \n" +
                " Spigot> ExampleDev - https://www.spigotmc.org/members/exampledev.000000/\n" +
                " Reasource URL> https://www.spigotmc.org/resources/fragmentedcontrol-anti-swear-with-punishments.55506/ \n" +
                "------------------\n");

        // Turns on copyDefaults and saves, so defaults registered earlier that config.yml lacks
        // are written into it now.
        loadConfig();
        // This default is only written by the final saveConfig at the end of onEnable, because it
        // is added after loadConfig has already saved.
        adconfig.addDefault("Credit", true);
        adconfig.options().copyDefaults(true);

        // Only written when the key is absent, so an operator's edits survive later restarts.
        if (!getConfig().contains("About-Plugin")) {
            List<String> cwords = new ArrayList<>();
            cwords.add("Credit:");
            cwords.add("When credit is enabled when a player joins it will give credit to ExampleDev for making this plugin");
            cwords.add("Blacklisted Words");
            cwords.add("Put words here that you don't want a player to be able to say");
            cwords.add("Plugin Made By");
            cwords.add("ExampleDev");
            cwords.add("Version");
            cwords.add("ni11er");
            cwords.add("kys");
            getConfig().set("About-Plugin",cwords);
        }

        // Start of blacklisted words in config
        if (!getConfig().contains("blacklisted-words")) {
            List<String> words=new ArrayList<>();
            words.add("bahen chod");
            words.add("nig");
            words.add("slut");
            words.add("whore");
            words.add("retard");
            words.add("cunt");
            words.add("hentai");
            words.add("ni11er");
            words.add("kys");
            getConfig().set("blacklisted-words",words);
        }
        // Persists the About-Plugin and word-list entries, plus the forced Kick-Player value.
        saveConfig();
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event)
    {
        String msg = event.getMessage();
        Player punishplayer = event.getPlayer();
        // Reread from the config on every message, so edits to the list take effect once the
        // config is reloaded, without a restart.
        List<String> words =  this.getConfig().getStringList("blacklisted-words");
        // The for loop has no braces, so its body is just the if below, and the break inside it
        // ends the whole loop.
        for (int i=0; i < words.size(); i++)
        // Whole words only, so a listed word inside a longer, harmless one does not match.
        if (Pattern.compile("(?U)(?<!\\w)" + Pattern.quote(words.get(i)) + "(?!\\w)").matcher(msg).find()) {

            // Checks for bypass.
            if (punishplayer.hasPermission("fragmentedcontrol.bypass")) {

                // Uncancels even if another listener cancelled the message earlier, so bypass
                // holders always get through this filter.
                event.setCancelled(false);

                getServer().getConsoleSender().sendMessage(ChatColor.WHITE + event.getPlayer().getName() + " Is exempt!");
                event.getPlayer().sendMessage(ChatColor.RED + "[FragmentedControl] " + ChatColor.GREEN + "You have bypass permissions, so your message was allowed past the chat filter!");
                //Start of Punishments
            } else {
                // Cancles chat message
                event.setCancelled(true);

                event.getPlayer().sendMessage(ChatColor.RED + "[FragmentedControl] " + ChatColor.GOLD + "I'm Sorry but your not allowed to say that!");

                // Chat events run off the main thread, and commands may only be dispatched on it.
                getServer().getScheduler().runTask(this, () -> {
                //Burn
                if (punconfig.getBoolean("Burn-Player") == true) {
                    getServer().dispatchCommand(getServer().getConsoleSender(), "eburn " + punishplayer.getName() + " 30");//command to burn player
                    getServer().getConsoleSender().sendMessage(ChatColor.WHITE + "Action [Burn-Player] Carried out ");
                } else {
                    getServer().getConsoleSender().sendMessage(ChatColor.RED +  "[Burn-Player] Disabled in config.yml has been disabled!");
                }

                //Take Ballance
                if (punconfig.getBoolean("Eco-Take") == true) {
                    getServer().dispatchCommand(getServer().getConsoleSender(), "eco take " + punishplayer.getName() + " 100");//command to take players money
                    getServer().getConsoleSender().sendMessage(ChatColor.WHITE + "Action [Eco-Take] Carried out");
                } else {
                    getServer().getConsoleSender().sendMessage(ChatColor.RED  +  "[Eco-Take] Disabled in config.yml has been disabled!");
                }

                //Smite
                if (punconfig.getBoolean("Smite-Player") == true) {
                    getServer().dispatchCommand(getServer().getConsoleSender(), "smite " + punishplayer.getName());//command to smite player
                    getServer().getConsoleSender().sendMessage(ChatColor.WHITE +  "Action [Smite-Player] Carried out");
                } else {
                    getServer().getConsoleSender().sendMessage(ChatColor.RED  + "[Smite-Player] Disabled in config.yml has been disabled!");
                }

                //Kick
                if (punconfig.getBoolean("Kick-Player") == true) {
                    // The kick reason is built with a ChatColor code in the middle of the command
                    // string. This branch only runs if Kick-Player is true at run time, which the
                    // onEnable override turns off at each start.
                    getServer().dispatchCommand(getServer().getConsoleSender(), "execute " + punishplayer.getName() + " ~ ~ ~ sudo @p ekick " + punishplayer.getName() + " " + ChatColor.RED + "Kicked By FragmentedControl - Infraction: Chat Violation!");//command to kick player
                    getServer().getConsoleSender().sendMessage(ChatColor.WHITE +  "Action [Kick-Player] Carried out");
                } else {
                    getServer().getConsoleSender().sendMessage(ChatColor.RED  + "[Kick-Player] Disabled in config.yml has been disabled!");
                }

                // Always dispatched, whichever punishments are enabled, with the original message
                // text in brackets.
                getServer().dispatchCommand(getServer().getConsoleSender() , "helpop " + punishplayer.getName() +  "  is using blacklisted words! " + "[" + msg + "]");
                });

            }
            // One match settles the message, so it is punished once however many words it holds.
            break;


        }
    }

    /**
     * Sets copyDefaults and saves, so any key with a registered default that config.yml lacks is
     * written with that default. Existing values are left as they are.
     */
    public void loadConfig(){
        getConfig().options().copyDefaults(true);
        saveConfig();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {

        Player player = event.getPlayer();
        // With Credit false, the console gets its notice on every join, not just once.
        if (adconfig.getBoolean("Credit") == true) {
            player.sendMessage(ChatColor.RED + "[FragmentedControl] " + ChatColor.GOLD + "This server uses FragmentedControl, Made by ExampleDev");
        }else
        {
            getServer().getConsoleSender().sendMessage(ChatColor.RED + "\n\nCredit to ExampleDev has been disabled! :( \n\n");
        }
        // Each join by a permitted player makes a fresh request, because no result is kept between
        // checks.
        if (player.hasPermission("fragmentedcontrol.update")) {

            //Check for update

            // Off the main thread, so a slow update site holds up no one else.
            getServer().getScheduler().runTaskAsynchronously(this, () -> {
            SpigotUpdater updater = new SpigotUpdater(this, 55506);
            try {
                if (updater.checkForUpdates()) {

                    // Sent from the async task. The message says an update is required even when
                    // the installed version is newer, since any difference counts.
                    player.sendMessage(ChatColor.RED + "[FragmentedControl]" + ChatColor.DARK_RED + ChatColor.BOLD + " Warning: " + ChatColor.AQUA + ChatColor.BOLD + "Update Required! Version is not the same as on spigot, Please download the correct version off spigot! ");

                    player.sendMessage(ChatColor.DARK_AQUA + "[Update Avalaible] FragmentedControl - Needs an update please see https://www.spigotmc.org/resources/fragmentedcontrol-anti-swear-with-punishments.55506/updates ");
                }
            } catch (Exception e) {
                // A failed check only reaches the console log, and the joining player is told
                // nothing.
                getLogger().info("ERROR: Could not check for updates!");
            }
            });
        }
    }

    /**
     * "about" and "download" (permitted or refused) return true. Every other path returns false,
     * and Bukkit then shows the command's usage text.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // cmd.getName() is the registered command name, so this also matches when the command is
        // typed through an alias.
        if (cmd.getName().equalsIgnoreCase("fragmentedcontrol")) {
            // Exactly one argument is required, so "about" followed by extra words returns false.
            if (args.length == 1 && args[0].equalsIgnoreCase("about")) {
                sender.sendMessage(ChatColor.RED + "[FragmentedControl] " + ChatColor.GOLD + "Developer: ExampleDev, I can block words and phrases that are specified in my config along with punishing players that violate the servers chat rules.");
                return true;
            }
            if (args.length == 1 && args[0].equalsIgnoreCase("download")) {
                // A sender without fragmentedcontrol.download is refused but still gets true, so
                // the usage text is not shown as well.
                if (sender.hasPermission("fragmentedcontrol.download")) {
                    sender.sendMessage(ChatColor.RED + "[FragmentedControl] " + ChatColor.GOLD + "Download Me Here: https://www.spigotmc.org/resources/fragmentedcontrol-anti-swear-with-punishments.55506/");
                    return true;
                }
                // No permission
                sender.sendMessage(ChatColor.RED + "[FragmentedControl] " + ChatColor.RED + "Hey Bud, Na you ain't allowed to do this, If you beleive this is a mistake please contact an Administrator or Owner of this server!");
                return true;
            }
        }
        return false;
    }
}
