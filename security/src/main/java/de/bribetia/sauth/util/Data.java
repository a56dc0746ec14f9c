/*
 * Caches configuration values in a shared instance. init makes sure the config file exists, reads
 * the message and MySQL settings, and opens a database connection when useMysql is true.
 */
package de.bribetia.sauth.util;

public class Data {

	public static Data data = new Data();
	
	public String prefix = null;
	public String host = null;
	public int port = 3306;
	public String database = null;
	public String tablePrefix = null;
	public String user = null;
	public String password = null;
	public String needLogin = null;
	
	public boolean useMysql = false;
	
	public void init() {
		
		ConfigUtil.configUtil.createFile();
		
		// Ampersands become section signs, the formatting-code character used in chat.
		prefix = ConfigUtil.configUtil.config.getString("messages.prefix").replaceAll("&", "§");
		
		host = ConfigUtil.configUtil.config.getString("mysql.host");
		port = ConfigUtil.configUtil.config.getInt("mysql.port");
		database = ConfigUtil.configUtil.config.getString("mysql.database");
		tablePrefix = ConfigUtil.configUtil.config.getString("mysql.tablePrefix");
		user = ConfigUtil.configUtil.config.getString("mysql.user");
		password = ConfigUtil.configUtil.config.getString("mysql.password");
		
		// A prefix of &c[A] is first converted to §c[A]. A message of %prefix% &7Log in then
		// becomes §c[A] §7Log in.
		needLogin = ConfigUtil.configUtil.config.getString("messages.needLogin").replaceAll("%prefix%", prefix).replaceAll("&", "§");
		
		useMysql = ConfigUtil.configUtil.config.getBoolean("mysql.useMysql");
		
		if (useMysql) {
			
			try {
				MySQL.mySQL.init();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
}
