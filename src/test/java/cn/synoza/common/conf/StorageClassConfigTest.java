/*
 * Writes storage-class configs for two ostors and checks the page size and full replica mode that
 * StorageClassConfig picks for an object size, storage class and optional mode. It also checks the
 * reverse lookup from a mode to a class name, the exceptions for unknown names, and that a third
 * ostor added later is picked up.
 */
package cn.synoza.common.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.synoza.common.InProcessZK;
import cn.synoza.common.ReplicaMode;
import cn.synoza.common.node.OosZKNode;

import common.tuple.Pair;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class StorageClassConfigTest {
	@RegisterExtension
	static InProcessZK zk = new InProcessZK(InProcessZK.PORT);

	/**
	 * Formats the page size and the full mode as one string, for example "4096 EC_4_2_5".
	 */
	static String mode(long size, String storageClass, ReplicaMode mode, String ostor) {
		Pair<Integer, ReplicaMode> p = StorageClassConfig.getPageSizeAndReplicaMode(size, storageClass, mode, ostor);
		return p.first() + " " + p.second().toStringAll();
	}

	@Test
	void eachOstorsClassesGiveTheModeThatStoresTheFewestBytes() throws Exception {
		zk.write(OosZKNode.getStorageClassConfigPath("o1"), "{\"defaultClass\": \"standard\", \"class\":"
				+ " {\"STANDARD\": [\"EC_3_0\", \"EC_4_2\"], \"REDUCED_REDUNDANCY\": [\"EC_2_0_1\"]}}");
		zk.write(OosZKNode.getStorageClassConfigPath("o2"), "{\"defaultClass\": \"standard\", \"class\":"
				+ " {\"STANDARD\": [\"EC_6_3\"]}}");

		// The node gives "standard" in lower case; the getter gives it in upper case.
		assertEquals("STANDARD", StorageClassConfig.getDefaultClass());
		// 10000 bytes: 3 copies of 12288-byte pages store 30000, one 4+2 group of 4096-byte pages 24576
		assertEquals("4096 EC_4_2_5", mode(10000, null, null, "o1"));
		// 1000 bytes: 3 copies store 3000
		assertEquals("4096 EC_3_0_2", mode(1000, "standard", null, "o1"));
		// A single copy-style mode: 10000 bytes rounded up to a multiple of 4096 gives 12288.
		assertEquals("12288 EC_2_0_1", mode(10000, "REDUCED_REDUNDANCY", null, "o1"));
		// An empty class falls back to the default; 100000 bytes over 6 data blocks is 16667,
		// rounded up to 20480, five blocks of 4096.
		assertEquals("20480 EC_6_3_8", mode(100000, "", null, "o2"));
		// A given mode is used instead of the class's list, even though o2 does not list EC_1_0.
		assertEquals("12288 EC_1_0_1", mode(10000, "STANDARD", ReplicaMode.parser("EC_1_0"), "o2"));
		// The reverse lookup gives the class in lower case; o2 has no class with EC_2_0, so null.
		assertEquals("reduced_redundancy", StorageClassConfig.getStorageClass("o1", ReplicaMode.parser("EC_2_0")));
		assertNull(StorageClassConfig.getStorageClass("o2", ReplicaMode.parser("EC_2_0")));
		// an unknown ostor or storage class
		assertThrows(NullPointerException.class, () -> mode(10, null, null, "o9"));
		assertThrows(NullPointerException.class, () -> mode(10, "GLACIER", null, "o1"));

		// an ostor added later is picked up
		zk.write(OosZKNode.getStorageClassConfigPath("o3"), "{\"defaultClass\": \"standard\", \"class\":"
				+ " {\"STANDARD\": [\"EC_1_0\"]}}");
		// Until the watch has loaded o3, the lookup throws, so that counts as not yet seen.
		InProcessZK.await(() -> {
			try {
				return "standard".equals(StorageClassConfig.getStorageClass("o3", ReplicaMode.parser("EC_1_0")));
			} catch (NullPointerException notYet) {
				return false;
			}
		});
	}
}
