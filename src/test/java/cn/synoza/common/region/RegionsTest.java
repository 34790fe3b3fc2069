/*
 * Writes region descriptions into ZooKeeper under /oos/dataRegion and /oos/metaRegion and checks
 * what DataRegions and MetaRegions read back, also after later changes. region builds one data
 * region's JSON, in which wr holds the read and write state and code numbers the host and names.
 * Later writes are awaited rather than checked at once, since they show up in the classes some
 * time after the write.
 */
package cn.synoza.common.region;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.synoza.common.InProcessZK;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class RegionsTest {
	@RegisterExtension
	static InProcessZK zk = new InProcessZK(InProcessZK.PORT);

	static String region(int wr, int code) {
		return "{\"hostName\": \"host" + code + "\", \"accessKey\": \"ak\", \"secretKey\": \"sk\", \"port\": 8080,"
				+ " \"wr\": " + wr + ", \"code\": " + code + ", \"chName\": \"区域" + code + "\"}";
	}

	@Test
	void dataRegionsAreListedAndTheirReadWriteStateIsWrittenBack() throws Exception {
		zk.write("/oos/dataRegion/r1", region(3, 1));
		zk.write("/oos/dataRegion/r2", region(0, 2));
		assertEquals(Set.of("r1", "r2"), new HashSet<>(DataRegions.getAllRegions()));
		DataRegions.DataRegionInfo r1 = DataRegions.getRegionDataInfo("r1");
		assertEquals("host1", r1.getHost());
		assertEquals("区域1", r1.getCHName());
		// wr 3 allows both reading and writing, and wr 0 neither.
		assertTrue(r1.canRead() && r1.canWrite());
		DataRegions.DataRegionInfo r2 = DataRegions.getRegionDataInfo("r2");
		assertFalse(r2.canRead() || r2.canWrite());

		// wr acts as a set of bits, 2 for write and 1 for read: 0 goes to 2 with startWrite and
		// then to 3 with startRead.
		r2.startWrite();
		assertTrue(r2.canWrite());
		assertEquals(2, new JSONObject(zk.read("/oos/dataRegion/r2")).getInt("wr"));
		r2.startRead();
		assertEquals(3, new JSONObject(zk.read("/oos/dataRegion/r2")).getInt("wr"));
		r1.stopWrite();
		r1.stopRead();
		assertEquals(0, new JSONObject(zk.read("/oos/dataRegion/r1")).getInt("wr"));
		// Writing wr back keeps the node's other fields, here the secret key.
		assertEquals("sk", new JSONObject(zk.read("/oos/dataRegion/r1")).getString("secretKey"));
		// A fresh lookup sees the change only after a while, so it is polled.
		InProcessZK.await(() -> !DataRegions.getRegionDataInfo("r1").canRead());

		// a region added later is listed with its info
		zk.write("/oos/dataRegion/r3", region(1, 3));
		// Info for the new region is null until it has been seen.
		InProcessZK.await(() -> DataRegions.getRegionDataInfo("r3") != null);
		assertTrue(DataRegions.getAllRegions().contains("r3"));
		assertTrue(DataRegions.getRegionDataInfo("r3").canRead());
	}

	@Test
	void metaRegionsComeFromTheMetaRegionNode() throws Exception {
		// Region names are the keys under RSRegion.
		zk.write("/oos/metaRegion", "{\"RSRegion\": {\"m1\": {\"g1\": [\"s1\", \"s2\"]}, \"m2\": {\"g1\": [\"s3\"]}}}");
		assertEquals(Set.of("m1", "m2"), new HashSet<>(MetaRegions.getAllRegions()));
		zk.write("/oos/metaRegion", "{\"RSRegion\": {\"m3\": {\"g1\": [\"s4\"]}}}");
		InProcessZK.await(() -> MetaRegions.getAllRegions().contains("m3"));
		// The rewritten node replaces the whole list, so m1 and m2 are gone.
		assertEquals(Set.of("m3"), new HashSet<>(MetaRegions.getAllRegions()));
	}
}
