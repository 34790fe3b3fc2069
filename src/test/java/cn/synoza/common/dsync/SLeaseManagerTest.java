package cn.synoza.common.dsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.synoza.common.InProcessZK;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Three independent ZooKeeper servers, as SLeaseManager's majority rule needs.
 */
class SLeaseManagerTest {
	@RegisterExtension
	static InProcessZK zk1 = new InProcessZK(InProcessZK.PORT + 1);
	@RegisterExtension
	static InProcessZK zk2 = new InProcessZK(InProcessZK.PORT + 2);
	@RegisterExtension
	static InProcessZK zk3 = new InProcessZK(InProcessZK.PORT + 3);
	static String servers = zk1.address() + "," + zk2.address() + "," + zk3.address();

	@Test
	void leaseIsTakenHandedOverVersionedAndCleared() throws Exception {
		takeHandOverAndClear("/slm");
	}

	@Test
	void leaseWorksWithOneServerOfThreeDown() throws Exception {
		zk3.stop();
		try {
			takeHandOverAndClear("/slm-down");
		} finally {
			zk3.start();
		}
	}

	@Test
	void releaseRemovesTheHoldersNodeFromEveryServer() throws Exception {
		SLeaseManager a = new SLeaseManager("/slm-release", servers, 1000);
		a.createLease("A", "L");
		a.releaseLease("L");
		for (InProcessZK server : List.of(zk1, zk2, zk3)) {
			ZooKeeper zk = new ZooKeeper(server.address(), 1000, null);
			assertEquals(List.of(), zk.getChildren("/slm-release/lease/L", false), server.address());
			zk.close();
		}
		// with no stale node ahead of it, another holder gets the lease on two servers of three
		zk2.stop();
		try {
			SLeaseManager c = new SLeaseManager("/slm-release", servers, 1000);
			assertFalse(c.createLease("C", "L").expired());
			c.clear("L");
		} finally {
			zk2.start();
		}
	}

	@Test
	void leaderWhoseNodeIsLostGivesWayAndItsClearLeavesTheOtherHoldersNodes() throws Exception {
		SLeaseManager a = new SLeaseManager("/slm-names", servers, 1000);
		SLeaseManager.Lease leaseA = a.createLease("A", "L");
		SLeaseManager aa = new SLeaseManager("/slm-names", servers, 1000);
		BlockingQueue<Object> taken = createLater(aa, "AA");
		assertNull(taken.poll(1500, TimeUnit.MILLISECONDS));
		// A's node on one server goes, and AA's node there is not counted as A's
		ZooKeeper zk = new ZooKeeper(zk1.address(), 1000, null);
		for (String child : zk.getChildren("/slm-names/lease/L", false)) {
			if (child.startsWith("A_")) {
				zk.delete("/slm-names/lease/L/" + child, -1);
			}
		}
		Object got = taken.poll(15, TimeUnit.SECONDS);
		assertTrue(got instanceof SLeaseManager.Lease, String.valueOf(got));
		assertFalse(((SLeaseManager.Lease) got).expired());
		assertTrue(leaseA.expired());

		// AA's nodes keep the parent, so A's clear returns without deleting it
		Thread clearing = new Thread(() -> a.clear("L"));
		clearing.start();
		clearing.join(5000);
		assertFalse(clearing.isAlive());
		assertTrue(zk.exists("/slm-names/lease/L", false) != null);
		zk.close();
		aa.clear("L");
	}

	static void takeHandOverAndClear(String root) throws Exception {
		SLeaseManager a = new SLeaseManager(root, servers, 1000);
		SLeaseManager.Lease leaseA = a.createLease("A", "L");
		assertFalse(leaseA.expired());
		assertEquals(1, leaseA.getVersion());

		// B waits for the lease until A releases it, then holds it with the next version
		SLeaseManager b = new SLeaseManager(root, servers, 1000);
		BlockingQueue<Object> taken = createLater(b, "B");
		assertNull(taken.poll(1500, TimeUnit.MILLISECONDS));
		a.releaseLease("L");
		assertTrue(leaseA.expired());
		Object got = taken.poll(15, TimeUnit.SECONDS);
		assertTrue(got instanceof SLeaseManager.Lease, String.valueOf(got));
		SLeaseManager.Lease leaseB = (SLeaseManager.Lease) got;
		assertFalse(leaseB.expired());
		assertEquals(2, leaseB.getVersion());

		assertEquals(3, leaseB.increVersion());
		ZooKeeper zk = new ZooKeeper(zk1.address(), 1000, null);
		assertTrue(new String(zk.getData(root + "/lease/L", false, null)).endsWith(":3"));
		b.clear("L");
		assertTrue(leaseB.expired());
		assertNull(zk.exists(root + "/lease/L", false));
		zk.close();
	}

	/** Starts holder's createLease on a thread of its own; the lease, or what it threw, comes in the queue. */
	static BlockingQueue<Object> createLater(SLeaseManager manager, String holder) {
		BlockingQueue<Object> taken = new LinkedBlockingQueue<>();
		new Thread(() -> {
			try {
				taken.add(manager.createLease(holder, "L"));
			} catch (Exception e) {
				taken.add(e);
			}
		}).start();
		return taken;
	}
}
