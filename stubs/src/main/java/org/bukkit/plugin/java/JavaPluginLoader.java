// Stand-in for the server's plug-in loader: reads plugin.yml from a jar (or a class folder), constructs the
// main class with its description, data folder and server, and enables or disables it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

public class JavaPluginLoader {
    public static JavaPlugin load(File file, File pluginsFolder, Server server) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, JavaPluginLoader.class.getClassLoader());
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            JavaPlugin.nextDescription = new PluginDescriptionFile(new Yaml().load(in));
        }
        JavaPlugin.nextDataFolder = new File(pluginsFolder, JavaPlugin.nextDescription.getName());
        JavaPlugin.nextServer = server;
        return (JavaPlugin) loader.loadClass(JavaPlugin.nextDescription.getMain()).getDeclaredConstructor().newInstance();
    }

    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.enabled = enabled;
        if (enabled) {
            plugin.onEnable();
        }
    }
}
