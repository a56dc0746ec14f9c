// Stand-in for the Spigot server's Bukkit API (no registry serves it): only the members sauth and the network stand-in call.
package org.bukkit.entity;

public class Player {

    private final String name;

    public Player(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        // Prints to stdout without colour codes instead of messaging a client.
        System.out.println("[" + name + "] " + message.replaceAll("§.", ""));
    }
}
