// Stand-in for the Bukkit API's Command: the command that a sender ran, as handed to onCommand.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
