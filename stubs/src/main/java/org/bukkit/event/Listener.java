// Stand-in for the Spigot server's Bukkit API (no registry serves it): only the members sauth and the network stand-in call.
package org.bukkit.event;

public interface Listener {
}
