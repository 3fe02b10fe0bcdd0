/*
 * Records, for each id, the time of its last change in the datarevisions table as whole seconds
 * since the epoch, and reads it back as decimal text. The four prepared statements share one
 * connection taken from the data source. setDataSource closes the old statements and that
 * connection before preparing new ones. The public methods are synchronized because they reuse the
 * same statement objects and their bound parameters.
 */
package Main.Classes.DBConnector.monitor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

public class ChangesMonitor implements iChangesMonitor {
	
	/**
	 * All four statements are prepared on the single connection opened in setDataSource.
	 */
	private PreparedStatement select;
	private PreparedStatement update;
	private PreparedStatement insert;
	private PreparedStatement clear;
	
	public ChangesMonitor(DataSource dataSource) throws SQLException {
		setDataSource(dataSource);
	}
	
	/**
	 * Can be called again to switch sources. All old statements share one connection, so closing
	 * the connection of the last non-null statement closes it once. On the first call every field
	 * is null and nothing is closed.
	 */
	public void setDataSource(DataSource dataSource) throws SQLException {
		Connection c = null;
		if (select != null) {
			c = select.getConnection();
			select.close();
		}
		if (update != null) {
			c = update.getConnection();
			update.close();
		}
		if (insert != null) {
			c = insert.getConnection();
			insert.close();
		}
		if (clear != null) {
			c = clear.getConnection();
			clear.close();
		}
		if (c != null) {
			c.close();
		}
		
		c = dataSource.getConnection();
		select = c.prepareStatement("SELECT lastupdate FROM datarevisions WHERE id=?");
		update = c.prepareStatement("UPDATE datarevisions SET lastupdate=? WHERE id=?");
		insert = c.prepareStatement("INSERT INTO datarevisions (id, lastupdate) VALUES(?,?)");
		clear = c.prepareStatement("DELETE FROM datarevisions");
	}

	@Override
	public synchronized String getRevision(String id) {
		try {
			select.setString(1, id);
			ResultSet r = select.executeQuery();
			try {
				if (r.next()) {
					// The stored long is returned as decimal text. The result is null when the id
					// has no row.
					return r.getLong(1) + "";
				}
			} finally {
				r.close();
			}
		} catch (SQLException e) {
			// A database failure reaches the caller as an unchecked exception that wraps the
			// SQLException.
			throw new IllegalStateException(e);
		}
		return null;
	}

	@Override
	public synchronized String revise(String id) {
		try {
			// Whole seconds: 1700000000123 ms gives 1700000000, so two changes within the same
			// second give the same revision.
			long revision = System.currentTimeMillis()/1000;
			update.setLong(1, revision);
			update.setString(2, id);
			int updated = update.executeUpdate();
			// Zero updated rows means the id has no row yet, so one is inserted. Update and insert
			// run together only because the method is synchronized on this object.
			if (updated == 0) {
				insert.setString(1, id);
				insert.setLong(2, revision);
				insert.executeUpdate();
			}
			return revision + "";
		} catch (SQLException e) {
		}
		// Reached only when a statement throws; the exception is dropped and the caller gets null.
		return null;
	}

	@Override
	public synchronized void clear() {
		try {
			clear.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
	
}
