/*
 * Handles a proxy chat command that lets players with the permission network.bauth.checkstaff look
 * up stored location details for one named user. Checks run in order: the sender must be a player,
 * must hold the permission, and must give exactly one argument. Only then does it ask MySQL.mySQL
 * whether the user has a country record, fetch that record, fill eight Data.data message templates
 * and send them. Both static singletons must already be set before execute runs.
 */
package de.bribetia.bauth.commands;

import de.bribetia.bauth.util.Data;
import de.bribetia.bauth.util.MySQL;

import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * Built with only a name, so BungeeCord attaches no permission or aliases and the permission check
 * happens inside execute.
 */
public class StaffCountryCommand extends Command {

    public StaffCountryCommand(String name) {
        super(name);
    }

    public void execute(CommandSender sender, String[] args) {
        // Console and other non-player senders get no reply; execute simply returns.
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer p = (ProxiedPlayer) sender;
            if (p.hasPermission("network.bauth.checkstaff")) {
                // Zero arguments shows help4, and so does any count above one.
                if (args.length == 0) {
                    p.sendMessage(TextComponent.fromLegacyText(Data.data.help4));
                } else if (args.length == 1) {
                    String name = args[0];
                    try {
                        // The existence check comes first so an unknown name gets playerNotExists
                        // instead of a fetch on a missing record.
                        if (MySQL.mySQL.hasUserCountry(name)) {
                            List<String> userInf = MySQL.mySQL.userInfos(name);
                            System.out.println(userInf);
                            // Reads positions 0 to 6 in a fixed order: continent, country, code,
                            // city, postal, state, ip. A list shorter than seven throws
                            // IndexOutOfBoundsException, which the catch below reports as
                            // generalError.
                            String continent = userInf.get(0);
                            String country = userInf.get(1);
                            String countryCode = userInf.get(2);
                            String city = userInf.get(3);
                            String postal = userInf.get(4);
                            String state = userInf.get(5);
                            String ip = userInf.get(6);
                            // Each template gets the same eight placeholder swaps. replaceAll
                            // treats the placeholders as regular expressions, but they hold no
                            // special characters, so they match literally. For example, "%player%
                            // lives in %city%" with name abc and city Paris becomes "abc lives in
                            // Paris".
                            String infoHead = Data.data.staffInfoHead.replaceAll("%continent%", continent).replaceAll("%country%", country).replaceAll("%countryCode%", countryCode).replaceAll("%city%", city).replaceAll("%postal%", postal).replaceAll("%state%", state).replaceAll("%ip%", ip).replaceAll("%player%", name);
                            String info1 = Data.data.staffInfo1.replaceAll("%continent%", continent).replaceAll("%country%", country).replaceAll("%countryCode%", countryCode).replaceAll("%city%", city).replaceAll("%postal%", postal).replaceAll("%state%", state).replaceAll("%ip%", ip).replaceAll("%player%", name);
                            String info2 = Data.data.staffInfo2.replaceAll("%continent%", continent).replaceAll("%country%", country).replaceAll("%countryCode%", countryCode).replaceAll("%city%", city).replaceAll("%postal%", postal).replaceAll("%state%", state).replaceAll("%ip%", ip).replaceAll("%player%", name);
                            String info3 = Data.data.staffInfo3.replaceAll("%continent%", continent).replaceAll("%country%", country).replaceAll("%countryCode%", countryCode).replaceAll("%city%", city).replaceAll("%postal%", postal).replaceAll("%state%", state).replaceAll("%ip%", ip).replaceAll("%player%", name);
                            String info4 = Data.data.staffInfo4.replaceAll("%continent%", continent).replaceAll("%country%", country).replaceAll("%countryCode%", countryCode).replaceAll("%city%", city).replaceAll("%postal%", postal).replaceAll("%state%", state).replaceAll("%ip%", ip).replaceAll("%player%", name);
                            String info5 = Data.data.staffInfo5.replaceAll("%continent%", continent).replaceAll("%country%", country).replaceAll("%countryCode%", countryCode).replaceAll("%city%", city).replaceAll("%postal%", postal).replaceAll("%state%", state).replaceAll("%ip%", ip).replaceAll("%player%", name);
                            String info6 = Data.data.staffInfo6.replaceAll("%continent%", continent).replaceAll("%country%", country).replaceAll("%countryCode%", countryCode).replaceAll("%city%", city).replaceAll("%postal%", postal).replaceAll("%state%", state).replaceAll("%ip%", ip).replaceAll("%player%", name);
                            String info7 = Data.data.staffInfo7.replaceAll("%continent%", continent).replaceAll("%country%", country).replaceAll("%countryCode%", countryCode).replaceAll("%city%", city).replaceAll("%postal%", postal).replaceAll("%state%", state).replaceAll("%ip%", ip).replaceAll("%player%", name);
                            // The header goes first, then info1 to info7, each as its own message.
                            // fromLegacyText turns § colour codes in the templates into styled
                            // components.
                            p.sendMessage(TextComponent.fromLegacyText(infoHead));
                            p.sendMessage(TextComponent.fromLegacyText(info1));
                            p.sendMessage(TextComponent.fromLegacyText(info2));
                            p.sendMessage(TextComponent.fromLegacyText(info3));
                            p.sendMessage(TextComponent.fromLegacyText(info4));
                            p.sendMessage(TextComponent.fromLegacyText(info5));
                            p.sendMessage(TextComponent.fromLegacyText(info6));
                            p.sendMessage(TextComponent.fromLegacyText(info7));
                        } else {
                            p.sendMessage(TextComponent.fromLegacyText(Data.data.playerNotExists));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        p.sendMessage(TextComponent.fromLegacyText(Data.data.generalError));
                    }
                } else {
                    p.sendMessage(TextComponent.fromLegacyText(Data.data.help4));
                }
            } else {
                // Players without network.bauth.checkstaff get noPerm, whatever arguments they
                // gave.
                p.sendMessage(TextComponent.fromLegacyText(Data.data.noPerm));
            }
        }
    }
}
