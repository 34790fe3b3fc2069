/*
 * Defines a row object that fills itself from a ResultSet and selects, inserts, updates or deletes
 * itself through a given connection.
 */
package cn.synoza.common.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface JdbcRow {
	void setBy(ResultSet rs, boolean isOB) throws SQLException;
	boolean select(Connection conn) throws SQLException;
	void insert(Connection conn) throws SQLException;
	void update(Connection conn) throws SQLException;
	void delete(Connection conn) throws SQLException;
}
