/*
 * Holds one JDBC connection pool for each configured tag, built on first request from settings
 * that init loads. A caller first runs init with a comma-separated tag list, a config file path
 * and a pool size. init fills map_configs and registers a shutdown hook that closes every cached
 * pool. getDataSource then builds and caches a DataSource for a tag, and returns that same
 * instance until reconnectDataSource drops it. Each instance keeps one cached Connection for
 * getConnection, while getNewConnection and getConnectionFromPool take further connections from
 * the same pool.
 */
package pyro.common.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp.cpdsadapter.DriverAdapterCPDS;
import org.apache.commons.dbcp.datasources.SharedPoolDataSource;

import pyro.common.util.PyroLogger;

public class DataSource {

	private Connection connection;

	private String connectionstring;

	private String username;

	private String password;

	private String drivername;

	private SharedPoolDataSource mySharedPoolDataSource;

	/**
	 * -1 makes getConnection use DriverManager instead of the pool; createConnectionPooling()
	 * overwrites it with max_connections, so instances built from a configuration use the pool.
	 */
	private int myMaxActiveConnections = -1;
	/**
	 * Counts the pool checkouts made by getConnection across all instances; it is only
	 * incremented, never decremented.
	 */
	private static int numberOfConnections = 0;
	/**
	 * Pool size that createConnectionPooling() applies; init sets it, and it stays 1 if init never
	 * ran.
	 */
	private static int max_connections = 1;

	/**
	 * Maps each tag to its parsed configuration; getDataSource reads it, so init has to run before
	 * the first lookup.
	 */
	private static HashMap<String, DataSourceConfiguration> map_configs;

	/**
	 * Maps each tag to its built DataSource; a tag that is absent here gets a new instance on its
	 * next getDataSource call.
	 */
	private static ConcurrentHashMap<String, DataSource> map_datasources = new ConcurrentHashMap<String, DataSource>();

	private static PyroLogger log = PyroLogger.getLogger(DataSource.class); 
	
	/** init
	 *  - loads the configuration of all data sources
	 *  tags -> comma separated data source tags
	 */
	public static void init(String tags, String configPath, int maxConnections) {
		max_connections = maxConnections;
		// Each tag is trimmed, so "a, b" yields the tags "a" and "b".
		tags = tags.trim();
		map_configs = new HashMap<String, DataSourceConfiguration>();
		String[] _tags = tags.split(",");
		DataSourceConfiguration dsc = null;
		for(int i = 0; i < _tags.length; i ++) {
			_tags[i] = _tags[i].trim();
			// Every tag is read from the same file under its own key prefix; a repeated tag
			// replaces the earlier entry.
			dsc = new DataSourceConfiguration(_tags[i], configPath);
			map_configs.put(_tags[i], dsc);
		}

		// At JVM exit the hook closes whatever pools are cached in map_datasources at that moment.
		Runtime.getRuntime().addShutdownHook(
				new Thread() { public void run() {
					DataSource.close();
				} } );
	}

	public static void close() {
		Collection<DataSource> all = map_datasources.values();
		for (DataSource dataSource : all) {
			dataSource.closeDatasource();
		}
	}
	
	
	public void closeDatasource() {
		try {
			System.out.println("  Closing all datasource... ");
			// Errors from closing are printed, not thrown, so close() goes on to the next pool.
			mySharedPoolDataSource.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Builds a direct-connection instance: no pool is created and myMaxActiveConnections stays -1,
	 * so getConnection uses DriverManager. IP and Port are passed on, but prepareConnectionString
	 * builds the URL from the data source name alone.
	 */
	public DataSource(String IP, String Port, String DataSourceName,
			String DataSourceType, String UserName, String Password)
	throws ClassNotFoundException {
		connection = null;
		connectionstring = prepareConnectionString(IP, Port, DataSourceName,
				DataSourceType);
		username = UserName;
		password = Password;
		// Loading the driver class by name lets DriverManager find it; an unknown name throws
		// ClassNotFoundException out of the constructor.
		registerDriver(DataSourceType);
	}

	/**
	 * Works like the first constructor but takes a complete JDBC URL instead of building one.
	 */
	public DataSource(String ConnectionString, String DataSourceType,
			String UserName, String Password) throws ClassNotFoundException {
		connection = null;
		connectionstring = ConnectionString;
		username = UserName;
		password = Password;
		registerDriver(DataSourceType);
	}

	/**
	 * Builds the pooled instance that getDataSource uses; a connection string given in the
	 * configuration takes precedence over one built from the name.
	 */
	public DataSource(DataSourceConfiguration config) throws ClassNotFoundException {
		connection = null;
		connectionstring = config.getConnectionString();
		if(connectionstring == null) {
			connectionstring = prepareConnectionString(config.getIP(), config
					.getPort(), config.getDataSourceName(), config
					.getDriverName());
		}
		username = config.getUsername();
		password = config.getPassword();

		// register a shared pool of connections for this datasource
		drivername = config.getDriverName();
		
		// This call sets myMaxActiveConnections to max_connections, which switches getConnection
		// from DriverManager to the pool.
		createConnectionPooling();
	
	}

	/**
	 * Creates a new SharedPoolDataSource wired to a DriverAdapterCPDS with this instance's URL and
	 * credentials; checkConnection also calls it to replace a pool it has closed.
	 */
	private void createConnectionPooling() {
		mySharedPoolDataSource = new SharedPoolDataSource();
		DriverAdapterCPDS driverAdapterCPDS=new DriverAdapterCPDS(); 
		try
		{
		driverAdapterCPDS.setDriver(drivername); 
		}catch(ClassNotFoundException e){
			e.printStackTrace();
		}
		driverAdapterCPDS.setUrl(connectionstring); 
		driverAdapterCPDS.setUser(username); 
		driverAdapterCPDS.setPassword(password); 
		mySharedPoolDataSource.setConnectionPoolDataSource(driverAdapterCPDS); 
		
		
		myMaxActiveConnections = max_connections;
		mySharedPoolDataSource.setMaxActive(myMaxActiveConnections);
	}
	/**
	 * Works like the configuration constructor, but the pool size comes from the caller and not
	 * from max_connections.
	 */
	public DataSource(DataSourceConfiguration config, int maxActiveConnections)
	throws ClassNotFoundException {
		myMaxActiveConnections = maxActiveConnections;
		// The pool object is created here because createConnectionPooling(int) only configures an
		// existing pool, unlike the no-argument variant, which creates its own.
		mySharedPoolDataSource = new SharedPoolDataSource();

		connection = null;
		connectionstring = config.getConnectionString();
		if(connectionstring == null) {
			connectionstring = prepareConnectionString(config.getIP(), config
					.getPort(), config.getDataSourceName(), config
					.getDriverName());
		}
		username = config.getUsername();
		password = config.getPassword();

		// register a shared pool of connections for this datasource
		drivername = config.getDriverName();
		
		
		createConnectionPooling(maxActiveConnections);
	}

	private void createConnectionPooling(int maxActiveConnections) {
		 DriverAdapterCPDS driverAdapterCPDS=new DriverAdapterCPDS(); 
		try {
			driverAdapterCPDS.setDriver(drivername);
		} catch (ClassNotFoundException exp) {
			exp.printStackTrace();
		} 
		
		driverAdapterCPDS.setUrl(connectionstring); 
		driverAdapterCPDS.setUser(username); 
		driverAdapterCPDS.setPassword(password); 
		mySharedPoolDataSource.setConnectionPoolDataSource(driverAdapterCPDS);
		mySharedPoolDataSource.setMaxActive(maxActiveConnections);
	}

	/**
	 * Returns the cached instance for a tag, or builds one from map_configs on first use and
	 * caches it.
	 */
	public static synchronized DataSource getDataSource(String dataSourceTag) {
		if(!map_datasources.containsKey(dataSourceTag)) {
			DataSourceConfiguration dsc = map_configs.get(dataSourceTag);
			DataSource dataSource = null;
			try {
				dataSource = new DataSource(dsc);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			map_datasources.put(dataSourceTag, dataSource);
			return dataSource;
		}
		return map_datasources.get(dataSourceTag);
	}

	/**
	 * Returns the cached connection and opens a new one only when none exists or the cached one is
	 * closed, so repeated calls share one Connection object.
	 */
	public synchronized Connection getConnection() throws SQLException {
		try {
			if (connection == null || connection.isClosed()) {
				// -1 marks an instance built by the first two constructors, which have no
				// configured pool.
				if (myMaxActiveConnections == -1) {
					connection = DriverManager.getConnection(connectionstring,
							username, password);
				} else {
					connection = mySharedPoolDataSource.getConnection();
					numberOfConnections ++;
				}
			}
		} catch (SQLException se) {
			// Clearing the cache makes the next call try for a fresh connection.
			connection = null;
			
			throw se;
		}
		return connection;
	}
	
	/**
	 * Closes the given connection, then loops until checkConnection succeeds, sleeping 10 seconds
	 * after every attempt, including the successful one. There is no attempt limit, so the caller
	 * blocks for as long as the database stays unreachable, unless the thread is interrupted
	 * during a failed attempt's sleep, which keeps the interrupt set and returns null.
	 */
	public Connection retryConnection(Connection connection) {
		Connection newConnection = null;
		if(connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
					e.printStackTrace();
			}
		}
		while (true) {
			try {
				// checkConnection returns null when the cached connection is still open, so this
				// method can return null.
				newConnection = checkConnection();
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
                return newConnection;
                
			} catch (SQLException e) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					Thread.currentThread().interrupt();
					return null;
				}
				e.printStackTrace();
			}
		}
	}

	/** isConnectionClosed method purpose is to know the status of connection under 
      error Message string
	 */
	
	public boolean isConnectionClosed(String message){
		// Any message containing "Connec" or "sock", matched case-sensitively, counts as a closed
		// connection; a null message throws NullPointerException.
		if(message.contains("Connec") || message.contains("sock"))
				return true;
		return false;
	}
	/** isConnectionClosed checks the error code of an SQL exception;
	 * it returns true when the error code is 0
	 */
	public boolean isConnectionClosed(int errorCode)
	{
		log.info(" error Code :: "+errorCode);
		// Only error code 0 counts as a closed connection; every other code returns false.
		if(errorCode == 0){
			return true;
			}
		
		
		return false;
	}
	/**
	 * Errors while closing are ignored; the field still holds the closed connection, which
	 * getConnection replaces on its next call because isClosed then returns true.
	 */
	public void closeConnection() {
		try {
			if(connection != null) {
				connection.close();
			}
		} catch (SQLException exp) {
			
		}
	}
	
	/**
	 * Removing the entry and closing its pool makes getDataSource build a new instance, with a new
	 * pool, from the stored configuration.
	 */
	public static DataSource reconnectDataSource(String DBTag) {
		DataSource old = map_datasources.remove(DBTag);
		if(old != null) old.closeDatasource();
		return getDataSource(DBTag);
	}
	
	/**
	 * When the cached connection is missing or closed, this rebuilds the pool with max_connections
	 * and takes a connection from it; otherwise it returns null. The new connection is returned to
	 * the caller but not stored in the connection field.
	 */
	private Connection checkConnection() throws SQLException {
		Connection newConnection = null;
		try {
			if(connection == null || connection.isClosed()) {
				try {
					mySharedPoolDataSource.close();
					mySharedPoolDataSource = null;
					createConnectionPooling();
				} catch (Exception e) {
					e.printStackTrace();
				}
				newConnection = mySharedPoolDataSource.getConnection();
				log.info(" Datbase Connection Done.");
			}
			return newConnection;
		}catch(SQLException se) {
			newConnection = null;
			throw se;
		}
	}
	
	/**
	 * The original SQLException is printed and replaced by an empty one, so callers get neither
	 * its message nor its error code.
	 */
	public Connection getNewConnection() throws SQLException {
		try {
			return mySharedPoolDataSource.getConnection();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new SQLException();
		}
	}
	
	/**
	 * Each call checks out a separate pooled connection, which the caller closes to give it back
	 * to the pool.
	 */
	public Connection getConnectionFromPool() throws SQLException {
		Connection connection = null;
		try {
			connection = mySharedPoolDataSource.getConnection();
		} catch (SQLException se) {
			log.severe("Exception in DataSource getConnectionFromPool..");
			connection = null;
			throw se;
		}
		return connection;
	}

	private void registerDriver(String _driverName)
	throws ClassNotFoundException {
		Class.forName(_driverName);
	}

	/**
	 * Only DataSourceName is used: "mydsn" gives "jdbc:odbc:mydsn", and IP, Port and type have no
	 * effect.
	 */
	private String prepareConnectionString(String IP, String Port,
			String DataSourceName, String DataSourceType) {
		StringBuffer connStr = new StringBuffer();
		connStr.append("jdbc:odbc:");
		connStr.append(DataSourceName);
		return connStr.toString();
	}

	public static void main(String[] args) {

		try {
			DataSource.init("inroam", "datasource.xml", 1);
			DataSource thisDataSource = DataSource.getDataSource("inroam");
			thisDataSource.getConnection();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
