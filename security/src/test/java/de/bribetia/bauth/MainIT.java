/*
 * Integration tests of the plugin's start. A fresh start must write the default config unchanged,
 * create the three tables empty, register the three command names and the join listener, and guard
 * /checkstaff by permission. A config without the newer settings must be brought to version 2
 * while its own values stay.
 */
package de.bribetia.bauth;

import static de.bribetia.TestNetwork.STAFF;
import static de.bribetia.TestNetwork.count;
import static de.bribetia.TestNetwork.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bribetia.TestNetwork;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MainIT {

    @Test
    void startWritesTheConfigCreatesTheTablesAndRegistersCommandsAndListener() throws Exception {
        TestNetwork net = new TestNetwork("start").start();
        String out = net.send("console bauth", "console auth", "console bungeeauth", "join bob 192.0.2.10 " + STAFF,
                "join carol 192.0.2.11", "chat carol /checkstaff").stop();
        // The three command names each refuse the console, so all of them are registered.
        assertEquals(3, count("The Console don't need to auth!", out));
        assertTrue(out.contains("[bob] [Security] Please register your account with /bauth register!"));
        assertTrue(out.contains("[carol] [Security] You have no permission to do that!"));
        assertEquals(Files.readString(Paths.get("src/main/resources/config.yml")), Files.readString(net.file("plugins/BungeeAuth/config.yml")));
        // The sum fails unless all three tables exist and is 0 only when all are empty.
        assertEquals("0", row("SELECT (SELECT COUNT(*) FROM bauth_userDatabase) + (SELECT COUNT(*) FROM bauth_usedKeys)"
                + " + (SELECT COUNT(*) FROM bauth_lastUserCountry)"));
    }

    @Test
    void aVersionOneConfigGetsTheNewContentsAndVersionTwo() throws Exception {
        TestNetwork net = new TestNetwork("update");
        List<String> added = Files.readAllLines(Paths.get("src/main/resources/newConfigContents.yml"));
        // Blank lines stay even when the added contents list them, so only real settings and the
        // version line are dropped.
        String versionOne = Files.readAllLines(Paths.get("src/main/resources/config.yml")).stream()
                .filter(line -> line.isBlank() || !added.contains(line)).filter(line -> !line.startsWith("versionDoNotChange"))
                .collect(Collectors.joining("\n"));
        // Renaming the message prefix marks the old file, so the [Old] prefix awaited below proves
        // the update kept existing values instead of writing the defaults over them.
        Files.writeString(net.file("plugins/BungeeAuth/config.yml"), versionOne.replace("Security", "Old"));
        net.start().send("join carol 192.0.2.11 network.bauth.checkstaff", "chat carol /checkstaff");
        net.await("[carol] [Old] /checkstaff <player>");
        net.stop();
        String config = Files.readString(net.file("plugins/BungeeAuth/config.yml"));
        assertTrue(config.contains("versionDoNotChange: 2"));
        // kickBlockedCountry is one of the settings that the update adds.
        assertTrue(config.contains("kickBlockedCountry"));
    }
}
