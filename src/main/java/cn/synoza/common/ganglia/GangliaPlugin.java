/*
 * Sends metrics to a primary gmetad address and, if one is configured, to a backup. The static
 * block reads both addresses from configuration once. Each send gets or creates a cached pair of
 * GMetric senders, keyed by spoof address, with a fixed key for unspoofed sends. It then announces
 * the value on the primary and on the backup. Entries are never removed from the cache, so each
 * distinct fake address keeps its senders.
 */
package cn.synoza.common.ganglia;

import cn.synoza.common.conf.OOSConfig;

import common.tuple.Pair;

import info.ganglia.gmetric4j.gmetric.GMetric;
import info.ganglia.gmetric4j.gmetric.GMetricSlope;
import info.ganglia.gmetric4j.gmetric.GMetricType;
import info.ganglia.gmetric4j.gmetric.GangliaException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GangliaPlugin {
	
	private static Log log = LogFactory.getLog(GangliaPlugin.class);
	
	/**
	 * Cache key for the sender pair that sends without a spoof address.
	 */
	private static String NO_SPOOF = "no_spoof";

	private static String gmetadHost = null;
	private static String gmetadHostBackup = null;
	/**
	 * 8649 is used when an address has no ":port" part.
	 */
	private static int gmetadPort = 8649;
	private static int gmetadPortBackup = 8649;
	/**
	 * Each pair holds the primary sender first and the backup second; the second stays unset when
	 * there is no backup host.
	 */
	private static Map<String, Pair<GMetric, GMetric>> spoof2gmetric = null;

	static {
		// Expects "host[:port],host[:port]"; only the first two entries are read and any further
		// ones are ignored.
		String[] addrs = OOSConfig.getGmetadAddr().split(",");
		String[] hostport = addrs[0].split(":");
		gmetadHost = hostport[0];
		if (hostport.length >= 2) {
		    gmetadPort = Integer.parseInt(hostport[1]);
		}
		if (addrs.length >= 2) {
			hostport = addrs[1].split(":");
			gmetadHostBackup = hostport[0];
            if (hostport.length >= 2) {
                gmetadPortBackup = Integer.parseInt(hostport[1]);
            }
		}
		spoof2gmetric = new ConcurrentHashMap<String, Pair<GMetric, GMetric>>();
	}
	public static void sendToGanglia(String xName, String yValue, String yType,
			String yName, String groupName, String desp 
			) {
	    
		// desp is not checked; it is only used in the error log.
		if(xName == null || yValue == null || yType == null
				|| yName == null || groupName == null) {
			log.error("sendToGanglia:args error.Args are:" + xName
					+ " " + yValue + " " + yType + " " + yName + " " + groupName + desp);
			return;
		}

		try {
			Pair<GMetric, GMetric> gmetrics = null;
			// The lock makes the get-then-put a single step, so two threads cannot each build a
			// pair for the same key.
			synchronized (spoof2gmetric) {
			    gmetrics = spoof2gmetric.get(NO_SPOOF);
			    if (gmetrics == null) {
			        gmetrics = new Pair<GMetric, GMetric>();
			        // Unicast with TTL 1 and metadata enabled; the null spoof makes the metric
			        // appear under this host's own address.
			        gmetrics.first(new GMetric(gmetadHost, gmetadPort,
	                    GMetric.UDPAddressingMode.UNICAST, 1, true, null, null));
			        if (gmetadHostBackup != null) {
			            gmetrics.second(new GMetric(gmetadHostBackup, gmetadPortBackup,
	                        GMetric.UDPAddressingMode.UNICAST, 1, true, null, null));
			        }
			        spoof2gmetric.put(NO_SPOOF, gmetrics);
			    }
            }

			if (log.isDebugEnabled()) {
			    log.debug("GANGLIA: " + groupName + " " + xName + " " + yValue + " " + yName);
			}
			// Slope BOTH, tmax 60 and dmax 0 are fixed for every metric. An unknown yType throws
			// IllegalArgumentException, which the catch below does not handle.
			gmetrics.first().announce(xName, yValue, GMetricType.valueOf(yType.toUpperCase()),
					yName, GMetricSlope.BOTH, 60, 0, groupName);
			if (gmetadHostBackup != null) {
			    if (log.isDebugEnabled()) {
		            log.debug("GANGLIA: " + groupName + " " + xName + " " + yValue + " " + yName);
		        }
			    gmetrics.second().announce(xName, yValue, GMetricType.valueOf(yType.toUpperCase()),
			                                yName, GMetricSlope.BOTH, 60, 0, groupName);
			}
		} catch (IOException | GangliaException e) {
			// Checked failures become a RuntimeException for the caller. If the primary announce
			// fails, the backup is not attempted.
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
    public static void sendToGangliaWithFakeIp(String xName, String yValue, String yType,
            String yName, String groupName, String desp 
            , String fakeAddr) {
     
        if(xName == null || yValue == null || yType == null
                || yName == null || groupName == null) {
            log.error("sendToGanglia:args error.Args are:" + xName
                    + " " + yValue + " " + yType + " " + yName + " " + groupName + desp);
            return;
        }
        
        // A null or empty fakeAddr falls back to the unspoofed path.
        if(fakeAddr == null || fakeAddr.equalsIgnoreCase("")) {
            sendToGanglia(xName, yValue, yType, yName, groupName, desp);
            return;
        }
        
        try {
            Pair<GMetric, GMetric> gmetrics = null;
            synchronized (spoof2gmetric) {
                // The raw fakeAddr string is the cache key, for example "ip:clusterid" from
                // GangliaMan.getFakeIpHost, so every distinct string gets its own pair of senders.
                gmetrics = spoof2gmetric.get(fakeAddr);
                if (gmetrics == null) {
                    gmetrics = new Pair<GMetric, GMetric>();
                    gmetrics.first(new GMetric(gmetadHost, gmetadPort,
                    GMetric.UDPAddressingMode.UNICAST, 1, true, null, fakeAddr));
                    if (gmetadHostBackup != null) {
                        gmetrics.second(new GMetric(gmetadHostBackup, gmetadPortBackup,
                        GMetric.UDPAddressingMode.UNICAST, 1, true, null, fakeAddr));
                    }
                    spoof2gmetric.put(fakeAddr, gmetrics);
                }
            }
            
            if (log.isDebugEnabled()) {
                log.debug("GANGLIA: " + groupName + " " + xName + " " + yValue + " " + yName + " " + fakeAddr);
            }
            gmetrics.first().announce(xName, yValue, GMetricType.valueOf(yType.toUpperCase()),
                    yName, GMetricSlope.BOTH, 60, 0, groupName);
            if (gmetadHostBackup != null) {
                if (log.isDebugEnabled()) {
                    log.debug("GANGLIA: " + groupName + " " + xName + " " + yValue + " " + yName);
                }
                gmetrics.second().announce(xName, yValue, GMetricType.valueOf(yType.toUpperCase()),
                                            yName, GMetricSlope.BOTH, 60, 0, groupName);
            }
        } catch (IOException | GangliaException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
