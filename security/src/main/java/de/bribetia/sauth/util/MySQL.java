package de.bribetia.sauth.util;

import java.sql.Connection;
import java.sql.DriverManager;

public class MySQL {

	public static MySQL mySQL = new MySQL();

	public Connection connection;

	/**
	 * Uses Data's current fields, so Data.init must have read them first.
	 */
	public void init() throws Exception {
		connection = DriverManager.getConnection(
				"jdbc:mysql://" + Data.data.host + ":" + Data.data.port + "/" + Data.data.database, Data.data.user,
				Data.data.password);
	}
}
