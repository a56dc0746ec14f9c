package de.bribetia.sauth;

import static de.bribetia.TestNetwork.STAFF;
import static de.bribetia.TestNetwork.code;
import static de.bribetia.TestNetwork.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bribetia.TestNetwork;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class BackendIT {

    @Test
    void firstStartWritesSconfigAndFreezesUntilLogin() throws Exception {
        TestNetwork net = new TestNetwork("backend").start();
        net.send("join alice 192.0.2.10 " + STAFF, "move alice");
        net.await("[alice] [Security] You can not move before you log in with /bauth login <code>!");
        net.await("[alice] move blocked");
        net.send("chat alice /bauth login " + code(net.register("alice")), "move alice");
        net.await("[alice] moved");
        net.stop();
        assertEquals(Files.readString(Paths.get("src/main/resources/sconfig.yml")), Files.readString(net.file("plugins/SpigotAuth/sconfig.yml")));
    }

    @Test
    void withUseMysqlTheBackendConnectsToTheDatabase() throws Exception {
        TestNetwork net = new TestNetwork("backendMysql");
        net.config("plugins/SpigotAuth/sconfig.yml", "useMysql: false", "useMysql: true");
        String connections = "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'bauth' AND ID <> CONNECTION_ID()";
        int before = Integer.parseInt(row(connections));
        net.start().send("join alice 192.0.2.10", "move alice");
        net.await("[alice] moved");
        // the proxy's connection and the backend's
        assertEquals(before + 2, Integer.parseInt(row(connections)));
        net.stop();
    }
}
