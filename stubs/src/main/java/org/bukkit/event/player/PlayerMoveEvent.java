// Stand-in for the Spigot server's Bukkit API (no registry serves it): only the members sauth and the network stand-in call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerMoveEvent {

    private final Player player;
    private boolean cancelled;

    public PlayerMoveEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
