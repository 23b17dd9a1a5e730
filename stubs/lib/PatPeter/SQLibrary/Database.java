/*
 * Replacement for SQLibrary's Database: one JDBC connection, opened by the subclass, that runs
 * any statement given as text.
 */
package lib.PatPeter.SQLibrary;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

public abstract class Database {
	protected final Logger log;
	protected final String prefix;
	protected Connection connection;

	protected Database(Logger log, String prefix) {
		this.log = log;
		this.prefix = prefix;
	}

	public abstract boolean open();

	public boolean isOpen() {
		return connection != null;
	}

	// Safe to call when already closed
	public void close() {
		if (connection == null)
			return;
		try {
			connection.close();
		} catch (SQLException e) {
			log.warning(prefix + "Could not close the database: " + e.getMessage());
		}
		connection = null;
	}

	// The ResultSet of a query, or null for a statement that returns no rows
	public ResultSet query(String query) throws SQLException {
		Statement statement = connection.createStatement();
		return statement.execute(query) ? statement.getResultSet() : null;
	}
}
