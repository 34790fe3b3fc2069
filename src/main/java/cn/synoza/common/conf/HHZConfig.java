/*
 * Static helpers that read the quorum address and the session timeout, defaulting to 15000 ms,
 * from whatever Hadoop configuration the caller passes in.
 */
package cn.synoza.common.conf;

import org.apache.hadoop.conf.Configuration;

public abstract class HHZConfig {

	public static String getQuorumServers(Configuration conf) {
		return conf.get("hbase.zookeeper.quorum");
	}

	public static int getSessionTimeout(Configuration conf) {
		return conf.getInt("zookeeper.session-timeout.ms", 15000);
	}
}
