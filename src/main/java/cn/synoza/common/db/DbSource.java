/*
 * Holds one process-wide pooled JDBC data source, built from DbConfig settings when the class
 * loads. Callers borrow connections through getConnection, while resetDbSource builds a fresh pool
 * from the current settings and swaps it in. A read-write lock keeps borrowing and swapping from
 * overlapping.
 */
package cn.synoza.common.db;

import cn.synoza.common.conf.DbConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DbSource {
	private static final Log log = LogFactory.getLog(DbSource.class);

	/**
	 * Replaced only under the write lock and read only under the read lock.
	 */
	static BasicDataSource authenticateDataSource = null;
	private static final ReadWriteLock LOCK = new ReentrantReadWriteLock();
	
	static{
		resetDbSource();
	}

	private static BasicDataSource setUpDataSource() {
		BasicDataSource ds = new BasicDataSource();
		ds.setDriverClassName(DbConfig.getDriverClassName());
		ds.setUsername(DbConfig.getUsername());
		ds.setPassword(DbConfig.getPassword());
		ds.setInitialSize(DbConfig.getInitialSize());
		ds.setMaxActive(DbConfig.getMaxActive());
		ds.setMinIdle(DbConfig.getMinIdle());
		ds.setMaxIdle(DbConfig.getMaxIdle());
		ds.setMaxWait(DbConfig.getMaxWait());
		ds.setDefaultAutoCommit(DbConfig.isDefaultAutoCommit());
		ds.setRemoveAbandoned(DbConfig.isRemoveAbandoned());
		ds.setRemoveAbandonedTimeout(DbConfig.getRemoveAbandonedTimeout());
		ds.setPoolPreparedStatements(DbConfig.isPoolPreparedStatements());
		ds.setLogAbandoned(DbConfig.isLogAbandoned());
		ds.setValidationQuery(DbConfig.getValidationQuery());
		ds.setTestOnBorrow(DbConfig.isTestOnBorrow());
		ds.setUrl(DbConfig.getUrlAuthenticate());

		return ds;
	}

	private DbSource(){
	}

	public static Connection getConnection() throws SQLException {
		LOCK.readLock().lock();
		try {
			// Holding the read lock means a reset waits until this borrow returns, so the old pool
			// is not closed in the middle of it.
			return authenticateDataSource.getConnection();
		} finally {
			LOCK.readLock().unlock();
		}
	}

	public static void resetDbSource() {
		LOCK.writeLock().lock();
		BasicDataSource oriSrc = null;
		try {
			if (null != authenticateDataSource) {
				oriSrc = authenticateDataSource;
			}
			// The new pool is installed before the old one is closed, and a failure while closing
			// the old pool is only logged.
			authenticateDataSource = setUpDataSource();

			if (null != oriSrc) {
				try {
					oriSrc.close();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		} finally {
			LOCK.writeLock().unlock();
		}
	}
}
