/*
 * Exercises DSyncService against an in-process ZooKeeper server registered as a JUnit extension:
 * values written, read and deleted, listeners on a node and on its children, and a lock shared by
 * sessions. Each client comes from connect, so two clients in one test are separate sessions, and
 * take waits for listener or thread events on a queue. Session expiry and server restarts come
 * from the extension, and the last test reads the lock node's children with a separate ZKClient to
 * see which queue entries remain.
 */
package cn.synoza.common.dsync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.synoza.common.InProcessZK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class DSyncServiceTest {
	@RegisterExtension
	static InProcessZK zk = new InProcessZK(InProcessZK.PORT);

	static DSyncService connect() throws Exception {
		// Each call opens a new client, so the ephemeral node written by one is gone for the other
		// once it closes.
		return new DSyncService(zk.address(), 4000);
	}

	static String take(BlockingQueue<String> events) throws InterruptedException {
		// Returning the text "nothing" instead of null makes a 15 s timeout fail assertEquals with
		// a readable value.
		String e = events.poll(15, TimeUnit.SECONDS);
		return e == null ? "nothing" : e;
	}

	@Test
	void valueIsSetReadAndDeleted() throws Exception {
		DSyncService ds = connect();
		DValue v = ds.getDValue("/d1", true);
		assertFalse(v.exists());
		assertNull(v.get());
		v.set("a".getBytes());
		// The second set overwrites the existing value rather than failing.
		v.set("b".getBytes());
		assertArrayEquals("b".getBytes(), v.get());
		assertTrue(v.delete());
		assertFalse(v.exists());
		// Deleting a node that is already gone returns false instead of throwing.
		assertFalse(v.delete());

		// an ephemeral value goes with the session that wrote it
		DSyncService other = connect();
		// The true argument makes the node ephemeral, owned by the other session.
		other.getDValue("/d1eph", false).set("x".getBytes(), true);
		assertTrue(ds.getDValue("/d1eph", true).exists());
		other.close();
		assertFalse(ds.getDValue("/d1eph", true).exists());
		ds.close();
	}

	@Test
	void listenersReportChangesAlsoAfterSessionExpiry() throws Exception {
		DSyncService ds = connect();
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		ds.listen("/d2", new DListener() {
			@Override
			public void onChanged() {
				events.add("changed");
			}

			@Override
			public void onDeleted() {
				events.add("deleted");
			}
		});
		// The current children come back at registration: an empty list here, since /d2kids has
		// none yet.
		List<String> first = ds.listenOnChildrenNode("/d2kids", new DListener() {
			@Override
			public void onChanged() {
			}

			@Override
			public void onChildrenChanged(List<String> children) {
				// Children come in no fixed order, so they are sorted before being compared as
				// text.
				List<String> sorted = new ArrayList<>(children);
				Collections.sort(sorted);
				events.add("children " + sorted);
			}
		});
		assertEquals(Collections.emptyList(), first);

		DSyncService writer = connect();
		writer.getDValue("/d2", false).set("1".getBytes());
		assertEquals("changed", take(events));
		writer.getDValue("/d2kids/a", false).set(null);
		assertEquals("children [a]", take(events));

		// The writer's session expires too, which is why a new writer is connected below.
		zk.expireSessions();
		// after the new session, both listeners report, since changes may have been missed
		List<String> afterExpiry = Arrays.asList(take(events), take(events));
		assertTrue(afterExpiry.contains("changed"), afterExpiry.toString());
		assertTrue(afterExpiry.contains("children [a]"), afterExpiry.toString());

		writer = connect();
		writer.getDValue("/d2", false).set("2".getBytes());
		assertEquals("changed", take(events));
		writer.getDValue("/d2kids/b", false).set(null);
		assertEquals("children [a, b]", take(events));
		// Deleting the watched node reports "deleted", not "changed".
		assertTrue(writer.getDValue("/d2", false).delete());
		assertEquals("deleted", take(events));
		writer.close();
		ds.close();
	}

	@Test
	void lockIsHeldByOneClientAtATime() throws Exception {
		DSyncService dsA = connect();
		DSyncService dsB = connect();
		DLock a = dsA.createLock("/d3/lock", "A");
		DLock b = dsB.createLock("/d3/lock", "B");
		a.lock();
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		Thread waiter = new Thread(() -> {
			try {
				// lockNotExit blocks while A holds the lock, so "B holds" can only appear after
				// A's unlock.
				b.lockNotExit();
				events.add("B holds");
			} catch (InterruptedException e) {
				events.add("interrupted");
			}
		});
		waiter.start();
		// Half a second with no event shows B is still blocked behind A.
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
		a.unlock();
		assertEquals("B holds", take(events));

		// A queues behind B now, with lock()
		Thread second = new Thread(() -> {
			try {
				a.lock();
				events.add("A holds");
			} catch (InterruptedException e) {
				events.add("interrupted");
			}
		});
		second.start();
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
		b.unlock();
		assertEquals("A holds", take(events));
		a.unlock();
		dsA.close();
		dsB.close();
	}

	@Test
	void lockNotExitQueuesAgainAfterADisconnect() throws Exception {
		DSyncService ds = connect();
		ZKClient operator = new ZKClient(zk.address(), 4000);
		DLock b = ds.createLock("/d3q/lock", "B");
		// a node that no session owns holds the lock, so it outlives the disconnect
		String first = operator.create("/d3q/lock/lock_", null, ZooDefs.Ids.OPEN_ACL_UNSAFE,
				CreateMode.PERSISTENT_SEQUENTIAL);
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		new Thread(() -> {
			try {
				b.lockNotExit();
				events.add("B holds");
			} catch (InterruptedException e) {
				events.add("interrupted");
			}
		}).start();
		// B is queued behind the operator's node and cannot hold the lock yet.
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
		// The restart drops B's connection while B is still waiting.
		restartServer();
		// B's waiter queues again, and its old node does not stay ahead of the new one
		operator.delete(first, -1);
		assertEquals("B holds", take(events));
		// Only B's current node may remain once it holds the lock.
		InProcessZK.await(() -> children(operator).size() == 1);

		// a holder that locks again after an unlock queues again when its connection drops
		b.unlock();
		// B is alone in the queue, so this call returns on the test thread at once.
		b.lockNotExit();
		// With a single child, index 0 is B's held node.
		String held = children(operator).get(0);
		String next = operator.create("/d3q/lock/lock_", null, ZooDefs.Ids.OPEN_ACL_UNSAFE,
				CreateMode.PERSISTENT_SEQUENTIAL);
		restartServer();
		// After the restart B's old node is gone and a new one is queued behind next, giving two
		// children.
		InProcessZK.await(() -> children(operator).size() == 2 && !children(operator).contains(held));
		operator.delete(next, -1);
		// Gives B time to take the lock again once next is deleted.
		Thread.sleep(500);
		b.unlock();
		// Unlock removes B's requeued node, leaving the lock directory empty.
		assertEquals(List.of(), children(operator));
		operator.close();
		ds.close();
	}

	static void restartServer() throws Exception {
		zk.stop();
		// The server stays down for half a second before it starts again.
		Thread.sleep(500);
		zk.start();
	}

	static List<String> children(ZKClient client) {
		try {
			return client.getChildren("/d3q/lock", false);
		} catch (Exception e) {
			// A failed read, as while the server restarts, gives a list that fails the size and
			// content checks, so await keeps polling instead of throwing.
			return List.of("unread");
		}
	}
}
