/*
 * Holds JDBC connection-pool settings as static fields read by the pool code. The static
 * initializer opens a sync client to the regional quorum, fills in defaults, registers a listener
 * on the database config node, then loads the node's current value once. Each load copies JSON
 * keys onto the fields and calls DbSource.resetDbSource under the class lock, while the getters
 * read the fields without it.
 */
package cn.synoza.common.conf;

import cn.synoza.common.Consts;
import cn.synoza.common.db.DbSource;
import cn.synoza.common.dsync.DListener;
import cn.synoza.common.dsync.DSyncService;
import cn.synoza.common.dsync.DValue;
import cn.synoza.common.node.OosZKNode;
import cn.synoza.common.utils.EncryptionUtils;

import common.util.JsonUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * JDBC属性的统一保存管控主要提供给连接池使用
 * 
 * @see cn.synoza.common.db.DbSource
 *
 */
public class DbConfig {

	private static final Log log = LogFactory.getLog(DbConfig.class);
	/**
	 * Created first because both the listener and the initial load depend on it.
	 */
	private static DSyncService dsync;
	private static DValue value;

	static {
		try {
			dsync = new DSyncService(RegionHHZConfig.getQuorumServers(),
					RegionHHZConfig.getSessionTimeout());
		} catch (IOException e) {
			throw new RuntimeException("Create DSyncService failed.", e);
		}

		// 默认配置，可由zk中的配置覆盖
		username = "";
		// These assignments run before the field declarations further down; since those
		// declarations have no initializers the values survive, whereas adding an initializer
		// there would overwrite them after this block.
		password = "";
		urlAuthenticate = "";
		driverClassName = "com.mysql.jdbc.Driver";
		connectionProperties = "useUnicode=true;characterEncoding=utf8";
		defaultAutoCommit = true;
		defaultReadOnly = false;
		initialSize = 10;
		maxActive = 64;
		minIdle = 0;
		maxIdle = 5;
		maxWait = 60000;
		testOnBorrow = true;
		validationQuery = "select 1 from dual";
		poolPreparedStatements = false;
		maxOpenPreparedStatements = 0;
		removeAbandoned = false;
		removeAbandonedTimeout = 300;
		logAbandoned = true;
		// 配置zk监听
		value = dsync.listen(OosZKNode.dbConfigPath, new DListener() {
			@Override
			public void onChanged() {
				// Reloading under the class lock keeps a change from interleaving with the initial
				// load; any error is only logged, and fields set before the failure keep their new
				// values.
				try {
					synchronized (DbConfig.class) {
						byte[] data = value.get();
						deserialize(DbConfig.class, data);
						DbSource.resetDbSource();
					}
				} catch (Throwable e) {
					log.error(e.getMessage(), e);
				}
			}
		});

		// Loaded after the listener is registered, so a change made between the two steps still
		// triggers a reload; on failure the fields keep the values they already had.
		try {
			synchronized (DbConfig.class) {
				byte[] data = value.get();
				deserialize(DbConfig.class, data);
				DbSource.resetDbSource();
			}
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Only non-final fields without the UnJsonable annotation whose names appear as JSON keys are
	 * set, so {"maxActive":128} changes maxActive alone. Array fields take the value's text split
	 * on commas, and other fields take the JSON value as is. A value that does not fit its field
	 * aborts with a RuntimeException after earlier fields were already set. The class object
	 * passed to set is ignored because the fields are static.
	 */
	private static void deserialize(Class<?> clazz, byte[] data) {
		if (data == null)
			return;
		try {
			String v = toString(data, 0, data.length);
			if (v == null)
				return;
			JSONObject jo = new JSONObject(v);
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				int m = field.getModifiers();
				if (!Modifier.isFinal(m) && !field.isAnnotationPresent(JsonUtils.UnJsonable.class)
						&& jo.has(field.getName())) {
					if (field.getType().isArray()) {
						field.set(clazz, jo.get(field.getName()).toString().split(","));
					} else {
						field.set(clazz, jo.get(field.getName()));
					}
				}
			}
			log.info("The data of DbConfig has changed.");
			log.info("Now the data of DbConfig is:" + System.getProperty("line.separator") + jo.toString());
		} catch (Exception e) {
			throw new RuntimeException("Deserialize Error", e);
		}
	}

	/**
	 * Returns null for an empty array, so an empty node leaves the configuration unchanged.
	 */
	private static String toString(byte data[], int offset, int size) {
		if (data == null || offset < 0 || size < 0 || data.length == 0)
			return null;
		return new String(data, offset, size, Consts.CS_UTF8);
	}

	private static String username;

	private static String password;

	private static String urlAuthenticate;

	private static String driverClassName;

	private static String connectionProperties;

	private static boolean defaultAutoCommit;

	private static boolean defaultReadOnly;

	// lifecycle
	private static int initialSize;

	private static int maxActive;

	private static int minIdle;

	private static int maxIdle;

	private static int maxWait;

	private static boolean testOnBorrow;

	private static String validationQuery;

	private static boolean poolPreparedStatements;

	private static int maxOpenPreparedStatements;

	private static boolean removeAbandoned;

	private static int removeAbandonedTimeout;

	private static boolean logAbandoned;

	public static String getUsername() {
		return username;
	}

	/**
	 * The stored password is AES-encoded and is decoded on every call; a decode failure is logged
	 * and yields an empty string rather than an exception.
	 */
	public static String getPassword() {
		try {
			return EncryptionUtils.AESDecode("AES_KEY_16_BYTES".getBytes(), password);
		} catch (Exception e) {
			log.error("password decode error " + e.getMessage(), e);
			return "";
		}
	}

	public static String getUrlAuthenticate() {
		return urlAuthenticate;
	}

	public static String getDriverClassName() {
		return driverClassName;
	}

	public static String getConnectionProperties() {
		return connectionProperties;
	}

	public static boolean isDefaultAutoCommit() {
		return defaultAutoCommit;
	}

	public static boolean isDefaultReadOnly() {
		return defaultReadOnly;
	}

	public static int getMaxActive() {
		return maxActive;
	}

	public static int getMinIdle() {
		return minIdle;
	}

	public static int getMaxIdle() {
		return maxIdle;
	}

	/**
	 * @return the maxWait
	 */
	public static int getMaxWait() {
		return maxWait;
	}

	/**
	 * @return the validationQuery
	 */
	public static String getValidationQuery() {
		return validationQuery;
	}

	/**
	 * @return the poolPreparedStatements
	 */
	public static boolean isPoolPreparedStatements() {
		return poolPreparedStatements;
	}

	/**
	 * @return the maxOpenPreparedStatements
	 */
	public static int getMaxOpenPreparedStatements() {
		return maxOpenPreparedStatements;
	}

	/**
	 * @return the removeAbandoned
	 */
	public static boolean isRemoveAbandoned() {
		return removeAbandoned;
	}

	/**
	 * @return the removeAbandonedTimeout
	 */
	public static int getRemoveAbandonedTimeout() {
		return removeAbandonedTimeout;
	}

	/**
	 * @return the logAbandoned
	 */
	public static boolean isLogAbandoned() {
		return logAbandoned;
	}

	public static int getInitialSize() {
		return initialSize;
	}

	public static boolean isTestOnBorrow() {
		return testOnBorrow;
	}
}
