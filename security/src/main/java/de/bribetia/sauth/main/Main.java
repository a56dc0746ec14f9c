/*
 * Plugin entry point that wires up the plugin-message listener, configuration loading and the
 * event blocker when the plugin is enabled.
 */
package de.bribetia.sauth.main;

import de.bribetia.sauth.events.EventBlocker;
import de.bribetia.sauth.util.CommunicationAPI;
import de.bribetia.sauth.util.Data;

import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

	private static Main INSTANCE;

	public void onEnable() {
		// Set before anything else because the CommunicationAPI constructor and ConfigUtil's field
		// initializers both call getInstance.
		INSTANCE = this;
		
		new CommunicationAPI();
		Data.data.init();
		
		getServer().getPluginManager().registerEvents(new EventBlocker(), this);
	}

	public void onDisable() {

		INSTANCE = this;
	}

	public static Main getInstance() {
		return INSTANCE;
	}
}
