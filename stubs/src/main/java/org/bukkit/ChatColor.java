// Stand-in for the Bukkit API's ChatColor: the colours and formats that the plug-in writes into chat text.
package org.bukkit;

public enum ChatColor {
    RED('c'), GREEN('a'), GOLD('6'), WHITE('f'), DARK_RED('4'), BOLD('l'), AQUA('b'), DARK_AQUA('3');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
