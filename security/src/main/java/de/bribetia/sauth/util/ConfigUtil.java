/*
 * Holds sconfig.yml and its parsed YAML in a shared instance. createFile makes the data folder if
 * needed, copies the bundled default file there if it is absent, and then reloads. reload re-reads
 * the file from disk.
 */
package de.bribetia.sauth.util;

import de.bribetia.sauth.main.Main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigUtil {

	public void reload() {
		this.file = new File(Main.getInstance().getDataFolder(), "sconfig.yml");
		
		this.config = YamlConfiguration.loadConfiguration(file);
	}
	
	public void createFile() {
		
		if(!Main.getInstance().getDataFolder().exists()){
			Main.getInstance().getDataFolder().mkdir();
		}

		if(!file.exists()){
			
	        try(InputStream in = Main.getInstance().getResource("sconfig.yml")){
	        	
	            Files.copy(in, file.toPath());
	            
	        } catch (IOException e) {
	        	
	            e.printStackTrace();
	            
	        }
	        
	    }
		reload();
	}
	
	/**
	 * These initializers run when the static instance is built, so Main.getInstance must already
	 * be set by then.
	 */
	File file = new File(Main.getInstance().getDataFolder(), "sconfig.yml");
	
	YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
	
	public static ConfigUtil configUtil = new ConfigUtil();
}
