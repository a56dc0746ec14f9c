// Stand-in for the Spigot server's Bukkit API (no registry serves it): only the members sauth and the network stand-in call.
package org.bukkit;

import org.bukkit.entity.Player;

public final class Bukkit {

    private static Server server;

    public static void setServer(Server server) {
        // Replaces the server on every call, where Bukkit throws on a second set.
        Bukkit.server = server;
    }

    public static Player getPlayer(String name) {
        // Matches full names only, ignoring case; Bukkit also accepts a unique prefix.
        return server.getPlayer(name);
    }
}
