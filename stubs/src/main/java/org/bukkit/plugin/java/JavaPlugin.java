// Stand-in for the Bukkit API's JavaPlugin: the base class of a plug-in's main class. JavaPluginLoader hands it
// its description, data folder and server before the main class is constructed.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    static PluginDescriptionFile nextDescription;

    static File nextDataFolder;

    static Server nextServer;

    private final PluginDescriptionFile description = nextDescription;

    private final File dataFolder = nextDataFolder;

    private final Server server = nextServer;

    private final Logger logger = Logger.getAnonymousLogger();

    private FileConfiguration config;

    boolean enabled;

    protected JavaPlugin() {
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                // The level is dropped, so severe and info look alike, unlike Bukkit, whose server
                // log shows it.
                server.getConsoleSender().sendMessage("[" + description.getName() + "] " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            config = new FileConfiguration();
            try {
                // Only the data folder's file is read; Bukkit's getConfig also takes defaults from
                // a config.yml inside the plug-in jar.
                config.load(new File(dataFolder, "config.yml"));
            } catch (IOException e) {
                logger.severe("Could not load config.yml: " + e);
            }
        }
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }

    public void onEnable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }
}
