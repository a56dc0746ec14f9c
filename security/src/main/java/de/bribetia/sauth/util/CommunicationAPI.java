/*
 * Listens on bauth:channel and handles three sub-channels: reload re-reads the configuration,
 * freeze adds the named online player to EventBlocker.frozen, and unfreeze removes them. Each
 * payload is read in order as a UTF sub-channel, a UTF sub-command, an int and a UTF name. Action
 * is taken only when the sub-command is perform and the int is 1.
 */
package de.bribetia.sauth.util;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;

import de.bribetia.sauth.events.EventBlocker;
import de.bribetia.sauth.main.Main;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class CommunicationAPI implements PluginMessageListener {

	/**
	 * Registering the listener here means that constructing the object is enough; the messenger
	 * keeps the reference.
	 */
	public CommunicationAPI() {
		
		Main.getInstance().getServer().getMessenger().registerIncomingPluginChannel(Main.getInstance(), "bauth:channel", this);
		
	}
	
	public void onPluginMessageReceived(String channel, Player player, byte[] msg) {
		if (!channel.equals("bauth:channel"))
			return;
		
		ByteArrayDataInput in = ByteStreams.newDataInput(msg);
		String subChannel = in.readUTF();
		
		if (subChannel.equalsIgnoreCase("reload")) {
			String subCommand = in.readUTF();
			int number = in.readInt();
			String name = in.readUTF();

			if (subCommand.equalsIgnoreCase("perform") && number == 1) {
				ConfigUtil.configUtil.reload();
				Data.data.init();
				System.out.println(name + " performed reload!");
			}
		}
		
		if (subChannel.equalsIgnoreCase("freeze")) {
			String subCommand = in.readUTF();
			int number = in.readInt();
			String masterName = in.readUTF();
			System.out.println(masterName + " Subchannel:" + subChannel);
			// A name that is not online on this server ends handling without changing the list.
			if (Bukkit.getPlayer(masterName) == null) return;
			
			Player p = Bukkit.getPlayer(masterName);
			
			if (subCommand.equalsIgnoreCase("perform") && number == 1) {
				EventBlocker.frozen.add(p.getName());
				System.out.println("Array " + EventBlocker.frozen);
			}
		}
		
		if (subChannel.equalsIgnoreCase("unfreeze")) {
			String subCommand = in.readUTF();
			int number = in.readInt();
			String masterName = in.readUTF();
			System.out.println(masterName + " SubChannel:" +  subChannel);
			if (Bukkit.getPlayer(masterName) == null) return;
			
			Player p = Bukkit.getPlayer(masterName);
			
			if (subCommand.equalsIgnoreCase("perform") && number == 1) {
				for (int i = 0; i < EventBlocker.frozen.size(); i++) {
					if (EventBlocker.frozen.get(i).equalsIgnoreCase(p.getName())) {
						// Decrementing after a removal rechecks the slot the next element shifted
						// into, so every case-insensitive match goes. For [a, A, b] and the name
						// a, both a and A are removed.
						EventBlocker.frozen.remove(i--);
					}
				}
				System.out.println("Array: " + EventBlocker.frozen);
			}
		}
		
		
	}
	
}
