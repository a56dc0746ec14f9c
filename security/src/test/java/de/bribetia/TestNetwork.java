/*
 * Gives each integration test a fresh folder under target/it that holds the built plugin jar and a
 * generated city database, drops the three plugin tables in the test database, and then runs the
 * network process on that folder. Tests drive the process by writing command lines to its input
 * and read its merged output through a background thread that queues each line; await takes lines
 * from that queue until one matches, and stop collects the rest. Calls go in the order
 * constructor, optional config or edit, start, send and await, then stop. Static helpers compute
 * TOTP codes and query the database directly.
 */
package de.bribetia;

import static org.junit.jupiter.api.Assertions.fail;

import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

// Runs the packaged plugin jar on the network stand-in, as the README starts it, in target/it/<name>.
public class TestNetwork {

    /**
     * Permissions given as extra words on a join line, so that a player may register, log in and
     * verify.
     */
    public static final String STAFF = "network.bauth.auth network.bauth.register network.bauth.login network.bauth.verify";
    public static final String ADMIN = STAFF + " network.bauth.admin";

    public final Path folder;
    private Process process;
    private PrintWriter in;
    private Thread reader;
    /**
     * Filled by the reader thread and emptied by the test thread; output keeps every line taken so
     * far, for failure messages and for stop.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final List<String> output = new ArrayList<>();

    public TestNetwork(String name) throws Exception {
        folder = Paths.get("target", "it", name);
        if (Files.exists(folder)) {
            // The reversed path order puts a child before its parent, so files are deleted before
            // their directories, which File.delete can only remove when empty.
            Files.walk(folder).map(Path::toFile).sorted((a, b) -> b.compareTo(a)).forEach(File::delete);
        }
        Files.createDirectories(file("plugins/BungeeAuth"));
        // The jar has to be built in target first; the copy cannot collide because the folder was
        // just cleared.
        Files.copy(Paths.get("target", "Security.jar"), file("plugins/Security.jar"));
        // waitFor makes sure the database file exists before the network starts and looks it up.
        new ProcessBuilder("perl", "../stubs/geolite2.pl", file("plugins/BungeeAuth/GeoLite2-City.mmdb").toString())
                .inheritIO().start().waitFor();
        // The database outlives single tests, so each test starts from empty tables; these names
        // assume the table prefix bauth_.
        for (String table : List.of("userDatabase", "usedKeys", "lastUserCountry")) {
            update("DROP TABLE IF EXISTS bauth_" + table);
        }
    }

    public Path file(String path) {
        return folder.resolve(path);
    }

    // writes a settings file from the plugin's resource with one text replaced
    public void config(String path, String from, String to) throws Exception {
        Files.createDirectories(file(path).getParent());
        // The source is the resource with the same file name, so
        // config("plugins/BungeeAuth/config.yml", ...) reads src/main/resources/config.yml; if the
        // text is not found, the file is written unchanged and the test runs with the defaults.
        Files.writeString(file(path), Files.readString(Paths.get("src/main/resources", file(path).getFileName().toString())).replace(from, to));
    }

    public void edit(String path, String from, String to) throws Exception {
        // Works on a file already in the folder, such as one the plugins wrote when they started.
        Files.writeString(file(path), Files.readString(file(path)).replace(from, to));
    }

    public TestNetwork start() throws Exception {
        // Standard error is merged into standard output, so error messages show up in the same
        // line stream.
        process = new ProcessBuilder("java", "-jar", "../stubs/target/network.jar", folder.toString()).redirectErrorStream(true).start();
        in = new PrintWriter(process.getOutputStream(), true);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // A daemon thread cannot keep the test JVM alive if the stream never ends.
        reader = new Thread(() -> out.lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        return this;
    }

    public TestNetwork send(String... inputs) {
        for (String input : inputs) {
            in.println(input);
        }
        return this;
    }

    // waits for a line that holds the text and returns it
    public String await(String text) throws Exception {
        String line;
        // Each poll waits up to 30 seconds for the next line, so the limit applies per line, not
        // to the whole wait; lines passed over stay in output but cannot be awaited again.
        while ((line = lines.poll(30, TimeUnit.SECONDS)) != null) {
            output.add(line);
            if (line.contains(text)) {
                return line;
            }
        }
        // fail always throws; its generic return value only gives this method a String to return.
        return fail("no line with \"" + text + "\" in:\n" + String.join("\n", output));
    }

    // ends the input and returns all that was printed
    public String stop() throws Exception {
        in.close();
        // Neither timeout throws: after up to 60 seconds for the process and 10 for the reader,
        // lines not yet awaited are added to output, keeping the printed order.
        process.waitFor(60, TimeUnit.SECONDS);
        reader.join(10000);
        lines.drainTo(output);
        return String.join("\n", output);
    }

    // registers the player, who must be on the network, and returns his secret
    public String register(String name) throws Exception {
        send("chat " + name + " /bauth register");
        String line = await("Your secret key: ");
        // 17 is the length of "Your secret key: ", so everything after that text is returned.
        return line.substring(line.indexOf("Your secret key: ") + 17);
    }

    public static String code(String secret) {
        // The padding keeps leading zeros, so 42 becomes 000042.
        return String.format("%06d", new GoogleAuthenticator().getTotpPassword(secret));
    }

    public static Connection db() throws Exception {
        // Each helper call opens its own connection and closes it again.
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/bauth", "bauth", "bauth");
    }

    public static void update(String sql) throws Exception {
        try (Connection connection = db(); Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    // the first row of the query, its columns joined with "|"
    public static String row(String sql) throws Exception {
        try (Connection connection = db(); ResultSet result = connection.createStatement().executeQuery(sql)) {
            if (!result.next()) {
                // null when the query yields no rows.
                return null;
            }
            List<String> values = new ArrayList<>();
            for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                values.add(result.getString(i));
            }
            return String.join("|", values);
        }
    }

    public static int count(String text, String in) {
        // The limit -1 keeps trailing empty parts, so a match at the very end still counts:
        // counting "ab" in "xab" splits into "x" and "", giving 1.
        return in.split(Pattern.quote(text), -1).length - 1;
    }
}
