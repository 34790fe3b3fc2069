/*
 * Checks DbSource against a MariaDB: the connection pool is built from the DB config node in
 * ZooKeeper and rebuilt when the node changes. Misc's pooled data source is checked too.
 */
package cn.synoza.common.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.synoza.common.InProcessZK;
import cn.synoza.common.Misc;
import cn.synoza.common.conf.DbConfig;
import cn.synoza.common.node.OosZKNode;
import cn.synoza.common.utils.EncryptionUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Against the MariaDB that .ci/run starts: database oos_test, user oos, password oos_pass.
 */
class DbSourceTest {
	/**
	 * A MySQL-protocol URL for the test database.
	 */
	static final String URL = "jdbc:mysql://127.0.0.1:3306/oos_test";
	@RegisterExtension
	static InProcessZK zk = new InProcessZK(InProcessZK.PORT);

	/**
	 * The node holds the password in its encoded form; the pool can log in only when it is
	 * decoded, as the first case checks.
	 */
	static String dbConfig(String password, int maxActive) throws Exception {
		return "{\"urlAuthenticate\": \"" + URL + "\", \"username\": \"oos\", \"maxActive\": " + maxActive
				+ ", \"password\": \"" + EncryptionUtils.AESEncode("AES_KEY_16_BYTES".getBytes(), password) + "\"}";
	}

	static int selectOne(Connection conn) throws SQLException {
		// try-with-resources closes the result set first, then the connection, which goes back to
		// the pool.
		try (Connection c = conn; ResultSet rs = c.createStatement().executeQuery("select 1 from dual")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void poolFollowsTheDbConfigNode() throws Exception {
		zk.write(OosZKNode.dbConfigPath, dbConfig("oos_pass", 8));
		assertEquals(1, selectOne(DbSource.getConnection()));
		assertEquals(8, DbConfig.getMaxActive());

		// a change of the node rebuilds the pool with the new settings
		BasicDataSource before = DbSource.authenticateDataSource;
		zk.write(OosZKNode.dbConfigPath, dbConfig("wrong password", 9));
		// Both the new pool object and maxActive 9 are awaited, so the wrong password is really in
		// use.
		InProcessZK.await(() -> DbSource.authenticateDataSource != before && DbConfig.getMaxActive() == 9);
		// The rebuilt pool has the wrong password, so getting a connection fails.
		assertThrows(SQLException.class, () -> selectOne(DbSource.getConnection()));
		zk.write(OosZKNode.dbConfigPath, dbConfig("oos_pass", 10));
		InProcessZK.await(() -> DbConfig.getMaxActive() == 10);
		// After two rewrites the pool is still a different object from the first.
		assertNotSame(before, DbSource.authenticateDataSource);
		assertEquals(1, selectOne(DbSource.getConnection()));
	}

	@Test
	void miscBuildsAPoolingDataSource() throws Exception {
		DataSource ds = Misc.createPoolableDataSource("com.mysql.jdbc.Driver", URL, "oos", "oos_pass", 60000, 30000, 4);
		assertEquals(1, selectOne(ds.getConnection()));
		// An unknown driver class fails with ClassNotFoundException while the source is being
		// built.
		assertThrows(ClassNotFoundException.class,
				() -> Misc.createPoolableDataSource("no.such.Driver", URL, "oos", "oos_pass", 60000, 30000, 4));
	}
}
