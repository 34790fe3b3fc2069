/*
 * Loads regionhhz-site.xml from the classpath into a Hadoop Configuration once at class load and
 * serves the quorum servers (null if the key is absent) and the session timeout, which defaults to
 * 15000.
 */
package cn.synoza.common.conf;

import org.apache.hadoop.conf.Configuration;

public class RegionHHZConfig extends HHZConfig {

  private static Configuration conf;

  static {
    try {
      conf = new Configuration();
      conf.addResource("regionhhz-site.xml");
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
