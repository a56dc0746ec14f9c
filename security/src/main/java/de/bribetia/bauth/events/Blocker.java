/*
 * Tracks whether each player on the proxy has logged in, and enforces that through event handlers.
 * The first server connect of a player with network.bauth.verify sets them to unauthenticated with
 * a login deadline. Until they log in, chat is limited to the three auth commands and server
 * switches to the configured logon servers. A server switch logs the player in automatically if
 * their last login was recent and came from the same IP. Otherwise it asks CommunicationAPI to
 * freeze them. All state for a player is dropped on disconnect.
 */
package de.bribetia.bauth.events;

import com.maxmind.geoip2.exception.GeoIp2Exception;

import de.bribetia.bauth.util.CommunicationAPI;
import de.bribetia.bauth.util.Data;
import de.bribetia.bauth.util.GeoIpUtil;
import de.bribetia.bauth.util.MySQL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class Blocker implements Listener {

	/**
	 * Shared instance; AuthenticateCommand clears its joinedTime entry on a successful login.
	 */
	public static Blocker blocker = new Blocker();
	/**
	 * Static, so it is shared with AuthenticateCommand. null means no state yet, false means login
	 * pending, and true means logged in.
	 */
	public static HashMap<ProxiedPlayer, Boolean> isAuthenticated = new HashMap<ProxiedPlayer, Boolean>();
	/**
	 * Absolute deadline in epoch milliseconds by which the player must log in.
	 */
	public HashMap<ProxiedPlayer, Long> joinedTime = new HashMap<ProxiedPlayer, Long>();
	/**
	 * Marks players whose first server connect has been handled, so onConnect can tell the initial
	 * connect from later switches.
	 */
	public List<ProxiedPlayer> connected = new ArrayList<ProxiedPlayer>();

	@EventHandler
	public void onDisconnect(PlayerDisconnectEvent e) {
		ProxiedPlayer p = e.getPlayer();
		if (isAuthenticated.containsKey(p)) {
			isAuthenticated.remove(p);
		}
		if (joinedTime.containsKey(p)) {
			joinedTime.remove(p);
		}
		if (connected.contains(p)) {
			connected.remove(p);
		}
	}

	@EventHandler
	public void onPluginMessage(PluginMessageEvent e) {
		// Messages on this channel are cancelled only when a player client sends them. Messages
		// sent by servers pass through.
		if (e.getTag().equals("bauth:channel") && e.getSender() instanceof ProxiedPlayer) {
			e.setCancelled(true);
		}
	}

	@EventHandler
	public void onChat(ChatEvent e) {
		ProxiedPlayer p = (ProxiedPlayer) e.getSender();
		if (p.hasPermission("network.bauth.verify")) {
			// For a pending player, unlisted messages are cancelled. There is no return here, so
			// the deadline check below still runs.
			if (isAuthenticated.get(p) != null) {
				if (isAuthenticated.get(p) == true) {
					e.setCancelled(false);
					return;
				} else {
					if (e.getMessage().toLowerCase().startsWith("/bauth")) {
						e.setCancelled(false);
					} else if (e.getMessage().toLowerCase().startsWith("/auth")) {
						e.setCancelled(false);
					} else if (e.getMessage().toLowerCase().startsWith("/bungeeauth")) {
						e.setCancelled(false);
					} else {
						e.setCancelled(true);
						p.sendMessage(TextComponent.fromLegacyText(Data.data.needLogin));
					}

				}
			}
			// An expired deadline kicks the player on their next chat. Without a deadline, the
			// command filter applies again. It matches by prefix, so "/authfoo" is also allowed.
			if (joinedTime.get(p) != null) {
				if (joinedTime.get(p) <= System.currentTimeMillis()) {
					p.disconnect(TextComponent.fromLegacyText(Data.data.kickMessage));
				}
			} else {
				if (e.getMessage().toLowerCase().startsWith("/bauth")) {
					e.setCancelled(false);
				} else if (e.getMessage().toLowerCase().startsWith("/auth")) {
					e.setCancelled(false);
				} else if (e.getMessage().toLowerCase().startsWith("/bungeeauth")) {
					e.setCancelled(false);
				} else {
					e.setCancelled(true);
					p.sendMessage(TextComponent.fromLegacyText(Data.data.needLogin));
				}

			}
		}
	}

	/**
	 * In whitelist mode only listed countries may join; otherwise the listed countries are the
	 * ones blocked. For example, with the list ["DE"] and a country code of "FR", whitelist mode
	 * returns true and blacklist mode returns false. The country code is taken from index 2 of the
	 * GeoIpUtil result.
	 */
	public boolean isCountryBlocked(ProxiedPlayer p) throws GeoIp2Exception, IOException {
		if (Data.data.whitelistMode) {
			List<String> countrys = Data.data.countrys;
			String[] info = GeoIpUtil.INSTANCE.getGeoLocation(p.getAddress().getAddress().getHostAddress());
			String countryCode = info[2];
			if (countrys.contains(countryCode)) {
				return false;
			} else {
				return true;
			}
		} else {
			List<String> countrys = Data.data.countrys;
			String[] info = GeoIpUtil.INSTANCE.getGeoLocation(p.getAddress().getAddress().getHostAddress());
			String countryCode = info[2];
			if (countrys.contains(countryCode)) {
				return true;
			} else {
				return false;
			}
		}
	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onConnect(ServerConnectEvent e) throws GeoIp2Exception, IOException {
		ProxiedPlayer p = e.getPlayer();
		if (p.hasPermission("network.bauth.verify")) {
			if (isCountryBlocked(p)) {
				// The player is disconnected, but the method keeps going and may still set up
				// their state below.
				p.disconnect(TextComponent.fromLegacyText(Data.data.kickBlockedCountry));
			}
			// Example: with idleTimeVerify 5, the deadline becomes now + 5 * 60 * 1000 = now +
			// 300000 ms.
			if (isAuthenticated.get(p) == null) {
				if (!isAuthenticated.containsKey(p)) {
					isAuthenticated.put(p, false);
				}
				if (!joinedTime.containsKey(p)) {
					joinedTime.put(p, System.currentTimeMillis() + Data.data.idleTimeVerify * 60 * 1000L);
				}
			}
			// The first connect is not limited to logon servers. If another handler cancelled it,
			// the player is not recorded, so their next connect is again treated as the first.
			if (!connected.contains(p)) {
				if (!e.isCancelled()) {
					connected.add(p);
				}
				return;
			}
			if (isAuthenticated.get(p) != null) {
				if (isAuthenticated.get(p) == true) {
					return;
				} else {
					if (isAuthenticated.get(p) == false) {
						if (joinedTime.get(p) <= System.currentTimeMillis()) {
							p.disconnect(TextComponent.fromLegacyText(Data.data.kickMessage));
						}
						// Pending players may only switch to servers named in logonServers.
						if (Data.data.logonServers.contains(e.getTarget().getName())) {
							e.setCancelled(false);
						} else {
							e.setCancelled(true);
						}
					}
				}
			}
		}
	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onJoin(ServerSwitchEvent e) {
		ProxiedPlayer p = e.getPlayer();
		if (e.getPlayer().hasPermission("network.bauth.verify")) {
			try {
				if (isAuthenticated.get(p) == true) {
					p.sendMessage(TextComponent.fromLegacyText(Data.data.autoLogin));
					joinedTime.remove(p);
					new CommunicationAPI(p, "perform", 1, p.getName(), "unfreeze");
				} else {
					if (MySQL.mySQL.isRegistered(p) == false) {
						p.sendMessage(TextComponent.fromLegacyText(Data.data.needRegister));
						new CommunicationAPI(p, "perform", 1, p.getName(), "freeze");
					} else {
						// Example: with idleTime 24, the last login must be newer than now −
						// 86400000 ms and must come from the current IP.
						if (MySQL.mySQL.getLastLogin(p) > (System.currentTimeMillis() - (Data.data.idleTime * 60 * 60 * 1000L))
								&& MySQL.mySQL.getLastIp(p).equals(p.getAddress().getAddress().getHostAddress())) {
							p.sendMessage(TextComponent.fromLegacyText(Data.data.autoLogin));
							joinedTime.remove(p);
							isAuthenticated.put(p, true);
							new CommunicationAPI(p, "perform", 1, p.getName(), "unfreeze");
						} else {
							// Storing false explicitly makes the chat and server filters apply to
							// this player.
							if (MySQL.mySQL.getLastLogin(p) <= System.currentTimeMillis() - Data.data.idleTime * 60 * 60 * 1000L
									|| !MySQL.mySQL.getLastIp(p).equals(p.getAddress().getAddress().getHostAddress())) {
								isAuthenticated.put(p, false);
								new CommunicationAPI(p, "perform", 1, p.getName(), "freeze");
								p.sendMessage(TextComponent.fromLegacyText(Data.data.needLogin));
							} else {
								p.sendMessage(TextComponent.fromLegacyText(Data.data.needLogin));
								new CommunicationAPI(p, "perform", 1, p.getName(), "freeze");
							}
						}
					}
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}

}
