/*
 * Cancels each move of a player whose name is in the shared static frozen list and sends that
 * player the configured login message; names are compared exactly as stored.
 */
package de.bribetia.sauth.events;

import de.bribetia.sauth.util.Data;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class EventBlocker implements Listener {

	public static List<String> frozen = new ArrayList<String>();

	@EventHandler
	public void onMove(PlayerMoveEvent e) {
		if (frozen.contains(e.getPlayer().getName())) {
			e.setCancelled(true);
			e.getPlayer().sendMessage(Data.data.needLogin);
		}
	}
}
