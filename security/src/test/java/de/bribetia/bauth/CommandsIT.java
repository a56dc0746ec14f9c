/*
 * Integration tests for the /bauth and /checkstaff commands, each on a fresh network that players
 * join with chosen permission lists, so one scenario covers admins, staff and players without
 * rights. Each test drives players through chat lines, then checks the printed lines and, where
 * the command writes, the rows in the database. The login tests get the current code from the
 * secret that registration prints.
 */
package de.bribetia.bauth;

import static de.bribetia.TestNetwork.STAFF;
import static de.bribetia.TestNetwork.code;
import static de.bribetia.TestNetwork.count;
import static de.bribetia.TestNetwork.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bribetia.TestNetwork;
import de.bribetia.bauth.util.AESSerializer;
import de.bribetia.bauth.util.Data;

import org.junit.jupiter.api.Test;

class CommandsIT {

    // a six-digit code that is not the current one
    static String wrong(String secret) {
        // Adding 500000 modulo 1000000 always changes the first digit and keeps six digits: 123456
        // becomes 623456 and 734512 becomes 234512.
        return String.format("%06d", (Integer.parseInt(code(secret)) + 500000) % 1000000);
    }

    @Test
    void helpShowsHelp1OnlyToAdmins() throws Exception {
        TestNetwork net = new TestNetwork("help").start();
        net.send("join ann 192.0.2.10 network.bauth.auth network.bauth.admin", "join bob 192.0.2.11 network.bauth.auth", "join cid 192.0.2.12");
        for (String name : new String[] { "ann", "bob", "cid" }) {
            // Each player sends /bauth with zero to three arguments, so every help line counted
            // below shows up 4 times for a player who may see it.
            net.send("chat " + name + " /bauth", "chat " + name + " /bauth what", "chat " + name + " /bauth what ever", "chat " + name + " /bauth a b c");
        }
        String out = net.stop();
        // Only the admin gets the reload line; the player with just the auth permission gets the
        // register and login lines, and the one without it gets four refusals.
        assertEquals(4, count("[ann] [Security] /bauth reload", out));
        assertEquals(4, count("[ann] [Security] /bauth login <code>", out));
        assertEquals(0, count("[bob] [Security] /bauth reload", out));
        assertEquals(4, count("[bob] [Security] /bauth register -", out));
        assertEquals(4, count("[bob] [Security] /bauth login <code>", out));
        assertEquals(4, count("[cid] [Security] You have no permission", out));
    }

    @Test
    void registerStoresTheEncryptedSecretAndTheLocationOnce() throws Exception {
        TestNetwork net = new TestNetwork("register").start();
        net.send("join alice 192.0.2.10 " + STAFF, "join bob 192.0.2.11 network.bauth.auth");
        String secret = net.register("alice");
        // The second register by the same player is refused, and the player lacking the register
        // permission is refused too.
        net.send("chat alice /bauth register", "chat bob /bauth register");
        net.await("[alice] [Security] You are already registered!");
        net.await("[bob] [Security] You have no permission to do that!");
        net.stop();
        // This JVM must use the same serial as the plugin, or AESSerializer cannot turn the stored
        // key back into the printed secret.
        Data.data.serial = "changeThisKey";
        assertEquals(secret, AESSerializer.aesSerializer.deserializeGoogleKey(row("SELECT secretKey FROM bauth_userDatabase WHERE name = 'alice'")));
        // A single row shows that neither refused register wrote anything.
        assertEquals("1", row("SELECT COUNT(*) FROM bauth_userDatabase"));
        assertEquals("Europe|Germany|DE|Berlin|10115|Berlin|192.0.2.10",
                row("SELECT continent, country, countryCode, city, postal, state, ip FROM bauth_lastUserCountry WHERE name = 'alice'"));
    }

    @Test
    void loginWithTheRightCodeUpdatesTheRecords() throws Exception {
        TestNetwork net = new TestNetwork("login").start();
        net.send("join alice 192.0.2.10 " + STAFF);
        String secret = net.register("alice");
        // Rejoining from another address asks for a login instead of logging in automatically.
        net.send("quit alice", "join alice 198.51.100.7 " + STAFF);
        net.await("[alice] [Security] Please log in with /bauth login <code>!");
        String code = code(secret);
        // The same code twice: the first logs in, the second only reports being logged in already.
        net.send("chat alice /bauth login " + code, "chat alice /bauth login " + code);
        net.await("[alice] [Security] You have logged in successfully.");
        net.await("[alice] [Security] You are already logged in!");
        net.stop();
        // The second column is a comparison, so 1 means lastLogin moved past registered.
        assertEquals("198.51.100.7|1", row("SELECT lastIp, lastLogin > registered FROM bauth_userDatabase"));
        assertEquals(Integer.parseInt(code) + "|198.51.100.7", row("SELECT usedKey, ip FROM bauth_usedKeys"));
        assertEquals("United States|Chicago|198.51.100.7", row("SELECT country, city, ip FROM bauth_lastUserCountry"));
    }

    @Test
    void loginRefusesWrongCodesAndUnregisteredPlayers() throws Exception {
        TestNetwork net = new TestNetwork("wrongCode").start();
        net.send("join alice 192.0.2.10 " + STAFF, "join bob 192.0.2.11 " + STAFF);
        String secret = net.register("alice");
        // The player gets three refusals for a wrong code, a five-digit code and one with a
        // letter; the unregistered player is told to register once on joining and once for the
        // login, hence 2 below.
        String out = net.send("chat alice /bauth login " + wrong(secret), "chat alice /bauth login 12345",
                "chat alice /bauth login 12345a", "chat bob /bauth login 123456").stop();
        assertEquals(3, count("[alice] [Security] The code is wrong!", out));
        assertEquals(2, count("[bob] [Security] Please register your account", out));
        assertFalse(out.contains("logged in successfully"));
    }

    @Test
    void safetyCommandsRunAtMaxAttemps() throws Exception {
        TestNetwork net = new TestNetwork("safety").start();
        net.send("join alice 192.0.2.10 " + STAFF, "join bob 192.0.2.11");
        String wrong = wrong(net.register("alice"));
        // The console alert between the second and third wrong code shows in the output just
        // before the third refusal, so the lines asserted below pin down where the safety commands
        // run.
        String out = net.send("chat alice /bauth login " + wrong, "chat alice /bauth login " + wrong, "console alert two",
                "chat alice /bauth login " + wrong).stop();
        assertEquals(3, count("[alice] [Security] The code is wrong!", out));
        assertEquals(1, count("entered a wrong code", out));
        // The third wrong code ends in the message naming the count and the address, and the
        // player without permissions receives the alerts.
        assertTrue(out.contains("[bob] [Alert] two\n[alice] [Security] The code is wrong!\nalice entered a wrong code 3 times from /192.0.2.10"));
        assertTrue(out.contains("[bob] [Alert] alice entered too many wrong codes!"));
    }

    @Test
    void reloadRereadsTheConfigOnBothSides() throws Exception {
        TestNetwork net = new TestNetwork("reload").start();
        net.send("join ann 192.0.2.10 network.bauth.auth network.bauth.admin", "join bob 192.0.2.11 network.bauth.auth", "move ann");
        net.await("[ann] moved");
        // Both config files the running plugins wrote are changed; the reload by the admin must
        // make the proxy side and the backend side use the new texts.
        net.edit("plugins/BungeeAuth/config.yml", "The config has been reloaded.", "Reloaded anew.");
        net.edit("plugins/SpigotAuth/sconfig.yml", "You can not move", "Still frozen");
        // The player joining after the reload is frozen on moving, and the new message proves the
        // backend re-read its file.
        net.send("chat ann /bauth reload", "chat bob /bauth reload", "join cid 192.0.2.12 " + STAFF, "move cid");
        net.await("[ann] [Security] Reloaded anew.");
        net.await("[bob] [Security] You have no permission to do that!");
        net.await("[cid] [Security] Still frozen before you log in");
        net.stop();
    }

    @Test
    void checkstaffShowsTheStoredLocation() throws Exception {
        TestNetwork net = new TestNetwork("checkstaff").start();
        net.send("join alice 203.0.113.5 " + STAFF, "join carol 192.0.2.11 network.bauth.checkstaff", "join dan 192.0.2.12");
        net.register("alice");
        // The checkstaff player asks about a registered player, an unknown name and no name; the
        // player without permissions is refused.
        String out = net.send("chat carol /checkstaff alice", "chat carol /checkstaff nobody", "chat carol /checkstaff",
                "chat dan /checkstaff alice").stop();
        // The lines follow the order of the values userInfos returns.
        assertTrue(out.contains("[carol] [Security] Last login location of alice:\n[carol] Continent: Asia\n[carol] Country: Japan\n"
                + "[carol] Country code: JP\n[carol] City: Tokyo\n[carol] Postal code: 100-0001\n[carol] State: Tokyo\n[carol] IP: 203.0.113.5"));
        assertTrue(out.contains("[carol] [Security] This player does not exist!"));
        assertTrue(out.contains("[carol] [Security] /checkstaff <player>"));
        assertTrue(out.contains("[dan] [Security] You have no permission to do that!"));
    }
}
