/*
 * Holds the plugin settings in one shared instance, and keeps config.yml on disk up to date.
 * create makes sure the data folder and the bundled config files exist. It then checks the version
 * line of a backup copy of the config. If that version is older, it rebuilds config.yml from the
 * old lines followed by the bundled newConfigContents.yml, and writes the current version number.
 * load only parses the file. reload parses it and copies each value into the public fields,
 * turning & into § and %prefix% into the prefix. Main calls them in the order create, load,
 * reload.
 */
package de.bribetia.bauth.util;

import de.bribetia.bauth.main.Main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Data {

    public static Data data = new Data();

    /**
     * The config version this code expects. It is compared with the versionDoNotChange line from
     * the backup, and written into config.yml when the stored number is lower.
     */
    public int versionKey = 2;
    /**
     * The last parsed config.yml. Each of create, load and reload replaces it.
     */
    Configuration configuration;

    public void create() throws IOException {


        // mkdir creates only the last folder level, so it relies on the parent folder already
        // existing.
        if (!(Main.getInstance().getDataFolder().exists())) {
            Main.getInstance().getDataFolder().mkdir();
        }

        final File file = new File(Main.getInstance().getDataFolder(), "config.yml");
        final File backup = new File(Main.getInstance().getDataFolder(), "backup.yml");
        final File newContent = new File(Main.getInstance().getDataFolder(), "newConfigContents.yml");
        final File geoIpDatabase = new File(Main.getInstance().getDataFolder(), "GeoLite2-City.mmdb");

        // The GeoIP database is only checked for presence. When it is missing, a message is
        // printed and setup goes on.
        if (!geoIpDatabase.exists()) {
           System.out.println("Please put the DB-File in the BungeeAuth directory! Downloadlink: https://geolite.maxmind.com/download/geoip/database/GeoLite2-City.tar.gz");
        }

        // The bundled default is copied only when no config exists, so a user's edited config is
        // never overwritten here.
        if (!(file.exists())) {
            try (InputStream inputStream = Main.getInstance().getResourceAsStream("config.yml")) {
                Files.copy(inputStream, file.toPath());
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        // newConfigContents.yml is a temporary file. Both branches below delete it at the end, so
        // a later start copies it afresh.
        if (!(newContent.exists())) {
            try (InputStream in = Main.getInstance().getResourceAsStream("newConfigContents.yml")) {
                Files.copy(in, newContent.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The backup is a line-by-line copy of the current config, with a newline added to each
        // line. If a backup.yml is left over from an earlier run, it is kept and used as it is,
        // without copying again.
        if (!(backup.exists())) {
            try {
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                FileWriter fw = new FileWriter(backup, true);

                String s;

                while ((s = br.readLine()) != null) {
                    fw.write(s + "\n");
                    fw.flush();
                }

                br.close();
                fw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Scans every line and keeps the last one that starts with the version prefix. For
        // example, the lines "prefix: x" and "versionDoNotChange: 1" leave res as
        // "versionDoNotChange: 1".
        FileReader reader = new FileReader(backup);
        BufferedReader bfr = new BufferedReader(reader);
        String str;
        String res = null;

        while ((str = bfr.readLine()) != null) {
            if (str.startsWith("versionDoNotChange: ")) {
                res = str;
            }
        }

        // A config without a version line is treated as outdated
        if (res != null && res.startsWith("versionDoNotChange: " + versionKey)) {
            // Current version: config.yml is left untouched and both temporary files are removed.
            // The check is a prefix test, so with versionKey 2 a line such as "versionDoNotChange:
            // 21" also counts as current.
            System.out.println("ConfigVersion: " + versionKey);
            bfr.close();
            newContent.delete();
            backup.delete();
        } else {
            // Outdated branch: config.yml is recreated from the backup lines, and then the new
            // content is appended. The old values stay in place and the new keys are added at the
            // end. For example, an old config with keys a and b plus new content with key c gives
            // a, b, c.
            file.delete();

            try {
                file.createNewFile();
                String s;
                FileReader fr = new FileReader(backup);
                BufferedReader br = new BufferedReader(fr);
                FileWriter fw = new FileWriter(file, true);

                while ((s = br.readLine()) != null) {
                    fw.write(s + "\n");
                    fw.flush();
                }

                br.close();
                fw.close();

                FileReader newContentReader = new FileReader(newContent);
                BufferedReader newContentBuffer = new BufferedReader(newContentReader);
                // The file is opened again in append mode, so the new lines go after the copied
                // backup instead of replacing it.
                FileWriter configWriter = new FileWriter(file, true);

                while ((s = newContentBuffer.readLine()) != null) {

                    configWriter.write(s + "\n");
                    configWriter.flush();
                }

                newContentBuffer.close();
                configWriter.close();

            } catch(IOException e) {

                e.printStackTrace();
            }

            // This runs even when the copy above threw and the exception was only printed.
            backup.delete();
            newContent.delete();
        }

        // The rebuilt file is parsed again. getInt gives 0 for a missing key, so a config with no
        // version line reads as 0. Since 0 < 2, the key is set to 2 and saved, and the next start
        // takes the current branch.
        configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(Main.getInstance().getDataFolder(), "config.yml"));
        if (configuration.getInt("versionDoNotChange") < versionKey) {
            configuration.set("versionDoNotChange", versionKey);
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(configuration, new File(Main.getInstance().getDataFolder(), "config.yml"));
        }
    }

    /**
     * Parses only. The public fields keep their old values until reload runs.
     */
    public void load() throws IOException {
        configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(Main.getInstance().getDataFolder(), "config.yml"));
    }

    /**
     * The fields below keep these defaults until reload overwrites them from config.yml. port
     * starts at 3306, but after reload it holds whatever getInt returns.
     */
    public String prefix = null;
    public String noPerm = null;
    public String host = null;
    public int port = 3306;
    public String database = null;
    public String tablePrefix = null;
    public String user = null;
    public String password = null;

    public String needRegister = null;
    public String autoLogin = null;
    public String needLogin = null;
    public String codeMessage = null;
    public String codeMessage2 = null;
    public String codeMessage3 = null;
    public String alreadyRegistered = null;
    public String alreadyLoggedIn = null;
    public String wrongCode = null;
    public String success = null;
    public String reloadSucces = null;
    public String reloadError = null;
    public String generalError = null;
    public String help1 = null;
    public String help2 = null;
    public String help3 = null;
    public String help4 = null;
    public String playerNotExists = null;

    public boolean whitelistMode = false;
    /**
     * Filled from YAML string lists, one entry per list item, with no colour or prefix processing.
     */
    public List<String> countrys = null;
    public List<String> safetyCommands = null;
    public List<String> logonServers = null;
    public int maxAttemps = 0;
    public int idleTime = 0;
    public int idleTimeVerify = 0;
    public String kickMessage = null;

    public String staffInfoHead = null;
    public String staffInfo1 = null;
    public String staffInfo2 = null;
    public String staffInfo3 = null;
    public String staffInfo4 = null;
    public String staffInfo5 = null;
    public String staffInfo6 = null;
    public String staffInfo7 = null;

    /**
     * The secret text that AESSerializer hashes into its AES key. It stays null until reload has
     * run.
     */
    public String serial = null;

    public String kickBlockedCountry = null;

    public void reload() throws IOException {
        configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(Main.getInstance().getDataFolder(), "config.yml"));

        // The prefix is read first, because every later message replaces %prefix% with it. For
        // example, prefix "&6[Auth]" becomes "§6[Auth]", and a message "%prefix% &cWrong code"
        // becomes "§6[Auth] §cWrong code".
        prefix = configuration.getString("prefix").replaceAll("&", "§");
        noPerm = configuration.getString("noPerm").replaceAll("&", "§").replaceAll("%prefix%", prefix);

        // The database settings are stored raw, without colour or prefix substitution.
        host = configuration.getString("mysql.host");
        port = configuration.getInt("mysql.port");
        database = configuration.getString("mysql.database");
        tablePrefix = configuration.getString("mysql.tablePrefix");
        user = configuration.getString("mysql.user");
        password = configuration.getString("mysql.password");

        needRegister = configuration.getString("messages.firstJoin").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        autoLogin = configuration.getString("messages.autoLoggedIn").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        needLogin = configuration.getString("messages.needLogin").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        codeMessage = configuration.getString("messages.codeMessage").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        codeMessage2 = configuration.getString("messages.codeMessage2").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        codeMessage3 = configuration.getString("messages.codeMessage3").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        alreadyRegistered = configuration.getString("messages.alreadyRegistered").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        alreadyLoggedIn = configuration.getString("messages.alreadyLoggedIn").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        wrongCode = configuration.getString("messages.wrongCode").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        success = configuration.getString("messages.success").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        reloadSucces = configuration.getString("messages.reloadSuccess").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        reloadError = configuration.getString("messages.reloadError").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        generalError = configuration.getString("messages.generalError").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        help1 = configuration.getString("messages.help1").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        help2 = configuration.getString("messages.help2").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        help3 = configuration.getString("messages.help3").replaceAll("&", "§").replaceAll("%prefix%", prefix);

        // These two keys are read from the messages2 section, not from messages.
        help4 = configuration.getString("messages2.help4").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        playerNotExists = configuration.getString("messages2.playerNotExists").replaceAll("&", "§").replaceAll("%prefix%", prefix);

        whitelistMode = configuration.getBoolean("whitelistMode");
        countrys = configuration.getStringList("countrys");
        safetyCommands = configuration.getStringList("safetyCommands");
        logonServers = configuration.getStringList("logonServers");
        maxAttemps = configuration.getInt("maxAttemps");

        // The key text is stored without replacements, so the characters written in the config are
        // exactly what gets hashed.
        serial = configuration.getString("serializerKey");

        // Both times are stored as the plain numbers from the config, with no conversion here.
        idleTime = configuration.getInt("idleTimeInHours");
        idleTimeVerify = configuration.getInt("idleTimeForVerifyInMinutes");
        kickMessage = configuration.getString("kickMessage").replaceAll("&", "§").replaceAll("%prefix%", prefix);

        staffInfoHead = configuration.getString("staffInfo.headLine").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        staffInfo1 = configuration.getString("staffInfo.1").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        staffInfo2 = configuration.getString("staffInfo.2").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        staffInfo3 = configuration.getString("staffInfo.3").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        staffInfo4 = configuration.getString("staffInfo.4").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        staffInfo5 = configuration.getString("staffInfo.5").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        staffInfo6 = configuration.getString("staffInfo.6").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        staffInfo7 = configuration.getString("staffInfo.7").replaceAll("&", "§").replaceAll("%prefix%", prefix);

        // Processed like the other messages: & becomes § and %prefix% is filled in.
        kickBlockedCountry = configuration.getString("kickBlockedCountry").replaceAll("&", "§").replaceAll("%prefix%", prefix);

    }
}
