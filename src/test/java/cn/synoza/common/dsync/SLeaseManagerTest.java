package cn.synoza.common.dsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.synoza.common.InProcessZK;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Three independent ZooKeeper servers, as SLeaseManager's majority rule needs.
 */
class SLeaseManagerTest {
	static InProcessZK[] zks = new InProcessZK[3];
	static String servers;

	@BeforeAll
	static void startZK() throws Exception {
		for (int i = 0; i < 3; i++) {
			zks[i] = new InProcessZK(InProcessZK.PORT + 1 + i);
		}
		servers = zks[0].address() + "," + zks[1].address() + "," + zks[2].address();
	}

	@AfterAll
	static void stopZK() {
		for (InProcessZK zk : zks) {
			zk.stop();
		}
	}

	@Test
	void leaseIsTakenHandedOverVersionedAndCleared() throws Exception {
		takeHandOverAndClear("/slm");
	}

	@Test
	void leaseWorksWithOneServerOfThreeDown() throws Exception {
		zks[2].stop();
		try {
			takeHandOverAndClear("/slm-down");
		} finally {
			zks[2].start();
		}
	}

	static void takeHandOverAndClear(String root) throws Exception {
		SLeaseManager a = new SLeaseManager(root, servers, 1000);
		SLeaseManager.Lease leaseA = a.createLease("A", "L");
		assertFalse(leaseA.expired());
		assertEquals(1, leaseA.getVersion());

		// B waits for the lease until A releases it, then holds it with the next version
		SLeaseManager b = new SLeaseManager(root, servers, 1000);
		BlockingQueue<Object> taken = new LinkedBlockingQueue<>();
		new Thread(() -> {
			try {
				taken.add(b.createLease("B", "L"));
			} catch (Exception e) {
				taken.add(e);
			}
		}).start();
		assertNull(taken.poll(1500, TimeUnit.MILLISECONDS));
		a.releaseLease("L");
		assertTrue(leaseA.expired());
		Object got = taken.poll(15, TimeUnit.SECONDS);
		assertTrue(got instanceof SLeaseManager.Lease, String.valueOf(got));
		SLeaseManager.Lease leaseB = (SLeaseManager.Lease) got;
		assertFalse(leaseB.expired());
		assertEquals(2, leaseB.getVersion());

		assertEquals(3, leaseB.increVersion());
		ZooKeeper zk = new ZooKeeper(zks[0].address(), 1000, null);
		assertTrue(new String(zk.getData(root + "/lease/L", false, null)).endsWith(":3"));
		b.clear("L");
		assertTrue(leaseB.expired());
		assertNull(zk.exists(root + "/lease/L", false));
		zk.close();
	}
}
