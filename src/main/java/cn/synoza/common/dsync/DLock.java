/*
 * Implements a mutual-exclusion lock on ZooKeeper as a queue: each contender creates an ephemeral
 * sequential node under the lock path and holds the lock when its node sorts first, otherwise
 * waiting on a watch of the node just before it. On session loss lock ends the process, while
 * lockNotExit deletes its node and queues again through requeue. lockNode and unlocked are shared
 * between caller threads and watcher callbacks; unlock deletes the node and sets unlocked so later
 * disconnect events are ignored.
 */
package cn.synoza.common.dsync;

import cn.synoza.common.Consts;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

/**
 * 分布式锁
 */
public class DLock {

	private static final Log log = LogFactory.getLog(DLock.class);

	private static final String PREFIX_LOCK = "lock_";
	private ZKClient zk;
	private String lockname; // 获取锁的节点名称
	/**
	 * Full path of the queued or held node, null when there is none; a non-null value makes lock
	 * and lockNotExit return at once, even while another thread is still waiting.
	 */
	private volatile String lockNode; // 锁节点
	private RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
	/**
	 * The constructor always overwrites this with the identifier, or with the JVM runtime name
	 * when the identifier is null or empty.
	 */
	byte[] data = new byte[] { 18, 52 };
	/**
	 * Set by unlock and cleared when a node is queued. The disconnect watchers check it so that a
	 * released lock does not end the process.
	 */
	volatile boolean unlocked = false;

	DLock(ZKClient zk, String path, String identifier) throws InterruptedException {
		this.zk = zk;
		lockname = path + "/" + PREFIX_LOCK;
		if (identifier == null || identifier.length() == 0) {
			data = runtime.getName().getBytes(Consts.CS_UTF8);
		} else {
			data = identifier.getBytes(Consts.CS_UTF8);
		}
		try {
			this.zk.createWithParents(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		} catch (KeeperException e) {
			log.error("Create node " + path + "failed.", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * 获取锁
	 * 
	 * @throws InterruptedException
	 */
	public void lock() throws InterruptedException {
		if (lockNode != null) {
			log.info("Thread_" + Thread.currentThread().getId() + " has already get lock " + lockNode);
			return;
		}

		try {
			lockNode = zk.create(lockname, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
			unlocked = false;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}

		try {
			final Object lock = new Object();
			// For the node "/a/lock_0000000003", base is "/a"; children are bare names, so the own
			// name is the part after base and the slash.
			String base = lockNode.substring(0, lockNode.lastIndexOf('/'));
			List<String> nodes;
			Stat stat;
			while (true) {
				nodes = zk.getChildren(base, false);
				// ZooKeeper zero-pads sequence suffixes, so string order equals queue order.
				Collections.sort(nodes);
				int idx = nodes.indexOf(lockNode.substring(base.length() + 1));
				if (idx == 0) {
					break;
				}
				// Example: with children lock_0000000001, lock_0000000003 and lock_0000000007, the
				// last one watches only lock_0000000003; when woken, the loop re-reads the list
				// instead of assuming it now holds the lock.
				String preNode = base + "/" + nodes.get(idx - 1);
				stat = this.zk.exists(preNode, new Watcher() {
					@Override
					public void process(WatchedEvent event) {
						Watcher.Event.KeeperState state = event.getState();
						switch (state) {
						case Expired:
						case Disconnected:
							log.info("Lock: " + lockNode + " wait interrupted. because zk expired or disconnected");
							System.exit(-1);
							break;
						default:
							break;
						}
						// Any event wakes the waiter so that it re-examines the queue.
						synchronized (lock) {
							lock.notifyAll();
						}
					}
				});
				if (stat != null) {
					// The recheck under the monitor closes a race: a predecessor already gone
					// before this block skips the wait, and a later notifyAll cannot run until
					// wait releases the monitor.
					synchronized (lock) {
						if (zk.exists(preNode, null) != null) {
							log.info("Thread_" + Thread.currentThread().getId() + " LockNode=" + lockNode
									+ " is waiting for lock " + preNode + " to release");
							lock.wait();
						}
					}
				}
				// Watches the own node after every wakeup and once more after acquiring.
				listenOnDisconnect();
			}
			log.info("Thread_" + Thread.currentThread().getId() + " get lock " + lockNode);
			listenOnDisconnect();
		} catch (Throwable t) {
			log.info("Exception happens while getting lock, Thread_" + Thread.currentThread().getId()
					+ " start to delete lock. lockNode=" + lockNode);
			deleteForcely();
			log.info("Thread_" + Thread.currentThread().getId() + " delete lock success. lockNode=" + lockNode);
			throw new RuntimeException(t);
		}
	}

	public void lockNotExit() throws InterruptedException {
		if (lockNode != null) {
			log.info("Thread_" + Thread.currentThread().getId() + " has already get lock " + lockNode);
			return;
		}

		// Unlike lock, node creation is retried without pause until it succeeds.
		while (true) {
			try {
				lockNode = zk.create(lockname, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
				unlocked = false;
				break;
			} catch (Throwable e) {
				log.error(e.getMessage(), e);
			}
		}

		try {
			final Object lock = new Object();
			// The node this call created, which requeue compares with lockNode to skip work
			// already done.
			final String node = lockNode;
			final AtomicBoolean lost = new AtomicBoolean(false);
			String base = lockNode.substring(0, lockNode.lastIndexOf('/'));
			List<String> nodes;
			Stat stat;
			while (true) {
				nodes = zk.getChildren(base, false);
				Collections.sort(nodes);
				int idx = nodes.indexOf(lockNode.substring(base.length() + 1));
				if (idx == 0) {
					break;
				}
				String preNode = base + "/" + nodes.get(idx - 1);
				stat = this.zk.exists(preNode, new Watcher() {
					@Override
					public void process(WatchedEvent event) {
						Watcher.Event.KeeperState state = event.getState();
						switch (state) {
						case Expired:
						case Disconnected:
							log.info("Lock: " + lockNode + " wait interrupted. because zk expired or disconnected");
							// Runs on the ZooKeeper event thread, which must not wait: the waiter
							// is woken and queues again itself.
							lost.set(true);
						// Disconnected and Expired fall through after setting lost, so they also
						// wake the waiter.
						default:
							synchronized (lock) {
								lock.notifyAll();
							}
							break;
						}
					}
				});
				if (stat != null) {
					synchronized (lock) {
						if (zk.exists(preNode, null) != null) {
							log.info("Thread_" + Thread.currentThread().getId() + " LockNode=" + lockNode
									+ " is waiting for lock " + preNode + " to release");
							lock.wait();
						}
					}
				}
				// After session loss this place in the queue is abandoned: requeue deletes the
				// node and queues again with a new one.
				if (lost.get()) {
					requeue(node);
					return;
				}
				listenOnDisconnectNotExit();
			}
			log.info("Thread_" + Thread.currentThread().getId() + " get lock " + lockNode);
			listenOnDisconnectNotExit();
		} catch (Throwable t) {
			log.info("Exception happens while getting lock, Thread_" + Thread.currentThread().getId()
					+ " start to delete lock. lockNode=" + lockNode);
			deleteForcely();
			log.info("Thread_" + Thread.currentThread().getId() + " delete lock success. lockNode=" + lockNode);
			throw new RuntimeException(t);
		}
	}

	private void listenOnDisconnect() throws KeeperException, InterruptedException {
		Stat stat = zk.exists(lockNode, new Watcher() {
			@Override
			public void process(WatchedEvent event) {
				Watcher.Event.KeeperState state = event.getState();
				switch (state) {
				case Expired:
				case Disconnected:
					if (!unlocked) {
						log.info("Lock: " + lockNode + " interrupted. because zk expired or disconnected");
						System.exit(-1);
					}
					break;
				default:
					break;
				}
			}
		});
		// No own node means it is gone, for example removed along with an expired session, and the
		// process ends.
		if (stat == null) {
			log.info("Lock wait interrupted. because zk expired or disconnected");
			System.exit(-1);
		}
	}

	private void listenOnDisconnectNotExit() throws KeeperException, InterruptedException {
		// Captured so that a late callback for a replaced node finds lockNode changed and requeue
		// does nothing.
		final String node = lockNode;
		Stat stat = zk.exists(lockNode, new Watcher() {
			@Override
			public void process(WatchedEvent event) {
				Watcher.Event.KeeperState state = event.getState();
				switch (state) {
				case Expired:
				case Disconnected:
					if (!unlocked) {
						log.info("Lock: " + lockNode + " interrupted. because zk expired or disconnected");
						// Not on the ZooKeeper event thread, which delivers the queue's watches.
						new Thread(() -> requeue(node)).start();
					}
					break;
				default:
					break;
				}
			}
		});
		if (stat == null) {
			log.info("Lock wait interrupted. because zk expired or disconnected");
			requeue(node);
		}
	}

	/**
	 * Queues again for node's lock, retrying every 500 ms until that succeeds. The node is deleted
	 * first, since after a mere disconnect it may still stand in the queue. Callers for the same
	 * node are serialised, and only the first acts: the others find lockNode changed.
	 */
	private synchronized void requeue(String node) {
		// A null lockNode, as after unlock, also fails this test, so nothing is done.
		if (!node.equals(lockNode)) {
			return;
		}
		while (true) {
			try {
				// deleteForcely clears lockNode, which lockNotExit needs; with lockNode still set,
				// lockNotExit would return without queuing.
				deleteForcely();
				lockNotExit();
				break;
			} catch (Throwable e) {
				log.error("Retry lockNotExit", e);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
				}
			}
		}
	}

	/**
	 * 释放锁
	 * 
	 * @throws InterruptedException
	 */
	public void unlock() throws InterruptedException {
		if (lockNode == null) {
			log.info("Thread_" + Thread.currentThread().getId() + " lock lockNode=" + lockNode
					+ " has already been released.");
			return;
		}

		log.info("Thread_" + Thread.currentThread().getId() + " start to release lock lockNode=" + lockNode);
		boolean isInterrupted = false;
		while (true) {
			try {
				zk.delete(lockNode, -1);
			} catch (InterruptedException e) {
				isInterrupted = true;
				continue;
			} catch (KeeperException.NoNodeException e) {
				break;
			} catch (Throwable t) {
				try {
					Thread.sleep(1000);
				} catch (Exception e1) {
					isInterrupted = true;
				}
				log.error("Exception happens when release lock lockNode=" + lockNode, t);
				continue;
			}
			break;
		}
		log.info("Thread_" + Thread.currentThread().getId() + " release lock lockNode=" + lockNode + " success.");
		// Clearing lockNode lets this instance queue again; unlocked makes pending disconnect
		// watchers ignore the session event.
		lockNode = null;
		unlocked = true;
		if (isInterrupted) {
			throw new InterruptedException();
		}
	}

	/**
	 * Retries the delete every 100 ms on any error except a missing node, then clears lockNode;
	 * unlike unlock, it leaves unlocked unchanged and only logs interruptions.
	 */
	private void deleteForcely() {
		if (lockNode == null)
			return;
		while (true) {
			try {
				zk.delete(lockNode, -1);
			} catch (KeeperException.NoNodeException e) {
				break;
			} catch (Throwable e) {
				log.error("Exception happens when forcely detele lock lockNode=" + lockNode, e);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					log.error(e1.getMessage(), e1);
				}
				continue;
			}
			break;
		}
		lockNode = null;
	}
}
