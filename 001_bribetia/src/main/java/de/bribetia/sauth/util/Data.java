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
		
		prefix = ConfigUtil.configUtil.config.getString("messages.prefix").replaceAll("&", "§");
		
		host = ConfigUtil.configUtil.config.getString("mysql.host").replaceAll("%prefix%", prefix).replaceAll("&", "§");
		port = ConfigUtil.configUtil.config.getInt("mysql.port");
		database = ConfigUtil.configUtil.config.getString("mysql.database").replaceAll("%prefix%", prefix).replaceAll("&", "§");
		tablePrefix = ConfigUtil.configUtil.config.getString("mysql.tablePrefix").replaceAll("%prefix%", prefix).replaceAll("&", "§");
		user = ConfigUtil.configUtil.config.getString("mysql.user").replaceAll("%prefix%", prefix).replaceAll("&", "§");
		password = ConfigUtil.configUtil.config.getString("mysql.password").replaceAll("%prefix%", prefix).replaceAll("&", "§");
		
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
