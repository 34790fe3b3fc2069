/*
 * Loads the global cluster settings from globalhhz-site.xml once, at class initialization, and
 * exposes the quorum address and the session timeout, which defaults to 15000 ms.
 */
package cn.synoza.common.conf;

import org.apache.hadoop.conf.Configuration;

public class GlobalHHZConfig extends HHZConfig {

	private static Configuration conf;

	static {
		try {
			conf = new Configuration();
			conf.addResource("globalhhz-site.xml");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String getQuorumServers() {
		return conf.get("hbase.zookeeper.quorum");
	}

	public static int getSessionTimeout() {
		return conf.getInt("zookeeper.session-timeout.ms", 15000);
	}

	public static Configuration getConfig() {
		return conf;
	}
}
