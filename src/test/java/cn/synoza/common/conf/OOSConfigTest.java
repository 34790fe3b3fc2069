/*
 * Checks OOSConfig against a ZooKeeper server in the JVM: the region and node paths, the values
 * read from the region's config node, masking of passwords in the log, and reloads after the node
 * changes. LocalCache is checked too, since it takes its size from OOSConfig. Each rewrite is
 * followed by await, because reloads come from a watch, not from the write.
 */
package cn.synoza.common.conf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.synoza.common.InProcessZK;
import cn.synoza.common.cache.Cache;
import cn.synoza.common.cache.LocalCache;
import cn.synoza.common.node.OosZKNode;
import cn.synoza.common.node.OstorZKNode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class OOSConfigTest {
	@RegisterExtension
	static InProcessZK zk = new InProcessZK(InProcessZK.PORT);
	/**
	 * The region's config node, the same path as asserted below for region1.
	 */
	static final String NODE = "/oos/dataRegion/region1/config/oosConfig";

	@Test
	void fieldsComeFromTheRegionsNodeAndFollowItsChanges() throws Exception {
		// the region and the paths come from $OOS_HOME/conf/final
		assertEquals("region1", DataRegion.getRegion().getName());
		// The node paths below are built from the region name and the ostor id.
		assertEquals(1, DataRegion.getRegion().getCode());
		assertEquals("meta1", MetaRegion.getRegion().getName());
		assertEquals(NODE, OosZKNode.getOOSConfigPath(DataRegion.getRegion().getName()));
		assertEquals("/oos/region1/ostors/o1/config/storageClassConfig", OosZKNode.getStorageClassConfigPath("o1"));
		assertEquals("/ostor/region1/o1/table", OstorZKNode.getRouteTablePath("o1"));

		zk.write(NODE, "{\"maxThreads\": 10, \"localCacheMapSize\": 3, \"domainSuffix\": \"a.example,b.example\","
				+ " \"proxyIP\": \"10.0.0.1,10.0.0.2\", \"oosSslPasswd\": \"ssl-secret\", \"emailPassword\": \"mail-secret\"}");
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// Standard error is caught only around the first getter call; the log checks below show
		// that this call loads the node and logs the config.
		System.setErr(new PrintStream(err, true));
		try {
			assertEquals(10, OOSConfig.getMaxThreads());
		} finally {
			System.setErr(stderr);
		}
		// Comma-separated strings come out as an array or a list.
		assertArrayEquals(new String[] { "a.example", "b.example" }, OOSConfig.getDomainSuffix());
		assertEquals(List.of("10.0.0.1", "10.0.0.2"), OOSConfig.getProxyIp());
		assertEquals("ssl-secret", OOSConfig.getOosSslPasswd());
		// minThreads is not in the node, so the getter gives 1000.
		assertEquals(1000, OOSConfig.getMinThreads());
		// the passwords are masked in the log
		String log = err.toString();
		assertTrue(log.contains("\"oosSslPasswd\":\"******\""), log);
		assertTrue(log.contains("\"emailPassword\":\"******\""), log);
		// Neither password appears anywhere in the log.
		assertFalse(log.contains("secret"), log);

		// LocalCache takes its size from OOSConfig
		LocalCache cache = new LocalCache();
		// With a size of 3, five puts keep only the last three keys.
		for (int i = 0; i < 5; i++) {
			cache.putCache("k" + i, new Cache("k" + i, i));
		}
		assertEquals(List.of("k2", "k3", "k4"), cache.list());
		assertNotNull(cache.getContent("k4"));
		assertNull(cache.getContent("k0"));
		// lowering the size by two trims the cache to the newest keys at the next put
		zk.write(NODE, "{\"localCacheMapSize\": 1}");
		InProcessZK.await(() -> OOSConfig.getLocalCacheMapSize() == 1);
		cache.putCache("k5", new Cache("k5", 5));
		assertEquals(List.of("k5"), cache.list());

		// Only minThreads is written; maxThreads keeps 10, so fields missing from the node keep
		// their values.
		zk.write(NODE, "{\"minThreads\": 7}");
		InProcessZK.await(() -> OOSConfig.getMinThreads() == 7);
		assertEquals(10, OOSConfig.getMaxThreads());

		// a value of the wrong type is not applied, nor the fields declared after it
		zk.write(NODE, "{\"checkBucketName\": 5, \"maxThreads\": \"many\", \"minThreads\": 8}");
		// Waiting on checkBucketName, the one field that does change, shows the reload has run
		// before the next checks.
		InProcessZK.await(() -> OOSConfig.getCheckBucketName() == 5);
		assertEquals(10, OOSConfig.getMaxThreads());
		// maxThreads has the wrong type, and minThreads comes after it, so both keep their earlier
		// values.
		assertEquals(7, OOSConfig.getMinThreads());
	}
}
