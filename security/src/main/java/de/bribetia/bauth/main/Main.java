/*
 * Entry point of the proxy plugin. On enable it stores the running instance, then prepares and
 * reads the settings through Data, opens and initialises the MySQL connection, and finally
 * registers the commands, the listener and a plugin message channel. On disable it clears the
 * instance and closes the database connection. Data reads the plugin folder through getInstance(),
 * so the instance has to be stored before any Data call.
 */
package de.bribetia.bauth.main;

import de.bribetia.bauth.commands.AuthenticateCommand;
import de.bribetia.bauth.commands.StaffCountryCommand;
import de.bribetia.bauth.events.Blocker;
import de.bribetia.bauth.util.Data;
import de.bribetia.bauth.util.MySQL;

import java.sql.SQLException;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public class Main extends Plugin {

    private static Main instance;
    @Override
    public void onEnable() {
        // This must stay the first step, because Data.create, load and reload call
        // Main.getInstance() for the data folder and would get null if it ran later.
        instance = this;

        // Loading Data.class
        try {
            // create must run before load and reload, since it may first copy or rebuild
            // config.yml. Any failure here is only printed, and enabling goes on to the database
            // step.
            Data.data.create();
            Data.data.load();
            Data.data.reload();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Opening connection to the database
        try {
            // The settings are read before this step. A failed connection is only printed, so the
            // commands and listener below are still registered.
            MySQL.mySQL.openConnection();
            MySQL.mySQL.init();
        } catch (Exception e) {
            System.out.println("Connection to the Database failed! Please check you credentials!");
            e.printStackTrace();
        }

        registerCommands();

        registerListener();
    }

    @Override
    public void onDisable() {
        instance = null;
        try {
            MySQL.mySQL.connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void registerCommands() {
        // Each alias is its own AuthenticateCommand instance, built with that name.
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new AuthenticateCommand("bauth"));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new AuthenticateCommand("auth"));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new AuthenticateCommand("bungeeauth"));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new StaffCountryCommand("checkstaff"));
    }

    public void registerListener() {
        ProxyServer.getInstance().getPluginManager().registerListener(this, Blocker.blocker);

        // Registers the plugin message channel under this name so messages on it are passed
        // through.
        getProxy().registerChannel("bauth:channel");

    }

    public static Main getInstance() {
        return instance;
    }
}
