/*
 * Builds INSERT, UPDATE or DELETE statements for one table from column/value pairs added through
 * typed setters. SET values fill fixed arrays of 20 entries and WHERE conditions fill arrays of
 * 10, each in call order. getQuery writes the values inline as a literal SQL string.
 * getPreparedStatement writes ? placeholders and binds the same values in the same order, SET
 * values first and then WHERE values. Each render rebuilds the query field from the arrays, so
 * setters can be called between renders.
 */
package pyro.common.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class QueryBuilder {

	/**
	 * Type tag recorded for each column; it decides both how a literal is formatted and which JDBC
	 * setter binds the value.
	 */
	private static final int STRING_TYPE				= 1;
	private static final int DATE_TYPE					= 2;
	private static final int DATE_TYPE_DB_FUNCTION 		= 3;
	private static final int INT_TYPE					= 4;
	private static final int LONG_TYPE					= 5;

	/**
	 * Statement kinds passed to the constructor; any other value produces no statement text.
	 */
	public static final int INSERT_QUERY 				= 1;
	public static final int UPDATE_QUERY 				= 2;
	public static final int DELETE_QUERY 				= 3;

	private int query_type								= 0;
	private String tablename							= null;
	private int index									= 0;
	/**
	 * Capacity is 20, so a 21st SET call throws ArrayIndexOutOfBoundsException.
	 */
	private String columnNames[]						= new String[20];
	private int columnTypes[]							= new int[20];
	private Object values[]								= new Object[20];
	
	private int index_w									= 0;
	/**
	 * WHERE conditions have a capacity of 10 and are joined with AND.
	 */
	private String columnNames_w[]						= new String[10];
	private int columnTypes_w[]							= new int[10];
	private Object values_w[]							= new Object[10];
	
	/**
	 * Any setter sets this; until one is called, getQuery returns the previous query text, which
	 * starts as null.
	 */
	private boolean isModified							= false;
	
	private String query								= null;
	
	/**
	 * Format used to write Date values as inline text in getQuery; each builder has its own, as
	 * SimpleDateFormat is not thread-safe.
	 */
	private SimpleDateFormat sdf					= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public QueryBuilder(String tablename, int query_type) {
		this.query_type	= query_type;
		this.tablename	= tablename;
	}
	
	public void setString(String columnname, String value) {
		isModified = true;
		columnNames[index]	= columnname;
		columnTypes[index]	= STRING_TYPE;
		values[index]		= value;
		index ++;
	}

	/**
	 * With isDBFunction true the value is written verbatim, so it can be an SQL expression;
	 * getPreparedStatement places it in the SQL text and binds no parameter for it.
	 */
	public void setDate(String columnname, Object date, boolean isDBFunction) {
		isModified = true;
		columnNames[index]	= columnname;
		values[index]		= date;
		if(isDBFunction) {
			columnTypes[index] = DATE_TYPE_DB_FUNCTION;
		} else {
			columnTypes[index] = DATE_TYPE;
		}
		index ++;
	}

	public void setInt(String columnname, int value) {
		isModified = true;
		columnNames[index]	= columnname;
		columnTypes[index]	= INT_TYPE;
		values[index]		= value;
		index ++;
	}

	public void setLong(String columnname, long value) {
		isModified = true;
		columnNames[index]	= columnname;
		columnTypes[index]	= LONG_TYPE;
		values[index]		= value;
		index ++;
	}

	/* Setting the Where query Conditions */

	public void setString_WhereCondition(String columnname, String value) {
		isModified = true;
		columnNames_w[index_w]	= columnname;
		columnTypes_w[index_w]	= STRING_TYPE;
		values_w[index_w]		= value;
		index_w ++;
	}

	public void setDate_WhereCondition(String columnname, Object date, boolean isDBFunction) {
		isModified = true;
		columnNames_w[index_w]	= columnname;
		columnTypes_w[index_w] = isDBFunction ? DATE_TYPE_DB_FUNCTION : DATE_TYPE;
		values_w[index_w]		= date;
		index_w ++;
	}

	public void setInt_WhereCondition(String columnname, int value) {
		isModified = true;
		columnNames_w[index_w]	= columnname;
		columnTypes_w[index_w]	= INT_TYPE;
		values_w[index_w]		= value;
		index_w ++;
	}

	public void setLong_WhereCondition(String columnname, long value) {
		isModified = true;
		columnNames_w[index_w]	= columnname;
		columnTypes_w[index_w]	= LONG_TYPE;
		values_w[index_w]		= value;
		index_w ++;
	}

	/**
	 * Formats a value for inline SQL: strings are quoted with doubled single quotes, Date objects
	 * become quoted formatted text, and numbers and DB-function text pass through unchanged. A null
	 * string or date returns null, which string concatenation writes as the word null.
	 */
	private Object getValue(int type, Object value) {

		if(type == STRING_TYPE) {
			if(value != null) {
				return quote(value);
			} else {
				return value;
			}
		} else if(type == DATE_TYPE) {
			if(value != null) {
				if(value instanceof String) {
					return quote(value);
				} else {
					return quote(sdf.format((Date)value));
				}
				
			} else {
				return null;
			}
		} else if(type == DATE_TYPE_DB_FUNCTION) {
			return value;
		} else if(type == INT_TYPE) {
			return value;
		} else if(type == LONG_TYPE) {
			return value;
		} else {
			return null;
		}
	}

	/**
	 * Escapes by doubling single quotes: it's becomes 'it''s'.
	 */
	private static String quote(Object value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Returns the raw value for DB-function dates so it appears in the SQL text; every other type
	 * becomes a ? that is bound later.
	 */
	private Object getPlaceholder(int type, Object value) {
		if(type == DATE_TYPE_DB_FUNCTION) {
			return value;
		}
		return "?";
	}

	private String prepareQuery() {

		// If no setter has been called, the previous query, or null, is returned unchanged.
		if(isModified) {
			if(query_type == INSERT_QUERY) {
				String query_cols			= null;
				String query_values			= "";
				if(index > 0) {
					query_cols		= columnNames[0];
					query_values	= query_values + getValue(columnTypes[0], values[0]);
				}

				// The loop starts at 1 because the first pair was written above without a leading
				// comma.
				for(int i = 1; i < index; i ++) {
					query_cols		= query_cols + "," + columnNames[i];
					query_values	= query_values + "," + getValue(columnTypes[i], values[i]);
				}
				query = "INSERT INTO " + this.tablename + " (" + query_cols + ") VALUES (" + query_values + ")";

			} else if(query_type == UPDATE_QUERY) {
				String set_text = null;
				if(index > 0) {
					set_text = columnNames[0] + "=" + getValue(columnTypes[0], values[0]);
				}

				for(int i = 1; i < index; i ++) {
					set_text = set_text + "," + columnNames[i] + "=" + getValue(columnTypes[i], values[i]);
				}
				query = "UPDATE " + this.tablename + " SET " + set_text;

				// Without WHERE conditions the UPDATE applies to every row of the table.
				if(index_w > 0) {
					String where_text = columnNames_w[0] + "=" + getValue(columnTypes_w[0], values_w[0]);
					for(int i = 1; i < index_w; i ++) {
						where_text = where_text + " AND " + columnNames_w[i] + "=" + getValue(columnTypes_w[i], values_w[i]);
					}
					query = query + " WHERE " + where_text;
				}
			} else if(query_type == DELETE_QUERY) {
				// Without WHERE conditions this deletes every row of the table.
				query = "DELETE FROM " + this.tablename;
				if(index_w > 0) {
					String where_text = columnNames_w[0] + "=" + getValue(columnTypes_w[0], values_w[0]);
					for(int i = 1; i < index_w; i ++) {
						where_text = where_text + " AND " + columnNames_w[i] + "=" + getValue(columnTypes_w[i], values_w[i]);
					}
					query = query + " WHERE " + where_text;
				}
			}

		}


		return query;
	}
	
	public String getQuery() {
		return prepareQuery();
	}
	
	/**
	 * Rebuilds the query with placeholders whatever isModified holds, prepares it on the given
	 * connection, then binds the values; the caller owns the returned statement and closes it.
	 */
	public PreparedStatement getPreparedStatement (Connection connection)
	throws SQLException {
		if(query_type == INSERT_QUERY) {
			String query_cols			= null;
			String query_values			= "";
			if(index > 0) {
				query_cols		= columnNames[0];
				query_values	= query_values + getPlaceholder(columnTypes[0], values[0]);
			}
			
			for(int i = 1; i < index; i ++) {
				query_cols		= query_cols + "," + columnNames[i];
				query_values	= query_values + "," + getPlaceholder(columnTypes[i], values[i]);
			}
			query = "INSERT INTO " + this.tablename + " (" + query_cols + ") VALUES (" + query_values + ")";
			
		} else if(query_type == UPDATE_QUERY) {
			String set_text = null;
			if(index > 0) {
				set_text = columnNames[0] + "=" + getPlaceholder(columnTypes[0], values[0]);
			}
			
			for(int i = 1; i < index; i ++) {
				set_text = set_text + "," + columnNames[i] + "=" + getPlaceholder(columnTypes[i], values[i]);
			}
			query = "UPDATE " + this.tablename + " SET " + set_text;
			
			if(index_w > 0) {
				String where_text = columnNames_w[0] + "=" + getPlaceholder(columnTypes_w[0], values_w[0]);
				for(int i = 1; i < index_w; i ++) {
					where_text = where_text + " AND " + columnNames_w[i] + "=" + getPlaceholder(columnTypes_w[i], values_w[i]);
				}
				query = query + " WHERE " + where_text;
			}
		} else if(query_type == DELETE_QUERY) {
			query = "DELETE FROM " + this.tablename;
			if(index_w > 0) {
				String where_text = columnNames_w[0] + "=" + getPlaceholder(columnTypes_w[0], values_w[0]);
				for(int i = 1; i < index_w; i ++) {
					where_text = where_text + " AND " + columnNames_w[i] + "=" + getPlaceholder(columnTypes_w[i], values_w[i]);
				}
				query = query + " WHERE " + where_text;
			}
		}
		
		PreparedStatement pstmt = connection.prepareStatement(query);
		// JDBC parameters are 1-based, and param advances only for types that wrote a ?, so
		// DB-function dates, which these loops skip, keep the numbering aligned. Example:
		// setString(a), setDate(b, "NOW()", true), setInt(c) gives "(?,NOW(),?)", with a bound at
		// 1 and c at 2.
		int param = 1;
			
		for(int i = 0; i < index; i ++) {
			if(columnTypes[i] == STRING_TYPE) {
				pstmt.setString(param++, (String)values[i]);
			} else if(columnTypes[i] == DATE_TYPE) {
				Object date = values[i];
				if(date != null) {
					if(date instanceof String) {
						pstmt.setString(param++, (String)date);
					} else {
						Date d = (Date)date;
						pstmt.setTimestamp(param++, new java.sql.Timestamp(d.getTime()));
					}
				} else {
					pstmt.setDate(param++, null);
				}
			} else if(columnTypes[i] == INT_TYPE) {
				// Unboxes the Integer that setInt stored; the cast depends on the type tag
				// matching the stored value.
				pstmt.setInt(param++, (Integer)values[i]);
			} else if(columnTypes[i] == LONG_TYPE) {
				pstmt.setLong(param++, (Long)values[i]);
			} 
		}
		
		// WHERE values are bound after all SET values, matching their order in the SQL text.
		for(int i = 0; i < index_w; i ++) {
			if(columnTypes_w[i] == STRING_TYPE) {
				pstmt.setString(param++, (String)values_w[i]);
			} else if(columnTypes_w[i] == DATE_TYPE) {
				Object date = values_w[i];
				if(date != null) {
					if(date instanceof String) {
						pstmt.setString(param++, (String)date);
					} else {
						Date d = (Date)date;
						pstmt.setTimestamp(param++, new java.sql.Timestamp(d.getTime()));
					}
				} else {
					pstmt.setDate(param++, null);
				}
			} else if(columnTypes_w[i] == INT_TYPE) {
				pstmt.setInt(param++, (Integer)values_w[i]);
			} else if(columnTypes_w[i] == LONG_TYPE) {
				pstmt.setLong(param++, (Long)values_w[i]);
			} 
		}
		return pstmt;
	}
	
	/**
	 * Delegates to getQuery, so printing the builder produces and stores the inline form.
	 */
	public String toString() {
		return this.getQuery();
	} 
}
