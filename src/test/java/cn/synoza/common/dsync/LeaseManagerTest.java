/*
 * Checks LeaseManager leases on an in-process ZooKeeper: a held lease stays valid past its
 * timeout, a second manager blocks in createLease until the first releases, and a lease ends with
 * its session and can be taken again. The competing createLease runs on its own thread, and its
 * lease or exception comes back through a queue so the test can see it still waiting.
 */
package cn.synoza.common.dsync;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.synoza.common.InProcessZK;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class LeaseManagerTest {
	@RegisterExtension
	static InProcessZK zk = new InProcessZK(InProcessZK.PORT);

	@Test
	void leaseIsRenewedAndHandedOverOnRelease() throws Exception {
		LeaseManager first = new LeaseManager("/lm", zk.address(), 1000);
		LeaseManager.Lease lease = first.createLease("h1", "L");
		assertSame(lease, first.getLease("L"));
		// the monitor renews it past its 1 s session timeout
		Thread.sleep(2500);
		assertFalse(lease.expired());

		LeaseManager second = new LeaseManager("/lm", zk.address(), 1000);
		BlockingQueue<Object> taken = new LinkedBlockingQueue<>();
		new Thread(() -> {
			try {
				taken.add(second.createLease("h2", "L"));
			} catch (Exception e) {
				taken.add(e);
			}
		}).start();
		// 1.5 s without a result shows the second createLease is blocked while the first lease is
		// held.
		assertNull(taken.poll(1500, TimeUnit.MILLISECONDS));

		first.releaseLease("L");
		// The hand-over is timed from here: the 1000 ms interval plus a third gives at least 1333
		// ms.
		long released = System.currentTimeMillis();
		assertTrue(lease.expired());
		assertNull(first.getLease("L"));
		Object other = taken.poll(10, TimeUnit.SECONDS);
		assertTrue(other instanceof LeaseManager.Lease, String.valueOf(other));
		// the new holder first waits out the old lease's interval, and a third more
		assertTrue(System.currentTimeMillis() - released >= 1333);
		assertFalse(((LeaseManager.Lease) other).expired());
		assertSame(other, second.getLease("L"));
	}

	@Test
	void leaseExpiresWithItsSessionAndCanBeTakenAgain() throws Exception {
		LeaseManager manager = new LeaseManager("/lm2", zk.address(), 1000);
		LeaseManager.Lease lease = manager.createLease("h", "L");
		zk.expireSessions();
		long st = System.currentTimeMillis();
		// The lease notices the expiry some time later, so this polls every 50 ms for up to 10 s.
		while (!lease.expired() && System.currentTimeMillis() - st < 10000) {
			Thread.sleep(50);
		}
		assertTrue(lease.expired());

		// as its sample does: release, then create again until the new connection serves it
		manager.releaseLease("L");
		LeaseManager.Lease again = null;
		// The deadline still counts from st, so both loops share one 10 s budget.
		while (again == null && System.currentTimeMillis() - st < 10000) {
			try {
				again = manager.createLease("h", "L");
			} catch (IOException e) {
				Thread.sleep(200);
			}
		}
		assertFalse(again.expired());
	}
}
