/*
 * Packs a sub-channel, sub-command, number and name into one plugin message, in that order, and
 * sends it on bauth:channel to the server the player is connected to.
 */
package de.bribetia.bauth.util;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class CommunicationAPI {

    public CommunicationAPI(ProxiedPlayer p, String subCommand, int number, String name, String subChannel) {
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF(subChannel);
        out.writeUTF(subCommand);
        out.writeInt(number);
        out.writeUTF(name);

        p.getServer().sendData("bauth:channel", out.toByteArray());
    }
}
