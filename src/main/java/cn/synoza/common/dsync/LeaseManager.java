/*
 * Grants named, exclusive leases backed by ZooKeeper. The constructor opens a session, waits for
 * the server's negotiated session timeout, and only then starts a Monitor thread. createLease
 * takes a distributed lock under rootPath/lock/<name> (an ephemeral sequential node). It waits out
 * any lease recorded under rootPath/lease/<name>, writes "holder,interval" there and registers the
 * lease in a shared map. The Monitor renews each registered lease through a thread pool once less
 * than two thirds of its interval is left. A lease is expired when flagged or when its interval
 * has passed since its last update; losing the connection while holding the lock flags it.
 */
package cn.synoza.common.dsync;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.KeeperException.ConnectionLossException;
import org.apache.zookeeper.KeeperException.NoNodeException;
import org.apache.zookeeper.KeeperException.NodeExistsException;
import org.apache.zookeeper.KeeperException.SessionExpiredException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;

/**
 * a distributed Lease based on zookeeper. lease will expire if it is not renewed successfully through calling
 * {@link Lease#renewLease()} before lease expired.
 * 
 * @see Lease#renewLease()
 */
public class LeaseManager {
	
	private static final Log LOG = LogFactory.getLog(LeaseManager.class);

	// -------------------public----------------------
	public LeaseManager(String rootPath, String zkServers, int sessionTimeout) throws IOException {
		this.rootPath = rootPath;
		// Set before the client is built so that it applies to it: after a reconnect, ZooKeeper
		// does not re-register watches the client had set.
		System.setProperty("zookeeper.disableAutoWatchReset", "true");
		connectToZK(zkServers, sessionTimeout);
		// The client reports a session timeout of 0 until a session is made, so this polls every
		// 10 ms until the server's negotiated value arrives. An interrupt closes the client and
		// ends the wait.
		while ((negotiatedSessionTimeout = zkClient.getSessionTimeout()) <= 0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				try {
					zkClient.close();
				} catch (InterruptedException e1) {
				}
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while connecting to " + zkServers);
			}
		}
		System.out.println("negotiatedSessionTimeout=" + negotiatedSessionTimeout);
		// Started only now because the Monitor derives its sleep time from
		// negotiatedSessionTimeout.
		monitor = new Monitor();
		monitor.start();
	}

	/**
	 * Replaces the shared zkClient field with a new client. Its default watcher handles
	 * Disconnected or Expired by closing the current client and calling this method again,
	 * retrying every 300 ms until the constructor returns. The constructor does not wait for the
	 * connection, so a failure here is one the client reports at build time.
	 */
	private void connectToZK(final String zkServers, final int sessionTimeout) throws IOException {
		LOG.info("EST: zkServers=" + zkServers
				+ ", timeout=" + sessionTimeout);
		zkClient = new ZooKeeper(zkServers, sessionTimeout, new Watcher() {

			@Override
			public void process(WatchedEvent event) {
				LOG.info("Default Watcher: State=" + event.getState() + " Type=" + event.getType());
				KeeperState state = event.getState();
				switch (state) {
				case Disconnected:
				case Expired:
					LOG.info("Now recreating a connection to zk...");
					boolean success = false;
					while (!success) {
						try {
							zkClient.close();
						} catch (Exception e) {
							LOG.debug("Zookeeper may be already closed.");
						}
						try {
							connectToZK(zkServers, sessionTimeout);
							success = true;
						} catch (Throwable e) {
							LOG.error("Recreate a connection to zk failed. Trying again...", e);
							try {
								Thread.sleep(300);
							} catch (InterruptedException e1) {
								LOG.debug("Interrupted", e1);
							}
						}
					}
					break;
				default:
					// do nothing
				}
			}
		});
	}

	/**
	 * @param holder
	 *            recorded as data of the lock node (if not null) and of the lease node.
	 * @param leaseName
	 *            name of the lease.
	 */
	public Lease createLease(final String holder, final String leaseName) throws InterruptedException,
			IOException {
		// A new lock object per call; it keeps the client that is current at this moment.
		DLock lock = new DLock(zkClient, holder, leaseName);
		final Lease lease = new Lease(lock, holder, leaseName, negotiatedSessionTimeout);
		// Runs from the lock's watcher thread and looks the lease up by name at that moment, so
		// only a lease already put in the map is flagged.
		ConnLossHandler connLossHandler = new ConnLossHandler() {
			@Override
			public void handle() {
				LOG.debug("ConnLossHandler leaseName: " + leaseName);
				Lease lease = leases.get(leaseName);
				if (lease != null) {
					lease.setExpired(true);
				}
			}
		};
		try {
			// Blocks until this client's lock node sorts first among its siblings.
			lock.lock(connLossHandler);
			try {
				lease.loadDataFromZK();
				// parseData has just set lastUpdateTime to now, so this is about 4/3 of the stored
				// interval. For example, a stored 9000 ms gives toWait 12000, which outlasts the
				// previous holder's own expiry check.
				long toWait = lease.timeToExpired() * 4 / 3;
				// An interrupted sleep goes on until the same end.
				long waitEnd = now() + toWait;
				if (toWait > 0) {
					while (true) {
						try {
							LOG.debug("Wait old lease to expired, waiting time: " + toWait);
							// After an interrupt the remaining time can be negative, and
							// Thread.sleep rejects a negative argument.
							Thread.sleep(Math.max(toWait, 0));
							break;
						} catch (InterruptedException e) {
							// Recomputed from the fixed end, so each interrupted sleep shortens
							// the remaining wait instead of restarting it.
							toWait = waitEnd - now();
						}
					}
				}
				// From here on the lease uses this client's session timeout rather than the value
				// read from the node.
				lease.setExpireInternal(negotiatedSessionTimeout);
			} catch (NoNodeException e) {
				LOG.debug("ZKNode: " + lease.getLeaseZKPath() + " not exists, create this zkNode before setData");
				// Creates the lease node and any missing parents, holding the current holder and
				// interval.
				createZKNode(lock.dzkClient, lease.getLeaseZKPath(), lease.toBytes(), Ids.OPEN_ACL_UNSAFE,
						CreateMode.PERSISTENT);
			}
			// uploadToZK returns false only when the lease was flagged expired meanwhile. The lock
			// is then freed, but the flagged lease is still registered and returned below.
			if (!lease.uploadToZK()) {
				lock.unlock();
			}
		} catch (Exception e) {
			// Any failure after the lock node exists deletes it, so other waiters are not blocked.
			lock.unlock();
			throw new IOException("createLease failed.", e);
		}
		// Replaces any earlier lease registered under the same name.
		leases.put(leaseName, lease);
		LOG.info("create lease: " + lease);
		return lease;
	}

	public Lease getLease(final String leaseName) {
		return leases.get(leaseName);
	}

	/**
	 * Flags the lease and deletes its lock node, so the next waiter for that name can proceed. An
	 * unknown name only logs.
	 */
	public void releaseLease(final String leaseName) {
		Lease lease = leases.remove(leaseName);
		if (lease != null) {
			lease.setExpired(true);
			lease.lock.unlock();
		}
		LOG.info("release lease leaseName: " + leaseName);
	}

	// -------------------private----------------------
	private volatile ZooKeeper zkClient;
	private int negotiatedSessionTimeout = 0;
	/**
	 * Shared by callers, the Monitor thread and the lock watchers' connection-loss handlers.
	 */
	private Map<String, Lease> leases = new ConcurrentHashMap<String, Lease>();
	private Monitor monitor;
	private final String rootPath;

	private static final Charset UTF_8 = Charset.forName("utf-8");
	
	/**
	 * Returns null for a null path and returns the given path if the node already exists. On
	 * NoNodeException it creates the parent as an empty persistent node, recursively, then
	 * retries. For example, creating /a/b/lock_ with /a missing fails, then /a/b fails, then /a
	 * succeeds, then /a/b, then the sequential node.
	 */
	private String createZKNode(ZooKeeper dzkClient, String path, byte[] data, List<ACL> acl, CreateMode createMode)
			throws KeeperException, InterruptedException {
		try {
			if (path == null) {
				return null;
			} else {
				return dzkClient.create(path, data, acl, createMode);
			}
		} catch (NodeExistsException nee) {
			return path;
		} catch (NoNodeException nne) {
			createZKNode(dzkClient, getParent(path), null, acl, CreateMode.PERSISTENT);
			return createZKNode(dzkClient, path, data, acl, createMode);
		}
	}

	/**
	 * "/a/b" gives "/a"; "/a" and "a" give null, which ends the recursion in createZKNode.
	 */
	private String getParent(String node) {
		int idx = node.lastIndexOf("/");
		return idx <= 0 ? null : node.substring(0, idx);
	}

	interface ConnLossHandler {
		public void handle();
	}

	/**
	 * Distributed Lock based on zookeeper.
	 * It's better to prevent reentry when using, because of current implementation.
	 * 
	 */
	private class DLock {
		private final String PREFIX_LOCK = "lock_";
		private ZooKeeper dzkClient;// zkClient that is not created by myself, hands off.
		private String lockNode;
		private AtomicBoolean hasLock = new AtomicBoolean(false);
		private String lockZKPath;
		private byte[] data;

		/**
		 * @param zkClient
		 *            it's recommend that cooperate with {@link Lease} in external. (now Lease use the zkSession
		 *            of DLock, it means that the session of Lease expired when DLock expired)
		 * @param lockOwner
		 *            stored as data of the lock node if not null.
		 * @param leaseName
		 */
		DLock(ZooKeeper zkClient, String lockOwner, String leaseName) {
			this.dzkClient = zkClient;
			// For example, rootPath "/r" and lease "x" give "/r/lock/x/lock_", to which ZooKeeper
			// appends a sequence number.
			lockZKPath = rootPath + "/lock/" + leaseName + "/" + PREFIX_LOCK;
			if (lockOwner != null) {
				this.data = lockOwner.getBytes(UTF_8);
			}
		}

		void lock(final ConnLossHandler connLossHandler) throws InterruptedException,
				KeeperException {

			// A second lock call on a lock already held returns at once.
			if (hasLock.get()) {
				LOG.debug("Thread_" + Thread.currentThread().getId() + " has already get lock " + lockNode);
				return;
			}

			// Ephemeral, so the node disappears when the session ends.
			lockNode = createZKNode(dzkClient, lockZKPath, data, Ids.OPEN_ACL_UNSAFE,
					CreateMode.EPHEMERAL_SEQUENTIAL);
			try {
				// On failure the node this call created is deleted before the exception is
				// rethrown.
				loop(lockNode, connLossHandler);
			} catch (KeeperException | InterruptedException e) {
				LOG.debug("Exception happens while getting lock, Thread_" + Thread.currentThread().getId()
						+ " start to delete lock. lockNode=" + lockNode);
				deleteForcely();
				LOG.debug("Thread_" + Thread.currentThread().getId() + " delete lock success. lockNode=" + lockNode);
				throw e;
			}
		}

		private boolean disConnected = false;

		/**
		 * Lists the lock directory with a one-shot watcher and takes the lock if its own node
		 * sorts first; otherwise it waits on localLock and lists again. On Disconnected or
		 * Expired, the watcher marks the connection lost, calls the handler if the lock was held,
		 * clears hasLock and wakes the waiter. Any other event either re-arms the watch when the
		 * lock is held (by calling loop again) or sets shouldLoop and wakes the waiter.
		 */
		private void loop(final String lockNode, final ConnLossHandler connLossHandler) throws KeeperException,
				InterruptedException {

			final Object localLock = new Object();
			final String base = LeaseManager.this.getParent(lockNode);
			// Records an event that fires between getChildren and the synchronized block below, so
			// the waiter lists again instead of waiting for a notify that already happened.
			final AtomicBoolean shouldLoop = new AtomicBoolean(false);

			List<String> nodes = dzkClient.getChildren(base, new Watcher() {

				@Override
				public void process(WatchedEvent event) {
					KeeperState state = event.getState();
					switch (state) {
					case Disconnected:
					case Expired:
						LOG.debug("Lock: " + lockNode + " wait interrupted. because zk expired or disconnected");
						synchronized (localLock) {
							disConnected = true;
							if (hasLock.get() && connLossHandler != null) {
								connLossHandler.handle();
							}
							hasLock.set(false);
							localLock.notifyAll();
						}
						break;
					default:
						synchronized (localLock) {
							if (hasLock.get()) {
								try {
									loop(lockNode, connLossHandler);
								} catch (Exception e) {
									if (connLossHandler != null) {
										connLossHandler.handle();
									}
								}
							} else {
								shouldLoop.set(true);
								localLock.notifyAll();
							}
						}
						break;
					}
				}
			});

			// True only when called from the watcher to re-arm the watch; the lock state is left
			// as it is.
			if (hasLock.get())
				return;
			// Sequence suffixes are zero-padded, so string order is creation order.
			Collections.sort(nodes);
			LOG.debug("Nodes: " + nodes + ", lockNode: " + lockNode);
			// Child names lack the directory. For example, base "/r/lock/x" and lockNode
			// "/r/lock/x/lock_0000000003" give "lock_0000000003".
			int idx = nodes.indexOf(lockNode.substring(base.length() + 1));
			if (idx == -1) {
				// this may not happen.
				hasLock.set(false);
				// throw this Exception so that the lock node gets deleted
				throw new KeeperException.ConnectionLossException();
			}

			synchronized (localLock) {
				if (disConnected) {
					throw new KeeperException.ConnectionLossException();
				}
				if (shouldLoop.get()) {
					loop(lockNode, connLossHandler);
				} else {
					// The smallest sequence number holds the lock.
					if (idx == 0) {
						hasLock.set(true);
					} else {
						// wait releases localLock so the watcher can enter its synchronized block
						// and notify.
						localLock.wait();
						if (disConnected) {
							throw new KeeperException.ConnectionLossException();
						}
						loop(lockNode, connLossHandler);
					}
				}
			}
		}

		/**
		 * Deletes the node only while the lock is held; otherwise it just logs.
		 */
		void unlock() {
			if (lockNode != null && hasLock.get()) {
				LOG.debug("Thread_" + Thread.currentThread().getId() + " start to release lock lockNode="
						+ lockNode);
				deleteForcely();
			} else {
				LOG.debug("Thread_" + Thread.currentThread().getId() + " lock lockNode=" + lockNode
						+ " has already been released.");
			}
		}

		private void cleanUp() {
			lockNode = null;
			hasLock.set(false);
		}

		/**
		 * Version -1 matches any node version. A missing node, an expired session or a lost
		 * connection count as done. Any other error retries every 100 ms until the delete
		 * succeeds, and only then are lockNode and hasLock cleared.
		 */
		private void deleteForcely() {
			if (lockNode == null) {
				return;
			}
			while (true) {
				try {
					dzkClient.delete(lockNode, -1);
				} catch (NoNodeException e) {
					// node already gone, nothing left to delete
				} catch (SessionExpiredException e) {
					// ephemeral node goes away with the session
				} catch (ConnectionLossException e) {
					// ephemeral node goes away with the session
				} catch (Throwable e) {
					LOG.error("Exception happens when forcely detele lock lockNode=" + lockNode, e);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						LOG.error("InterruptedException", e1);
					}
					continue;
				}
				cleanUp();
				return;
			}
		}
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	public class Lease {
		public Lease(DLock lock, String holder, String leaseName, int expireInternal) {
			long now = now();
			this.lock = lock;
			this.holder = holder;
			this.leaseName = leaseName;
			initTime = now;
			this.expireInternal = expireInternal;
			lastUpdateTime = now;
			leaseZKPath = rootPath + "/lease" + "/" + leaseName;
		}

		private final String holder;
		private final String leaseName;
		/**
		 * Volatile because renewals on pool threads write it while the Monitor and callers read
		 * it.
		 */
		private volatile long lastUpdateTime;
		private int expireInternal;
		private long initTime;
		private volatile boolean expired = false;
		private String leaseZKPath;
		private DLock lock;

		String getName() {
			return leaseName;
		}

		void loadDataFromZK() throws KeeperException, InterruptedException {
			byte[] zkData = lock.dzkClient.getData(leaseZKPath, null, null);
			parseData(zkData);
			LOG.debug("Lease parseFrom zk is " + this);
		}

		void setExpireInternal(int expireInternal) {
			this.expireInternal = expireInternal;
		}

		int getExpireInternal() {
			return expireInternal;
		}

		/**
		 * For example, with an interval of 9000 ms and the last update 10000 ms ago, this returns
		 * true even though the flag is false.
		 */
		public boolean expired() {
			return expired || now() - lastUpdateTime > expireInternal;
		}

		void setExpired(boolean expired) {
			this.expired = expired;
		}

		/**
		 * @return -1 if {@link #expired} is true, else return possible time margin for lease burning out.
		 */
		int timeToExpired() {
			// For example, an interval of 9000 ms and the last update 4000 ms ago give 5000. The
			// result goes negative once the interval has passed without the flag being set.
			return expired ? -1 : (int) (expireInternal - (now() - lastUpdateTime));
		}

		/**
		 * The exists call is a round trip to the server. If it throws, lastUpdateTime stays
		 * unchanged, so only a renewal that reached the server extends the lease.
		 */
		synchronized boolean renewLease() throws KeeperException, InterruptedException {
			if (expired) {
				return false;
			}
			LOG.debug("renewLease lease: " + this + ", timeToExpire: " + timeToExpired() + "ms.");
			lock.dzkClient.exists(leaseZKPath, false);
			lastUpdateTime = now();
			return true;
		}

		boolean uploadToZK() throws KeeperException, InterruptedException {
			if (expired) {
				return false;
			}
			LOG.debug("uploadToZK lease: " + this);
			// Version -1 overwrites the node whatever its current version.
			lock.dzkClient.setData(leaseZKPath, toBytes(), -1);
			lastUpdateTime = now();
			return true;
		}

		String getLeaseZKPath() {
			return leaseZKPath;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("[Lease. ");
			sb.append(" Holder: ").append(holder);
			sb.append(", initTime: ").append(initTime);
			sb.append(", expireInternal: ").append(expireInternal);
			sb.append(", lastUpdateTime :").append(lastUpdateTime);
			sb.append("]");
			return sb.toString();
		}

		@Override
		public int hashCode() {
			return leaseName.hashCode();
		}

		long getLastUpdate() {
			return lastUpdateTime;
		}

		/**
		 * Expects "holder,interval". A string without a comma throws
		 * ArrayIndexOutOfBoundsException, and a non-numeric interval throws NumberFormatException.
		 */
		void parseData(byte[] data) {
			String str = new String(data, UTF_8);
			String[] parts = str.split(",", -1);
			lastUpdateTime = now();
			// TODO: parts[0] may be useful someday. Don't forget config it in this method!
			expireInternal = Integer.parseInt(parts[1]);
		}

		/**
		 * For example, holder "hello_world" with interval 10000 gives "hello_world,10000".
		 */
		byte[] toBytes() {
			StringBuilder sb = new StringBuilder();
			// TODO: Decides what to do with holder. right now we use: holder + "," + expireInternal;
			sb.append(holder);
			sb.append(',').append(expireInternal);
			return sb.toString().getBytes(UTF_8);
		}
	}

	private class Monitor extends Thread {
		//构造方法
		private Monitor() {
			// With the default of 3, the pool has 3 core threads and at most 6. Extra threads
			// start only once the 1000-slot queue is full, and a rejected submit is caught by the
			// scan's Throwable handler.
			int nThread = Integer.valueOf(System.getProperty("leaseManager.renewThreadNum", "3"));
			pool = new ThreadPoolExecutor(nThread, 2 * nThread, 30 * 1000, TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue<Runnable>(1000));
		}

		ThreadPoolExecutor pool;

		@Override
		public void run() {
			// Holds at most one pending renewal per lease name.
			final Map<String, Future<?>> futs = new ConcurrentHashMap<String, Future<?>>();// use leaseName as key
			long st;
			int minSleepTime;
			while (true) {
				// For example, a negotiated timeout of 10000 starts each pass with a budget of
				// 3333 ms.
				minSleepTime = negotiatedSessionTimeout / 3;
				LOG.debug("Leases num is " + leases.size());
				st = now();
				try {
					for (final Lease lease : leases.values()) {
						if (lease.timeToExpired() == -1) {// means lease.expired == true.
							continue;
						}
						// For example, with an interval of 9000 ms, t reaches 0 once 6000 ms or
						// less remain, that is 3000 ms after the last update.
						int t = lease.timeToExpired() - lease.getExpireInternal() * 2 / 3;
						//时间裕量还很多则跳过
						if (t <= 0) {
							//剩余时间不足三分之二，则renew lease
							Future<?> lastFut = futs.get(lease.getName());
							//上次submit的future不为null
							if (lastFut != null) {
								// A renewal still running for this lease is not duplicated.
								if (!lastFut.isDone()) {
									continue;// lastTask not done
								} else {
									futs.remove(lease.getName());
								}
							}
							Future<?> fut = pool.submit(new Runnable() {
								@Override
								public void run() {
									try {
										lease.renewLease();
									} catch (Exception e) {
										LOG.debug("zkConnection may be disconnected.", e);
									} finally {
										// The task removes its own entry, so the next pass can
										// submit again.
										futs.remove(lease.getName());
									}
								}
							});
							futs.put(lease.getName(), fut);
						} else {
							minSleepTime = Math.min(t, minSleepTime);// set the timeToWait of {@link #Monitor}
						}
					}
				} catch (Throwable e) {
					LOG.error("renewLease error", e);
				} finally {
					// The time spent scanning comes out of the budget, which is clamped at 0.
					minSleepTime -= (now() - st);
					minSleepTime = (minSleepTime > 0) ? minSleepTime : 0;
					if (minSleepTime > 0) {
						// Waits on in-flight renewals within the remaining budget, then sleeps
						// whatever is left of it.
						for (Future<?> fut : futs.values()) {
							long st1 = now();
							try {
								fut.get(minSleepTime, TimeUnit.MILLISECONDS);
							} catch (Exception ignore) {
							}
							minSleepTime -= (now() - st1);
							if (minSleepTime <= 0) {
								break;
							}
						}
					}
					LOG.debug("Before rerun, Monitor need to sleep: " + minSleepTime + "ms.");
					try {
						Thread.sleep(minSleepTime > 0 ? minSleepTime : 0);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		sample();

	}

	/**
	 * Creates one lease, then starts a thread that prints its status every 500 ms. The main loop
	 * checks every 200 ms and releases and recreates the lease whenever it is missing or expired.
	 */
	private static void sample() throws Exception {
		LeaseManager leaseManager = new LeaseManager("/test_dck/leaseManager", "zk01.example,zk02.example,zk03.example", 10000);
		final String holder = "hello_world";
		final String leaseName = "lease";
		try {
			leaseManager.createLease(holder, leaseName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		new Thread() {
			@Override
			public void run() {
				Lease lease = leaseManager.getLease(leaseName);
				while (true) {
					if (lease == null || lease.expired()) {
						lease = leaseManager.getLease(leaseName);
						System.out.println(Thread.currentThread().getName() + " expired");
					} else {
						System.out.println(Thread.currentThread().getName() + " working....");
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
			}
		}.start();

		while (true) {
			Lease lease = leaseManager.getLease(leaseName);
			if (lease == null || lease.expired()) {
				System.out.println(Thread.currentThread().getName() + " lease expired, recreate...");
				try {
					leaseManager.releaseLease(leaseName);
					lease = leaseManager.createLease(holder, leaseName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Thread.sleep(200);
		}
	}
}
