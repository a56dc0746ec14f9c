/*
 * Keeps one shared JDBC connection to the database named in Data and stores the auth records in
 * three prefixed tables: registered users with their stored key, one row per code used at login,
 * and each user's last location. Most lookup and write methods first ask isClosed and reopen the
 * connection, then query or write, and writes pass their values through execute as bound
 * parameters. createPlayer and updatePlayer get the location from GeoIpUtil for the player's
 * current address. init must run first so that the tables exist.
 */
package de.bribetia.bauth.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class MySQL {

	/**
	 * The table names below are computed once, when this shared instance is built as the class
	 * loads, so Data.data must already hold its tablePrefix by then, and a prefix changed later is
	 * not picked up.
	 */
	public static MySQL mySQL = new MySQL();
	public Connection connection;

	/**
	 * With the prefix bauth_, which the tests use, the three names become bauth_userDatabase,
	 * bauth_usedKeys and bauth_lastUserCountry.
	 */
	public final String userDb = Data.data.tablePrefix + "userDatabase";
	public final String usedKeys = Data.data.tablePrefix + "usedKeys";
	public final String userCountrys = Data.data.tablePrefix + "lastUserCountry";
	
	public void openConnection() throws SQLException, ClassNotFoundException {

		// Returns early while a connection is open, so repeated calls do not stack up connections.
		if (connection != null && !connection.isClosed()) {
			return;
		}

		// Loads the driver class by name; a ClassNotFoundException here means the driver is not on
		// the classpath.
		Class.forName("com.mysql.jdbc.Driver");
		connection = DriverManager.getConnection(
				"jdbc:mysql://" + Data.data.host + ":" + Data.data.port + "/" + Data.data.database, Data.data.user,
				Data.data.password);
	}

	public boolean isClosed() throws SQLException {
		// A null connection, a closed one, or one that fails isValid counts as closed; a timeout
		// of 0 gives the validity check no time limit.
		return (connection == null || connection.isClosed() || !connection.isValid(0));
	}

	// Runs an update statement, binding the given values to its '?' placeholders in order
	private void execute(String sql, Object... params) throws Exception {
		if (isClosed()) {
			openConnection();
		}
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// JDBC numbers parameters from 1, hence i + 1; setObject takes the SQL type from the
			// Java value, so Long times fill BIGINT columns and Strings the text columns.
			statement.setObject(i + 1, params[i]);
		}
		statement.executeUpdate();
		statement.close();
	}

	/**
	 * Connects before creating the tables, because execute needs the connection.
	 */
	public void init() throws Exception {
		openConnection();
		createDatabase();
	}

	public void createDatabase() throws Exception {

		// IF NOT EXISTS leaves existing tables and rows as they are on later starts, so a column
		// changed here never reaches a table created earlier; registered and lastLogin hold epoch
		// milliseconds.
		String sql = "CREATE TABLE IF NOT EXISTS " + userDb
				+ " (id int NOT NULL AUTO_INCREMENT, uuid VARCHAR(36), name TINYTEXT, secretKey TINYTEXT, registered BIGINT, lastLogin BIGINT, lastIp TINYTEXT, PRIMARY KEY (id));";
		execute(sql);
		
		String sql2 = "CREATE TABLE IF NOT EXISTS " + usedKeys
				+ " (id int NOT NULL AUTO_INCREMENT, uuid VARCHAR(36), name TINYTEXT, usedKey INT, ip TINYTEXT, login BIGINT, PRIMARY KEY (id));";
		execute(sql2);
		
		String sql3 = "CREATE TABLE IF NOT EXISTS " + userCountrys
				+ " (id int NOT NULL AUTO_INCREMENT, uuid VARCHAR(36), name TINYTEXT, continent TINYTEXT, country TINYTEXT, countryCode TINYTEXT, city TINYTEXT, postal TINYTEXT, state TINYTEXT, ip TINYTEXT, PRIMARY KEY (id));";
		execute(sql3);
		
	}

	public boolean hasUserCountry(String name) throws Exception {
		if (isClosed()) {
			openConnection();
		}
		
		// Matches by the stored name; updatePlayer rewrites the name on each login, so the row
		// follows the player's current name from then on.
		PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + userCountrys + " WHERE name = ?;");
		statement.setString(1, name);
		ResultSet resultSet = statement.executeQuery();
		
		if (resultSet.next()) {
			// The WHERE already fixed the name to a non-null value, so any matching row gives true
			// and no row gives false.
			return resultSet.getString("name") != null;
		}
		
		return false;
	}
	
	/**
	 * Looks up by uuid; updatePlayer uses this to choose between inserting and only updating the
	 * location row.
	 */
	public boolean hasUserCountry(ProxiedPlayer p) throws Exception {
		if (isClosed()){
			openConnection();
		}
		
		String uuid = p.getUniqueId().toString();
		
		Statement statement = connection.createStatement();
		ResultSet resultSet = statement.executeQuery("SELECT * FROM " + userCountrys + " WHERE uuid = '" + uuid + "';");
		
		if (resultSet.next()) {
			return resultSet.getString("uuid") != null;
		}
		
		return false;
	}
	
	/**
	 * True as soon as one user row has the player's uuid; createPlayer relies on it so that a
	 * second registration writes nothing.
	 */
	public boolean isRegistered(ProxiedPlayer p) throws Exception {

		if (isClosed()) {
			openConnection();
		}

		String uuid = p.getUniqueId().toString();

		Statement statement = connection.createStatement();
		ResultSet resultSet = statement.executeQuery("SELECT * FROM " + userDb + " WHERE uuid = '" + uuid + "';");

		if (resultSet.next()) {
			return true;
		}

		return false;
	}

	public void createPlayer(ProxiedPlayer p, String secretKey) throws Exception {
		if (isClosed()) {
			openConnection();
		}
		if (!isRegistered(p)) {
			String uuid = p.getUniqueId().toString();
			// registered and lastLogin get the same value here, so lastLogin > registered turns
			// true only after a later updatePlayer, which the login test checks.
			Long time = System.currentTimeMillis();
			String name = p.getName();
			// getHostAddress gives the bare textual address, the form stored in lastIp and in the
			// ip columns.
			String ip = p.getAddress().getAddress().getHostAddress();
			
			String sql = "INSERT INTO " + userDb
					+ " (id, uuid, name, secretKey, registered, lastLogin, lastIp) VALUES (NULL, ?, ?, ?, ?, ?, ?);";
			execute(sql, uuid, name, secretKey, time, time, ip);
			
			String[] geoLocation = GeoIpUtil.INSTANCE.getGeoLocation(ip);
			
			// Positions follow the order GeoIpUtil returns: continent, country, country code,
			// city, postal code, state.
			String continent = geoLocation[0], country = geoLocation[1], countryCode = geoLocation[2], city = geoLocation[3], postal = geoLocation[4], state = geoLocation[5];
			
			String sql2 = "INSERT INTO " + userCountrys + " (id, uuid, name, continent, country, countryCode, city, postal, state, ip) VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
			execute(sql2, uuid, name, continent, country, countryCode, city, postal, state, ip);
			
		}
	}

	public String getPlayer(ProxiedPlayer p) throws Exception {
		if (isClosed()) {
			openConnection();
		}
		String uuid = p.getUniqueId().toString();
		
		Statement statement = connection.createStatement();
		ResultSet resultSet = statement.executeQuery("SELECT * FROM " + userDb + " WHERE uuid = '" + uuid + "' LIMIT 1;");
		
		if (resultSet.next()) {
			// Returns the key text as stored, or null when the player has no row; the register
			// test decrypts this value with AESSerializer, so callers get the serialized form.
			return resultSet.getString("secretKey");
		}
		return null;
	}

	/**
	 * Records a successful login: refreshes name, lastLogin and lastIp in the user row, appends
	 * the used code to usedKeys, then refreshes the location row.
	 */
	public void updatePlayer(ProxiedPlayer p, int key) throws Exception {
		if (isClosed()) {
			openConnection();
		}
		String name = p.getName();
		String uuid = p.getUniqueId().toString();
		String ip = p.getAddress().getAddress().getHostAddress();
		Long time = System.currentTimeMillis();
		
		String sql = "UPDATE " + userDb + " SET name = ?, lastLogin = ?, lastIp = ? WHERE uuid = ?;";
		execute(sql, name, time, ip, uuid);
		
		String sql2 = "INSERT INTO " + usedKeys + " (id, uuid, name, usedKey, ip, login) VALUES (NULL, ?, ?, ?, ?, ?);";
		// usedKey is an INT column, so a code with leading zeros such as 012345 is stored as
		// 12345; the login test compares against Integer.parseInt of the code for this reason.
		execute(sql2, uuid, name, key, ip, time);

		String[] geoLocation = GeoIpUtil.INSTANCE.getGeoLocation(ip);
		
		String continent = geoLocation[0], country = geoLocation[1], countryCode = geoLocation[2], city = geoLocation[3], postal = geoLocation[4], state = geoLocation[5];
		
		// With no location row for the uuid one is inserted first; the UPDATE below runs in both
		// cases, so right after an insert it rewrites the same values.
		if (!hasUserCountry(p)) {
			String sql3 = "INSERT INTO " + userCountrys + " (id, uuid, name, continent, country, countryCode, city, postal, state, ip) VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
			execute(sql3, uuid, name, continent, country, countryCode, city, postal, state, ip);
		}
		
		String sql3 = "UPDATE " + userCountrys + " SET name = ?, continent = ?, country = ?, countryCode = ?, city = ?, postal = ?, state = ?, ip = ? WHERE uuid = ?;";
		execute(sql3, name, continent, country, countryCode, city, postal, state, ip, uuid);

	}

	public Long getLastLogin(ProxiedPlayer p) throws Exception {
		if (isClosed()) {
			openConnection();
		}
		String uuid = p.getUniqueId().toString();

		Statement statement = connection.createStatement();
		ResultSet resultSet = statement.executeQuery("SELECT * FROM " + userDb + " WHERE uuid = '" + uuid + "' LIMIT 1;");

		if (resultSet.next()) {
			// Epoch milliseconds of the last login; null, not 0, when the player has no row.
			return resultSet.getLong("lastLogin");
		}

		return null;
	}
	
	/**
	 * Returns continent, country, country code, city, postal code, state and address in that
	 * order, the order /checkstaff prints them; LIMIT 1 keeps the list at 7 entries or empty when
	 * no row has that name. It uses the connection as it stands, so init must have run.
	 */
	public List<String> userInfos(String name) throws Exception {
		
		PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + userCountrys + " WHERE name = ? LIMIT 1;");
		statement.setString(1, name);
		ResultSet resultSet = statement.executeQuery();
		List<String> values = new ArrayList<>();
		
		while (resultSet.next()) {
			
			values.add(resultSet.getString("continent"));
			values.add(resultSet.getString("country"));
			values.add(resultSet.getString("countryCode"));
			values.add(resultSet.getString("city"));
			values.add(resultSet.getString("postal"));
			values.add(resultSet.getString("state"));
			values.add(resultSet.getString("ip"));
			
		}
		
		return values;
	}
	
	public String getLastIp(ProxiedPlayer p) throws Exception {
		if (isClosed()) {
			openConnection();
		}
		String uuid = p.getUniqueId().toString();

		Statement statement = connection.createStatement();
		ResultSet resultSet = statement.executeQuery("SELECT * FROM " + userDb + " WHERE uuid = '" + uuid + "' LIMIT 1;");

		if (resultSet.next()) {
			// The textual address of the last login, or of registration if there has been no login
			// since; null when unregistered.
			return resultSet.getString("lastIp");
		}

		return null;
	}
}
