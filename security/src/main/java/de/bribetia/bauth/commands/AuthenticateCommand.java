/*
 * Handles the player's authentication command: with no or unknown arguments it shows help,
 * "reload" reloads the configuration, "register" creates a key through GoogleAuthAPI and stores
 * it, and "login <code>" checks a six-digit code against the stored key. A successful login sets
 * the player to true in Blocker's shared static isAuthenticated map, removes their login deadline
 * from Blocker.blocker.joinedTime, resets their failure counter and sends an "unfreeze" request
 * through CommunicationAPI. Wrong codes are counted per player. Once the count reaches the
 * configured maximum, the configured safety commands run on that failure and on every later one.
 */
package de.bribetia.bauth.commands;

import de.bribetia.bauth.events.Blocker;
import de.bribetia.bauth.util.AESSerializer;
import de.bribetia.bauth.util.CommunicationAPI;
import de.bribetia.bauth.util.Data;
import de.bribetia.bauth.util.GoogleAuthAPI;
import de.bribetia.bauth.util.MySQL;

import java.util.HashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class AuthenticateCommand extends Command {

	/**
	 * Counts wrong login codes per player. In this class an entry is removed only after a
	 * successful login.
	 */
	public HashMap<ProxiedPlayer, Integer> playerAttempCount = new HashMap<ProxiedPlayer, Integer>();

	public AuthenticateCommand(String name) {
		super(name);
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if (sender instanceof ProxiedPlayer) {
			ProxiedPlayer p = (ProxiedPlayer) sender;
			if (p.hasPermission("network.bAuth.auth")) {
				// Any argument count or subcommand that is not recognised shows the same help.
				// Only players with the admin permission also get help1.
				if (args.length == 0) {
					if (p.hasPermission("network.bAuth.admin")) {
						p.sendMessage(TextComponent.fromLegacyText(Data.data.help1));
					}
					p.sendMessage(TextComponent.fromLegacyText(Data.data.help2));
					p.sendMessage(TextComponent.fromLegacyText(Data.data.help3));
				} else if (args.length == 1) {
					if (args[0].equalsIgnoreCase("reload")) {
						if (p.hasPermission("network.bAuth.admin")) {
							try {
								// load runs before reload. If either call throws, reloadError is
								// shown and no "reload" request is sent through CommunicationAPI.
								Data.data.load();
								Data.data.reload();
								new CommunicationAPI(p, "perform", 1, p.getName(), "reload");
								p.sendMessage(TextComponent.fromLegacyText(Data.data.reloadSucces));
							} catch (final Exception e) {
								p.sendMessage(TextComponent.fromLegacyText(Data.data.reloadError));
								e.printStackTrace();
							}
						} else {
							p.sendMessage(TextComponent.fromLegacyText(Data.data.noPerm));
						}
					} else if (args[0].equalsIgnoreCase("register")) {
						if (p.hasPermission("network.bAuth.register")) {
							try {
								if (MySQL.mySQL.isRegistered(p)) {
									p.sendMessage(TextComponent.fromLegacyText(Data.data.alreadyRegistered));
								} else {
									// The player is shown the plain key once, and only the
									// AES-serialized form is stored. createPlayer runs last, so if
									// key creation or serialization throws, nothing is stored and
									// the player sees generalError.
									final String authCode = GoogleAuthAPI.googleAuthAPI.createGoogleKey();
									String serialize = AESSerializer.aesSerializer.serializeGoogleKey(authCode);
									p.sendMessage(TextComponent.fromLegacyText(
											Data.data.codeMessage.replace("%code%", authCode)));
									p.sendMessage(TextComponent.fromLegacyText(Data.data.codeMessage2));
									p.sendMessage(TextComponent.fromLegacyText(Data.data.codeMessage3));
									MySQL.mySQL.createPlayer(p, serialize);
								}
							} catch (final Exception e) {
								p.sendMessage(TextComponent.fromLegacyText(Data.data.generalError));
								e.printStackTrace();
							}
						} else {
							p.sendMessage(TextComponent.fromLegacyText(Data.data.noPerm));
						}
					} else {
						if (p.hasPermission("network.bAuth.admin")) {
							p.sendMessage(TextComponent.fromLegacyText(Data.data.help1));
						}
						p.sendMessage(TextComponent.fromLegacyText(Data.data.help2));
						p.sendMessage(TextComponent.fromLegacyText(Data.data.help3));
					}
				} else if (args.length == 2) {
					if (args[0].equalsIgnoreCase("login")) {
						if (p.hasPermission("network.bAuth.login")) {
							// Malformed codes are rejected here without touching the attempt
							// counter. For example, "12a456" fails the digit pattern and "1234567"
							// fails the length check, and both only get wrongCode.
							if (args[1].matches("[0-9]+")) {
								if (args[1].length() == 6) {
									try {
										// Players who are already authenticated stop here, so
										// their code is neither checked nor counted.
										if (Blocker.isAuthenticated.get(p) != null
												&& Blocker.isAuthenticated.get(p) == true) {
											p.sendMessage(TextComponent.fromLegacyText(Data.data.alreadyLoggedIn));
											return;
										}
										if (MySQL.mySQL.isRegistered(p)) {
											// At most six digits always fit in an int. Leading
											// zeros are dropped, so "012345" becomes 12345.
											final int code = Integer.parseInt(args[1]);
											String secretKey = null;
											String key = null;
											// The lookup and the decryption each catch their own
											// exception. If one fails, the player sees
											// generalError, the variable stays null and execution
											// continues to the check.
											try {
												secretKey = MySQL.mySQL.getPlayer(p);
											} catch (Exception e) {
												p.sendMessage(TextComponent.fromLegacyText(Data.data.generalError));
												e.printStackTrace();
											}
											try {
												key = AESSerializer.aesSerializer.deserializeGoogleKey(secretKey);
											} catch (Exception e) {
												p.sendMessage(TextComponent.fromLegacyText(Data.data.generalError));
												e.printStackTrace();
											}
											if (GoogleAuthAPI.googleAuthAPI.check(key, code)) {
												p.sendMessage(TextComponent.fromLegacyText(Data.data.success));
												if (playerAttempCount.containsKey(p)) {
													playerAttempCount.remove(p);
												}
												if (Blocker.blocker.joinedTime.containsKey(p)) {
													Blocker.blocker.joinedTime.remove(p);
												}
												// The true value is written whether or not the
												// player already had an entry, since onConnect
												// normally puts false first.
												if (Blocker.isAuthenticated.containsKey(p)) {
													Blocker.isAuthenticated.replace(p, true);
												} else {
													Blocker.isAuthenticated.put(p, true);
												}
												try {
													// A failed update is only printed, and the login
													// still counts as successful.
													MySQL.mySQL.updatePlayer(p, code);
												} catch (Exception e) {
													e.printStackTrace();
												}
												new CommunicationAPI(p, "perform", 1, p.getName(), "unfreeze");
											} else {
												p.sendMessage(TextComponent.fromLegacyText(Data.data.wrongCode));
												if (!playerAttempCount.containsKey(p)) {
													playerAttempCount.put(p, 1);
												} else {
													// Tracing with maxAttemps 3: the third wrong code
													// makes the count 3, and 3 >= 3 runs the safety
													// commands. A fourth wrong code gives 4 and runs
													// them again, because nothing resets the count here.
													playerAttempCount.replace(p, playerAttempCount.get(p) + 1);
												}
												if (playerAttempCount.get(p) >= Data.data.maxAttemps) {
													// "%log%" entries are printed to the console, all others run as console commands
													for (String s : Data.data.safetyCommands) {
														if (s.toLowerCase().startsWith("%log%")) {
															System.out.println(s.replace("%log%", "")
																	.replaceAll("%player%", p.getName())
																	.replaceAll("%attemps%", String.valueOf(playerAttempCount.get(p)))
																	.replaceAll("%ip%", p.getAddress().getAddress().toString()));
														} else {
															// Console commands only get %player% replaced;
															// %attemps% and %ip% are filled in only for log
															// lines.
															ProxyServer.getInstance().getPluginManager()
																	.dispatchCommand(
																			ProxyServer.getInstance().getConsole(),
																			s.replaceAll("%player%", p.getName()));
														}
													}
												}
											}
										} else {
											p.sendMessage(TextComponent.fromLegacyText(Data.data.needRegister));
										}
									} catch (final Exception e) {
										p.sendMessage(TextComponent.fromLegacyText(Data.data.generalError));
										e.printStackTrace();
									}
								} else {
									p.sendMessage(TextComponent.fromLegacyText(Data.data.wrongCode));
								}
							} else {
								p.sendMessage(TextComponent.fromLegacyText(Data.data.wrongCode));
							}
						} else {
							p.sendMessage(TextComponent.fromLegacyText(Data.data.noPerm));
						}
					} else {
						if (p.hasPermission("network.bAuth.admin")) {
							p.sendMessage(TextComponent.fromLegacyText(Data.data.help1));
						}
						p.sendMessage(TextComponent.fromLegacyText(Data.data.help2));
						p.sendMessage(TextComponent.fromLegacyText(Data.data.help3));
					}
				} else if (args.length >= 3) {
					if (p.hasPermission("network.bAuth.admin")) {
						p.sendMessage(TextComponent.fromLegacyText(Data.data.help1));
					}
					p.sendMessage(TextComponent.fromLegacyText(Data.data.help2));
					p.sendMessage(TextComponent.fromLegacyText(Data.data.help3));
				}
			} else {
				p.sendMessage(TextComponent.fromLegacyText(Data.data.noPerm));
			}
		} else {
			// Only a ProxiedPlayer has authentication state, so any other sender just gets this
			// reply.
			sender.sendMessage(TextComponent.fromLegacyText(ChatColor.DARK_RED + "The Console don't need to auth!"));
		}
	}
}
