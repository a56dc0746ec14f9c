// Stand-in for the Spigot server's Bukkit API (no registry serves it): only the members sauth and the network stand-in call.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {

    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
