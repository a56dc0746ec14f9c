/*
 * Integration tests of what players may do before they log in: moving, switching servers and
 * chatting, plus the kick for blocked countries and for not logging in in time. Each test reads
 * the printed lines, and one of them changes the stored login time directly.
 */
package de.bribetia.bauth.events;

import static de.bribetia.TestNetwork.STAFF;
import static de.bribetia.TestNetwork.code;
import static de.bribetia.TestNetwork.count;
import static de.bribetia.TestNetwork.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bribetia.TestNetwork;

import org.junit.jupiter.api.Test;

class BlockerIT {

    @Test
    void joinFreezesUntilLoginAndLogsInAgainFromTheSameAddressInTime() throws Exception {
        TestNetwork net = new TestNetwork("join").start();
        // The move before registering must be blocked.
        net.send("join alice 192.0.2.10 " + STAFF, "move alice");
        net.await("[alice] [Security] Please register your account");
        net.await("[alice] move blocked");
        net.send("chat alice /bauth login " + code(net.register("alice")));
        net.await("[alice] [Security] You have logged in successfully.");
        // Rejoining from the same address right after a login logs in automatically and lets the
        // player move.
        net.send("quit alice", "join alice 192.0.2.10 " + STAFF, "move alice");
        net.await("[alice] [Security] You have been logged in automatically.");
        net.await("[alice] moved");
        // A different address needs a manual login again.
        net.send("quit alice", "join alice 198.51.100.7 " + STAFF, "move alice");
        net.await("[alice] [Security] Please log in with");
        net.await("[alice] move blocked");
        // Setting lastLogin to 0 makes the last login as old as it can be, so even the same
        // address must log in again.
        update("UPDATE bauth_userDatabase SET lastLogin = 0");
        net.send("quit alice", "join alice 192.0.2.10 " + STAFF, "move alice");
        net.await("[alice] [Security] Please log in with");
        net.await("[alice] move blocked");
        net.stop();
    }

    @Test
    void blockedCountriesAreKickedInBothModes() throws Exception {
        TestNetwork blacklist = new TestNetwork("blacklist");
        // JP is the country code the checkstaff test shows for the first address and DE the one
        // the register test shows for the second, so both lists block the first player and let the
        // second in.
        blacklist.config("plugins/BungeeAuth/config.yml", "countrys: []", "countrys: [JP]");
        TestNetwork whitelist = new TestNetwork("whitelist");
        // The replaced text spans two lines, so whitelistMode must directly precede countrys in
        // the config.
        whitelist.config("plugins/BungeeAuth/config.yml", "whitelistMode: false\ncountrys: []", "whitelistMode: true\ncountrys: [DE]");
        for (TestNetwork net : new TestNetwork[] { blacklist, whitelist }) {
            String out = net.start().send("join alice 203.0.113.5 " + STAFF, "join bob 192.0.2.10 " + STAFF).stop();
            assertTrue(out.contains("[alice] kicked: [Security] Your country is blocked on this network!"));
            assertFalse(out.contains("[bob] kicked"));
            assertTrue(out.contains("[bob] [Security] Please register your account"));
        }
    }

    @Test
    void untilLoginOnlyTheLogonServersCanBeReached() throws Exception {
        TestNetwork net = new TestNetwork("logonServers").start();
        // Before login the switch to the game server is refused, while moving to the lobby is
        // allowed.
        net.send("join alice 192.0.2.10 " + STAFF, "server alice game", "server alice lobby");
        net.await("[alice] stayed on lobby");
        net.await("[alice] [Security] Please register your account");
        net.send("chat alice /bauth login " + code(net.register("alice")), "server alice game");
        net.await("[alice] [Security] You have logged in successfully.");
        net.await("[alice] [Security] You have been logged in automatically.");
        // One stayed line means the switch made after the login went through.
        assertEquals(1, count("stayed on", net.stop()));
    }

    @Test
    void pastTheVerifyTimeTheyAreKicked() throws Exception {
        TestNetwork net = new TestNetwork("verifyTime");
        // A verify time of 0 minutes makes every join miss the limit.
        net.config("plugins/BungeeAuth/config.yml", "idleTimeForVerifyInMinutes: 5", "idleTimeForVerifyInMinutes: 0");
        String out = net.start().send("join alice 192.0.2.10 " + STAFF, "join bob 192.0.2.11 " + STAFF, "server alice lobby",
                "chat bob /bauth register").stop();
        assertTrue(out.contains("[alice] kicked: [Security] You did not log in in time!"));
        assertTrue(out.contains("[bob] kicked: [Security] You did not log in in time!"));
        // The register command sent while waiting never printed a key.
        assertFalse(out.contains("Your secret key"));
    }

    @Test
    void chatWaitsForTheLoginButTheLoginCommandsPass() throws Exception {
        TestNetwork net = new TestNetwork("chat").start();
        // Before login, plain chat and /checkstaff are blocked with the login message, while /auth
        // and /bungeeauth pass through to the help.
        net.send("join alice 192.0.2.10 " + STAFF, "chat alice hello", "chat alice /checkstaff alice", "chat alice /auth",
                "chat alice /bungeeauth");
        net.send("chat alice /bauth login " + code(net.register("alice")), "chat alice hello");
        String out = net.stop();
        assertEquals(2, count("[alice] [Security] Please log in with", out));
        assertEquals(2, count("[alice] [Security] /bauth register -", out));
        // Only the hello sent after the login reaches the chat.
        assertEquals(1, count("<alice> hello", out));
    }
}
