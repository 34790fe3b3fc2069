/*
 * Holds authentication and authorization settings as static fields kept in step with a node on the
 * global quorum. Field initializers give the defaults. The static block runs after them: it opens
 * the sync client, registers a listener, then loads the current value once. Each load runs under
 * the class lock and copies JSON keys onto matching fields by reflection, while the getters read
 * the fields without locking.
 */
package cn.synoza.common.conf;

import cn.synoza.common.Consts;
import cn.synoza.common.dsync.DListener;
import cn.synoza.common.dsync.DSyncService;
import cn.synoza.common.dsync.DValue;
import cn.synoza.common.node.OosZKNode;

import common.util.JsonUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 
 *<p>
 * 与认证鉴权相关的配置，统一由此处理。
 *</p>
 *
 */
public class GlobalIamConfig {

	//请注意，以下配置不能声明为final类型，任何可变配置，请不要声明为final
	private static String protocol = "http";
	private static String iamHost = "";
	private static int port = 9460;
	private static String resource = "/internal";
	private static String ak = "";
	private static String sk = "";
	//以下的白名单可动态修改
	private static HashSet<String> policyCacheWhiteList = new HashSet<>();
	private static int initWhiteListPolicyRetryNum = 3;
	private static long cacheTimeOut = 30000;
	private static boolean useCache = false;
	private static int userCacheSize = 50000;
	private static int groupCacheSize = 5000;
	private static int policyCacheSize = 5000;
	/**
	 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
	 */
	private static int cacheExpireTime = 10 * 60 * 1000;
	private static int accessKeyCacheSize = 50000;

	private final static Log log = LogFactory.getLog(GlobalIamConfig.class);
	private static DSyncService dsync;
	private static DValue value;

	static {

		// zk监听，配置可动态修改
		try {
			dsync = new DSyncService(GlobalHHZConfig.getQuorumServers(),
					GlobalHHZConfig.getSessionTimeout());
		} catch (IOException e) {
			throw new RuntimeException("Create DSyncService failed.", e);
		}

		value = dsync.listen(OosZKNode.globalIamConfigPath, new DListener() {

			@Override
			public void onChanged() {
				try {
					synchronized (GlobalIamConfig.class) {
						byte[] data = value.get();
						deserialize(GlobalIamConfig.class, data);
					}
				} catch (Throwable e) {
					log.error(e.getMessage(), e);
				}
			}
		});
		// 更新配置
		try {
			synchronized (GlobalIamConfig.class) {
				byte[] data = value.get();
				deserialize(GlobalIamConfig.class, data);
			}
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
		}
	}

	// 动态配置反序列化
	private static void deserialize(Class<?> clazz, byte[] data) {
		// Null bytes leave everything unchanged. An empty array, though, gives an empty string
		// that the JSON parser rejects, so the load fails with a RuntimeException that the callers
		// in the static block log.
		if (data == null)
			return;
		try {
			String v = new String(data, 0, data.length, Consts.CS_UTF8);
			JSONObject jo = new JSONObject(v);
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				int m = field.getModifiers();
				if (!Modifier.isFinal(m) && !field.isAnnotationPresent(JsonUtils.UnJsonable.class)
						&& jo.has(field.getName())) {
					// Set-typed fields are rebuilt from a comma-separated string: "" gives an
					// empty set, and "a, b" gives {"a", " b"} because the parts are not trimmed. A
					// new set replaces the old one, so references obtained earlier keep the
					// previous contents.
					if (HashSet.class == field.getType()) {
						String str = jo.get(field.getName()).toString();
						if ("".equals(str)) { 
							field.set(clazz, new HashSet<String>());
						} else {
							field.set(clazz, new HashSet<>(Arrays.asList(str.split(","))));
						}
					} else {
  					    // Other fields take the JSON value directly. A value whose type cannot be
  					    // assigned to the field aborts the load, possibly after earlier fields
  					    // were already changed.
  					    field.set(clazz, jo.get(field.getName()));
					  }
				}
			}
			log.info("The data of IamConfig has changed.");
			// The secret key is masked in a separate copy, so the applied value stays unchanged.
			JSONObject logged = new JSONObject(v);
			if (logged.has("sk")) {
				logged.put("sk", "******");
			}
			log.info("Now the data of IamConfig is:" + System.getProperty("line.separator") + logged.toString());
		} catch (Exception e) {
			throw new RuntimeException("Deserialize Error", e);
		}
	}

	public static String getAk() {
		return ak;
	}

	public static String getProtocol() {
		return protocol;
	}

	public static String getIamHost() {
		return iamHost;
	}

	public static int getPort() {
		return port;
	}

	public static String getResource() {
		return resource;
	}

	public static String getSk() {
		return sk;
	}

	/**
	 * Returns the live set itself; a reload swaps in a new set rather than changing this one.
	 */
	public static HashSet<String> getPolicyCacheWhiteList() {
		return policyCacheWhiteList;
	}

	public static long getCacheTimeout() {
		return cacheTimeOut;
	}

	public static int getInitWhiteListPolicyRetryNum() {
		return initWhiteListPolicyRetryNum;
	}

	public static boolean isUseCache() {
		return useCache;
	}

	public static int getUserCacheSize() {
		return userCacheSize;
	}

	public static int getGroupCacheSize() {
		return groupCacheSize;
	}

	public static int getPolicyCacheSize() {
		return policyCacheSize;
	}

	public static int getCacheExpireTime() {
		return cacheExpireTime;
	}

	public static int getAccessKeyCacheSize() {
		return accessKeyCacheSize;
	}
};
