/*
 * Runs QueryBuilder's INSERT, UPDATE and DELETE statements on H2 through DataSource's direct
 * constructor, and checks the inline text of getQuery.
 */
package pyro.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

public class QueryBuilderTest {
	@Test
	public void preparedStatementsChangeRows() throws Exception {
		// The URL, driver class, user and password build an H2 in-memory database; the name qb
		// keeps it apart from the qbt database of the other test.
		Connection connection = new DataSource("jdbc:h2:mem:qb", "org.h2.Driver", "sa", "").getConnection();
		connection.createStatement().execute("CREATE TABLE item(id INT, name VARCHAR(50), total BIGINT, made DATE)");
		QueryBuilder insert = new QueryBuilder("item", QueryBuilder.INSERT_QUERY);
		insert.setInt("id", 1);
		insert.setString("name", "it's");
		// With true the text goes into the SQL as-is, as inlineQueryText shows with made=NOW(), so
		// the database works out CURRENT_DATE.
		insert.setDate("made", "CURRENT_DATE", true);
		// Columns are set in a different order from the table; row 1 ends as id 1, name it's,
		// total 5, made today.
		insert.setLong("total", 5L);
		insert.getPreparedStatement(connection).executeUpdate();
		insert = new QueryBuilder("item", QueryBuilder.INSERT_QUERY);
		insert.setInt("id", 2);
		// With false the java.util.Date is bound as a value; name is never set, so row 2 has a
		// NULL name.
		insert.setDate("made", new java.util.Date(0), false);
		insert.setLong("total", 6L);
		insert.getPreparedStatement(connection).executeUpdate();
		QueryBuilder update = new QueryBuilder("item", QueryBuilder.UPDATE_QUERY);
		update.setString("name", "x");
		// Both conditions are joined with AND; row 1 was made today, so exactly one row changes.
		update.setInt_WhereCondition("id", 1);
		update.setDate_WhereCondition("made", "CURRENT_DATE", true);
		assertEquals(1, update.getPreparedStatement(connection).executeUpdate());
		QueryBuilder delete = new QueryBuilder("item", QueryBuilder.DELETE_QUERY);
		// Only row 2 has total 6, which leaves row 1 alone as "1 x 5".
		delete.setLong_WhereCondition("total", 6L);
		assertEquals(1, delete.getPreparedStatement(connection).executeUpdate());
		ResultSet rs = connection.createStatement().executeQuery("SELECT id, name, total FROM item");
		rs.next();
		assertEquals("1 x 5", rs.getInt(1) + " " + rs.getString(2) + " " + rs.getLong(3));
		assertFalse(rs.next());
	}

	@Test
	public void boundDatesKeepTheirTime() throws Exception {
		Connection connection = new DataSource("jdbc:h2:mem:qbt", "org.h2.Driver", "sa", "").getConnection();
		connection.createStatement().execute("CREATE TABLE ev(id INT, at TIMESTAMP)");
		// Integer division drops the time of day in UTC and 43200000 ms adds twelve hours, e.g.
		// 1000 ms gives 0 and then 43200000, noon of that day.
		java.util.Date noon = new java.util.Date(System.currentTimeMillis() / 86400000L * 86400000L + 43200000L);
		QueryBuilder insert = new QueryBuilder("ev", QueryBuilder.INSERT_QUERY);
		insert.setInt("id", 1);
		insert.setDate("at", noon, false);
		insert.getPreparedStatement(connection).executeUpdate();
		ResultSet rs = connection.createStatement().executeQuery("SELECT at FROM ev");
		rs.next();
		// The value read back must match to the millisecond, so binding must keep the time part.
		assertEquals(noon.getTime(), rs.getTimestamp(1).getTime());
		connection.createStatement().execute("INSERT INTO ev VALUES(2, TIMESTAMP '2020-01-01 10:30:00')");
		QueryBuilder delete = new QueryBuilder("ev", QueryBuilder.DELETE_QUERY);
		// A Timestamp is a java.util.Date, so it passes to setDate; deleting one row shows the
		// 10:30 time is kept in the condition.
		delete.setDate_WhereCondition("at", java.sql.Timestamp.valueOf("2020-01-01 10:30:00"), false);
		assertEquals(1, delete.getPreparedStatement(connection).executeUpdate());
	}

	@Test
	public void inlineQueryText() {
		QueryBuilder update = new QueryBuilder("item", QueryBuilder.UPDATE_QUERY);
		update.setString("name", "it's");
		update.setDate("made", "NOW()", true);
		update.setString_WhereCondition("name", "a'b");
		update.setInt_WhereCondition("id", 3);
		// Quotes are doubled inside string values (it's becomes 'it''s'), ints are written bare,
		// SET pairs are joined by commas.
		assertEquals("UPDATE item SET name='it''s',made=NOW() WHERE name='a''b' AND id=3", update.getQuery());
	}
}
