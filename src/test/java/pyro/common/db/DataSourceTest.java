/*
 * Checks the pooled data source read from datasource.xml: its connections work, a reconnect
 * gives a new instance and closes the old pool, and close closes the pools.
 */
package pyro.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

public class DataSourceTest {
	/**
	 * Runs SELECT 1 and returns the first column of the first row, so every connection checked
	 * below is expected to give 1.
	 */
	private static int selectOne(Connection connection) throws Exception {
		ResultSet rs = connection.createStatement().executeQuery("SELECT 1");
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void pooledConnectionsFromSettingsFile() throws Exception {
		// init must run before any getDataSource call; a second lookup of the same name is
		// expected to return the cached instance.
		DataSource.init("other, inroam", "datasource.xml", 3);
		DataSource dataSource = DataSource.getDataSource("inroam");
		assertSame(dataSource, DataSource.getDataSource("inroam"));
		Connection connection = dataSource.getConnection();
		// getConnection is expected to hand back the same connection each time, while
		// getConnectionFromPool and getNewConnection each give another one.
		assertSame(connection, dataSource.getConnection());
		assertEquals(1, selectOne(connection));
		Connection fromPool = dataSource.getConnectionFromPool();
		Connection fresh = dataSource.getNewConnection();
		assertEquals(1, selectOne(fromPool));
		assertEquals(1, selectOne(fresh));
		connection.close();
		fromPool.close();
		fresh.close();
		// Reconnecting is expected to replace the cached instance and close the old one's pool, so
		// the old instance must throw when asked for a pooled connection.
		DataSource reconnected = DataSource.reconnectDataSource("inroam");
		assertNotSame(dataSource, reconnected);
		try {
			dataSource.getConnectionFromPool();
			fail("the old pool is closed");
		} catch (Exception expected) {
		}
		reconnected.getConnection().close();
		// close is expected to close the pools, including the reconnected one; any Exception
		// counts as the expected failure.
		DataSource.close();
		try {
			reconnected.getConnectionFromPool();
			fail("the pool is closed");
		} catch (Exception expected) {
		}
	}
}
