/*
 * Replacement for SQLibrary's SQLite: the database file directory/name+extension, through the
 * sqlite-jdbc driver.
 */
package lib.PatPeter.SQLibrary;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Logger;

public class SQLite extends Database {
	private final File file;

	public SQLite(Logger log, String prefix, String directory, String name, String extension) {
		super(log, prefix);
		file = new File(directory, name + extension);
	}

	public boolean open() {
		try {
			connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
			return true;
		} catch (SQLException e) {
			log.severe(prefix + "Could not open " + file + ": " + e.getMessage());
			return false;
		}
	}
}
