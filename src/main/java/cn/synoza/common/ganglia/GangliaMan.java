/*
 * Builds a fake host string "ip:clusterid" for a cluster id. The ip joins the configured Ganglia
 * fake prefix, the region code and a last octet taken from the cluster id. GangliaPlugin can send
 * metrics under such an address.
 */
package cn.synoza.common.ganglia;

import cn.synoza.common.conf.DataRegion;
import cn.synoza.common.conf.OOSConfig;

public class GangliaMan {

	public static String getFakeIpHost(String clusterid) {
		String ip = getClusterIp(clusterid);
		return ip + ":" + clusterid;
	}
	
	public static String OOS_GROUP_NAME = DataRegion.getRegion().getName() + "_oos";
	
	// Derives the last octet of the fake IP from the first number in the cluster id
	private static String getClusterIp(String clusterid) {
		int index = 0;
		boolean hasNumber = false;
		// If the id has no underscore, the search for a digit starts at position 0.
		int i = clusterid.indexOf("_");
		if (i == -1) {
			i = 0;
		}
		for(; i < clusterid.length(); i++){
			if(Character.isDigit(clusterid.charAt(i))) {
				index = i;
				hasNumber = true;
				break;
			}
		}
		String lastWordOfIp = clusterid.substring(index);
		//用于gmond取oos本机oos的情况编号1
		if (lastWordOfIp.equalsIgnoreCase(OOS_GROUP_NAME)) {
			return OOSConfig.getGangliaFakeIpPrefix() + "." + DataRegion.getRegion().getCode() + ".1";
		}
		// The region's own group name is checked first and gets octet 1; other ids with no digit
		// get octet 2.
		if (!hasNumber) {
			return OOSConfig.getGangliaFakeIpPrefix() + "." + DataRegion.getRegion().getCode() + ".2";
		}
		// For example, "cluster_3" gives "3" and octet 4. A tail such as "1x" makes
		// Integer.valueOf throw NumberFormatException.
		int num = Integer.valueOf(lastWordOfIp) + 1;
		return OOSConfig.getGangliaFakeIpPrefix() + "." + DataRegion.getRegion().getCode() + "." + String.valueOf(num);
	}

	public static void main(String[] args) {
		for (int j = 0; j < 2; j++) {
			new Thread() {
				@Override
				public void run() {
					final String id = "id";
					System.out.println(getFakeIpHost(OOS_GROUP_NAME));
					for (int i = 1; i < 5; i++) {
						System.out.println(getFakeIpHost(OOS_GROUP_NAME));
						System.out.println(getFakeIpHost(id + i));
						System.out.println(getFakeIpHost(OOS_GROUP_NAME));
					}
				}
			}.start();
		}
	}
}
