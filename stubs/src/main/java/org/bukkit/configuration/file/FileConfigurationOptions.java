// Stand-in for the Bukkit API's FileConfigurationOptions: whether a save writes the defaults of unset keys.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    boolean copyDefaults;

    public FileConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }
}
