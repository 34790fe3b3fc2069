package cn.synoza.common.dsync;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;

/**
 * ZooKeeper client that outlives its sessions: when a session expires, a new one is opened on the
 * same servers. Watches are not carried over; the owners of the watches set them again once
 * isConnected() is true.
 */
public class ZKClient {
	private static final Log log = LogFactory.getLog(ZKClient.class);

	private final String servers;
	private final int timeout;
	private volatile ZooKeeper zk;
	private volatile boolean closed = false;

	public ZKClient(String servers, int timeout) throws IOException {
		this.servers = servers;
		this.timeout = timeout;
		zk = connect();
	}

	private ZooKeeper connect() throws IOException {
		return new ZooKeeper(servers, timeout, new Watcher() {
			@Override
			public void process(WatchedEvent event) {
				if (event.getState() == Watcher.Event.KeeperState.Expired) {
					reconnect();
				}
			}
		});
	}

	/**
	 * Retries every second until a new client is made; it connects in the background.
	 */
	private synchronized void reconnect() {
		while (!closed && !zk.getState().isAlive()) {
			log.info("ZK session expired, opening a new session on " + servers);
			try {
				zk = connect();
			} catch (IOException e) {
				log.error("Reconnect to " + servers + " failed.", e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					return;
				}
			}
		}
	}

	public boolean isConnected() {
		return zk.getState().isConnected();
	}

	public Stat exists(String path, Watcher watcher) throws KeeperException, InterruptedException {
		return zk.exists(path, watcher);
	}

	public List<String> getChildren(String path, Watcher watcher) throws KeeperException, InterruptedException {
		return zk.getChildren(path, watcher);
	}

	public List<String> getChildren(String path, boolean watch) throws KeeperException, InterruptedException {
		return zk.getChildren(path, watch);
	}

	public byte[] getData(String path, boolean watch, Stat stat) throws KeeperException, InterruptedException {
		return zk.getData(path, watch, stat);
	}

	public String create(String path, byte[] data, List<ACL> acl, CreateMode mode)
			throws KeeperException, InterruptedException {
		return zk.create(path, data, acl, mode);
	}

	/**
	 * Missing parents are made as empty persistent nodes. A node that already exists is left as it
	 * is, and its path is returned.
	 */
	public String createWithParents(String path, byte[] data, List<ACL> acl, CreateMode mode)
			throws KeeperException, InterruptedException {
		createParents(path, acl);
		return createIfAbsent(path, data, acl, mode);
	}

	private void createParents(String path, List<ACL> acl) throws KeeperException, InterruptedException {
		int idx = path.indexOf('/', 1);
		while (idx > 0) {
			createIfAbsent(path.substring(0, idx), null, acl, CreateMode.PERSISTENT);
			idx = path.indexOf('/', idx + 1);
		}
	}

	private String createIfAbsent(String path, byte[] data, List<ACL> acl, CreateMode mode)
			throws KeeperException, InterruptedException {
		try {
			return zk.create(path, data, acl, mode);
		} catch (KeeperException.NodeExistsException e) {
			return path;
		}
	}

	/**
	 * Creates the node with data, or sets its data when it exists.
	 * 
	 * @param createParents
	 *            whether missing parents are made first
	 */
	public void createSetData(String path, byte[] data, boolean createParents, List<ACL> acl, CreateMode mode)
			throws KeeperException, InterruptedException {
		while (true) {
			try {
				zk.setData(path, data, -1);
				return;
			} catch (KeeperException.NoNodeException e) {
				try {
					if (createParents) {
						createParents(path, acl);
					}
					zk.create(path, data, acl, mode);
					return;
				} catch (KeeperException.NodeExistsException e1) {
					// made by someone else in between: set its data on the next pass
				}
			}
		}
	}

	public void delete(String path, int version) throws InterruptedException, KeeperException {
		zk.delete(path, version);
	}

	/**
	 * Waits until the server this client talks to has caught up with the leader for path. An
	 * interrupt ends the wait early and stays set on the thread.
	 */
	public void sync(String path) {
		final CountDownLatch done = new CountDownLatch(1);
		zk.sync(path, (rc, p, ctx) -> done.countDown(), null);
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void close() throws InterruptedException {
		closed = true;
		zk.close();
	}
}
