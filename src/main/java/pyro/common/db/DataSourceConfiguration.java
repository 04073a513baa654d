/*
 * Reads one data source's connection settings from an XML file, using the tag as the key prefix,
 * and exposes them through getters. DataSource.init creates one of these per tag, and the
 * DataSource constructors read the getters to build a URL and a pool.
 */
package pyro.common.db;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;

import pyro.common.util.PyroLogger;

public class DataSourceConfiguration {

	private String dbIP;

	private String dbPort;

	private String dbDataSrcName;

	private String dbDriverName;

	private String dbConnStr;

	private String dbUsername;

	private String dbPassword;

	private static PyroLogger log = PyroLogger.getLogger(DataSourceConfiguration.class); 

	/**
	 * Each key is the tag plus a suffix, so the tag "db1" reads "db1.ip", "db1.driver" and so on,
	 * which XMLConfiguration resolves as nested elements below the root element.
	 */
	public DataSourceConfiguration(String parentTag, String configFile) {

		System.out.println("in datasourceconfiguration file"+configFile);
		String ipKey = parentTag + ".ip";
		String portKey = parentTag + ".port";
		String dsnKey = parentTag + ".name";
		String driverKey = parentTag + ".driver";
		String connStrKey = parentTag + ".connection-string";
		String usrKey = parentTag + ".username";
		String pwdKey = parentTag + ".password";

		Configuration configuration = null;
		try {
			// If loading fails, the error is printed, configuration stays null, every field stays
			// null, and every getter returns null.
			configuration = loadConfiguration(configFile);
		} catch (Exception  exp) {
			exp.printStackTrace();
				}
		if (configuration != null) {
			System.out.println("CONFIGURATION UIS "+configuration.toString());
			dbIP = configuration.getString(ipKey);
			dbPort = configuration.getString(portKey);
			dbDataSrcName = configuration.getString(dsnKey);
			dbDriverName = configuration.getString(driverKey);
			// A missing key gives null, and DataSource then builds its URL from the data source
			// name instead.
			dbConnStr = configuration.getString(connStrKey);
			dbUsername = configuration.getString(usrKey);
			dbPassword = configuration.getString(pwdKey);
			log.info("DATBASE DATASOURCE IS-> " + dbDataSrcName);
			log.info("DATBASE DATASOURCE IS-> " + dbDriverName);
			log.info("DATBASE IP IS        -> " + dbIP);
			log.info("DATBASE PORT IS      -> " + dbPort);
			log.info("DATBASE USERNAME IS  -> " + dbUsername);
			// The password is masked in the log; every other value is logged as read.
			log.info("DATBASE PASSWORD IS  -> " + "********");
			log.info("DATBASE CONNSTRING IS-> " + dbConnStr);
			log.info("DataSource Loaded Successfully ");

		}
	}

	/**
	 * Parses the file again on every call, so N tags parse the same file N times; a parse error is
	 * printed and null is returned.
	 */
	private Configuration loadConfiguration(String filename) 
	throws NoClassDefFoundError {
		try {
			return new XMLConfiguration(filename);
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getIP() {
		return dbIP;
	}

	public String getPort() {
		return dbPort;
	}

	public String getDataSourceName() {
		return dbDataSrcName;
	}

	public String getDriverName() {
		return dbDriverName;
	}

	public String getConnectionString() {
		return dbConnStr;
	}

	public String getUsername() {
		return dbUsername;
	}

	public String getPassword() {
		return dbPassword;
	}
}
