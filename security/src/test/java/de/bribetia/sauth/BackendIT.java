/*
 * Integration tests of the backend plugin. On its first start it must write its default sconfig
 * unchanged and freeze a joining player until that player logs in. With useMysql on it must open
 * and keep its own database connection under the user set in that file.
 */
package de.bribetia.sauth;

import static de.bribetia.TestNetwork.STAFF;
import static de.bribetia.TestNetwork.code;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bribetia.TestNetwork;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class BackendIT {

    @Test
    void firstStartWritesSconfigAndFreezesUntilLogin() throws Exception {
        TestNetwork net = new TestNetwork("backend").start();
        net.send("join alice 192.0.2.10 " + STAFF, "move alice");
        net.await("[alice] [Security] You can not move before you log in with /bauth login <code>!");
        net.await("[alice] move blocked");
        // he leaves and comes back before logging in: frozen twice, one login unfreezes him
        net.send("quit alice", "join alice 192.0.2.10 " + STAFF);
        net.send("chat alice /bauth login " + code(net.register("alice")), "move alice");
        net.await("[alice] moved");
        net.stop();
        // Equal text shows the file was written from the resource without changes.
        assertEquals(Files.readString(Paths.get("src/main/resources/sconfig.yml")), Files.readString(net.file("plugins/SpigotAuth/sconfig.yml")));
    }

    @Test
    void withUseMysqlTheBackendConnectsToTheDatabase() throws Exception {
        TestNetwork net = new TestNetwork("backendMysql");
        net.config("plugins/SpigotAuth/sconfig.yml", "useMysql: false", "useMysql: true");
        // the user that .ci/run sets up with a password that holds an &
        net.edit("plugins/SpigotAuth/sconfig.yml", "user: bauth\n  password: bauth", "user: sauth\n  password: sauth&bauth");
        net.start().send("join alice 192.0.2.10", "move alice");
        net.await("[alice] moved");
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/bauth", "sauth", "sauth&bauth");
                ResultSet result = connection.createStatement().executeQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'sauth' AND ID <> CONNECTION_ID()")) {
            result.next();
            assertEquals(1, result.getInt(1));
        }
        net.stop();
    }
}
