/*
 * Grants named leases to holders by coordinating through every listed ZooKeeper server separately,
 * each reached by its own client session, so a holder's claim rests on several servers rather than
 * one session. ZKSession opens one connection per server, requires at least half of them to
 * connect, and keeps them alive with per-connection heartbeat threads, watcher-driven reconnection
 * and a 10-second monitor. A Lease creates an ephemeral sequential node named holder_sequence
 * under rootPath/lease/name on each live server, reads the children list, and waits until every
 * holder with a lower sequence number has left before taking the lock and recording
 * "holder:timeout:version" in the parent node. ZKWatcher and EventHandler react to connection loss
 * and child changes by recreating own nodes, re-arming watches and feeding fresh children lists
 * back into leader selection.
 */
package cn.synoza.common.dsync;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.client.ConnectStringParser;
import org.apache.zookeeper.data.ACL;

/**
 * 基于zk实现一个quorum的预约管理器。
 */
public class SLeaseManager {
    private static final Log LOG = LogFactory.getLog(SLeaseManager.class);

    /**
     * ZooKeeper path under which every lease keeps its nodes; each connection's heartbeat also
     * probes it with exists() to prove the session is usable.
     */
    private String rootPath;
    private ZKSession zkSession;
    /**
     * Session timeout requested from each server; selectLeader also sleeps this long before giving
     * up when the last recorded holder is itself or no server answers.
     */
    private int sessionTimeout;

    /**
     * One Lease per lease name; createLease reuses an existing entry, so a later call with the
     * same name gets the first Lease object with its original holder.
     */
    private Map<String, Lease> leases = new ConcurrentHashMap<>();

    /**
     * Blocks until at least half of the listed servers report connected, or throws, because
     * ZKSession's constructor does all connecting before it returns.
     */
    public SLeaseManager(String rootPath, String zkServers, int sessionTimeout)
            throws IOException, InterruptedException {
        // 关闭zk session自动重连watch机制。
        System.setProperty("zookeeper.disableAutoWatchReset", "true");
        this.sessionTimeout = sessionTimeout;
        this.rootPath = rootPath;
        this.zkSession = new ZKSession(zkServers, sessionTimeout);
    }

    /**
     * ZK连接封装
     */
    class ZKSession {
        /**
         * Keeps one independent ZooKeeper client per server of the connect string, keyed by
         * "host:port" in sorted order; the monitor thread and each connection's watcher may
         * replace an entry, so callers must read conns afresh rather than hold on to a
         * ZKConnection.
         */
        private int sessionTimeout;
        private Map<String, ZKConnection> conns = new ConcurrentSkipListMap<>();

        /**
         * Runs forever once started, checking each connection every 10 seconds and rebuilding only
         * those that meet every part of the condition below.
         */
        private Thread monitor = new Thread() {
            public void run() {
                while (true) {
                    for (Map.Entry<String, ZKConnection> entry : conns.entrySet()) {
                        String zkServer = entry.getKey();
                        ZKConnection zkConn = entry.getValue();
                        ZooKeeper.States connState = zkConn.getZKClient().getState();
                        LOG.debug("Monitor :: zkServer : " + zkServer + ", connState : " + connState
                                + ", zkConn.isClosed : " + zkConn.isClosed() + ", zkConn.expired : " + zkConn.expired());
                        // All four must hold: the client reports CLOSED, close() was never called
                        // on this wrapper, the heartbeat is overdue past the negotiated timeout,
                        // and the last successful heartbeat is over 60 seconds old.
                        if (connState == ZooKeeper.States.CLOSED && !zkConn.isClosed() && zkConn.expired()
                                && now() - zkConn.getLastUpdateTime() > 60 * 1000) {
                            try {
                                LOG.warn("The connection of zkServer : " + zkServer + " is unexpected closed over 60000ms, retry connect...");
                                // The new connection is made before the swap; compute then
                                // installs it only if the map still holds the connection that was
                                // checked, otherwise a watcher already replaced it and the
                                // newcomer is closed so only one client per server survives.
                                final ZKConnection newZKConn = connectToZK(zkServer, sessionTimeout);
                                conns.compute(zkServer, (k, v) -> {
                                    if (v == zkConn) {
                                        try {
                                            zkConn.close();
                                        } catch (InterruptedException e) {
                                        }
                                        LOG.debug("Monitor :: zkServer : " + zkServer + ", created newZKConn.");
                                        return newZKConn;
                                    } else {
                                        try {
                                            newZKConn.close();
                                        } catch (InterruptedException e) {
                                        }
                                        LOG.debug("Monitor :: zkServer : " + zkServer + ", created newZKConn but still use old zkConn.");
                                        return zkConn;
                                    }
                                });
                                LOG.warn("The connection of zkServer : " + zkServer + " is reconnect success.");
                            } catch (InterruptedException e) {
                            } catch (IOException e) {
                                LOG.warn("Recreate connection of zkServer : " + zkServer + " is failed.");
                            }
                        }
                    }
                    // An interrupt only cuts one pause short; the loop carries on.
                    try {
                        Thread.sleep(10 * 1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };

        /**
         * Connects to every server in turn, tolerates some failures, then polls every 100 ms for
         * up to 60 seconds until enough clients report connected; on every failure path all opened
         * connections are closed before the exception propagates.
         */
        ZKSession(String zkServers, int sessionTimeout) throws IOException, InterruptedException {
            this.sessionTimeout = sessionTimeout;
            ConnectStringParser connParser = new ConnectStringParser(zkServers);
            ArrayList<InetSocketAddress> addrs = connParser.getServerAddresses();
            int failedNum = 0;
            IOException ioe = null;
            for (final InetSocketAddress zkAddr : addrs) {
                String zkServer = zkAddr.getHostString() + ":" + zkAddr.getPort();
                try {
                    ZKConnection zkConn = connectToZK(zkServer, sessionTimeout);
                    // The same host:port listed twice yields only one entry; the extra connection
                    // is closed at once.
                    if (conns.putIfAbsent(zkServer, zkConn) != null) {
                        zkConn.close();
                    }
                } catch (InterruptedException e) {
                    // An interrupt aborts the whole session: connections already opened are closed
                    // and the interrupt is rethrown.
                    clear();
                    throw e;
                } catch (IOException e) {
                    failedNum++;
                    ioe = e;
                    LOG.error(e.getMessage(), e);
                }
            }

            // Too many failures abort with the last IOException: with 3 servers (3-1)/2 = 1, so
            // one failure is tolerated and two are not; with 4 servers also only one is tolerated.
            if (failedNum > (addrs.size() - 1) / 2) {
                LOG.error("Create ZKSession failed, because connection failedNum : " + failedNum
                        + " is more than half zkServerNum : " + addrs.size() / 2);
                clear();
                throw ioe;
            }
            long st = now();
            int n = 0;
            while (now() - st < 60 * 1000) {
                for (ZKConnection zkConn : conns.values()) {
                    if (zkConn.getZKClient().getState().isConnected()) {
                        n++;
                    }
                }
                // The threshold is (n+1)/2 connected clients: 2 of 3, 3 of 5, and 2 of 4 by
                // integer division.
                if (n >= (addrs.size() + 1) / 2) {
                    LOG.info("Create ZKSession success, created connection num : " + n + ", zkServerNum : " + addrs.size());
                    // The monitor starts only after the session is established, so a failed
                    // constructor leaves no monitor thread running.
                    monitor.start();
                    return;
                } else {
                    LOG.warn("created connection num : " + n + " is less than half zkServerNum : " + addrs.size() / 2 + ", retrying...");
                }
                try {
                    Thread.sleep(100);
                    // The count is rebuilt from scratch on each pass, so connections that drop
                    // during the wait stop counting.
                    n = 0;
                } catch (InterruptedException e) {
                    clear();
                    throw e;
                }
            }
            // Reached after 60 seconds without enough connected clients; every connection is
            // closed before the IOException is thrown.
            clear();
            throw new IOException("Create ZKSession failed, because created connection num : " + n + " is less than half zkServerNum : "
                        + addrs.size() / 2);
        }

        /**
         * Creates a ZKConnection and its ZooKeeper client for one server, then waits up to twice
         * the session timeout for the client's first event; it returns the connection even if no
         * event arrived, so callers check the client state themselves. The watcher installed here
         * also rebuilds the connection for this server on Disconnected or Expired.
         */
        private ZKConnection connectToZK(final String zkServer, final int sessionTimeout) throws IOException, InterruptedException {
            LOG.info("EST: zkServer=" + zkServer + ", timeout=" + sessionTimeout);

            // Raised once zkConn.init has run, so the watcher does not act on the connection
            // before its client field is filled.
            final AtomicBoolean isInitialled = new AtomicBoolean(false);
            final ZKConnection zkConn = new ZKConnection();
            // Raised by the first watcher event of any kind, which is what the end of this method
            // waits for.
            AtomicBoolean isConnected = new AtomicBoolean(false);
            Watcher watcher = new Watcher() {
                @Override
                public void process(WatchedEvent event) {
                    // Any event, a disconnect included, releases the waiting connectToZK call.
                    synchronized (isConnected) {
                        isConnected.set(true);
                        isConnected.notifyAll();
                    }

                    LOG.info("Default Watcher: zkServer=" + zkServer + ", State=" + event.getState() + " Type=" + event.getType());
                    switch (event.getState()) {
                        // A disconnect or expiry rebuilds this server's connection from inside the
                        // watcher, retrying every 300 ms on any error until a new one is in place.
                        case Disconnected:
                        case Expired:
                            LOG.info("Now recreating a connection to zk...zkServer=" + zkServer + ", SessionId : 0x"
                                    + Long.toHexString(zkConn.getZKClient().getSessionId()));
                            while (true) {
                                try {
                                    // Waits in 10 ms steps until the owning connectToZK call has
                                    // filled in zkConn.
                                    while (!isInitialled.get()) {
                                        synchronized (isInitialled) {
                                            try {
                                                isInitialled.wait(10);
                                            } catch (InterruptedException e) {
                                            }
                                        }
                                    }
                                    // The connection currently in the map is closed, which may be
                                    // a replacement rather than zkConn itself; errors from closing
                                    // are only logged.
                                    ZKConnection oldZKConn = conns.get(zkServer);
                                    try {
                                        LOG.debug("Start close zkConnection, zkServer=" + zkServer + ", SessionId : 0x"
                                                + Long.toHexString(zkConn.getZKClient().getSessionId()));
                                        oldZKConn.close();
                                        LOG.debug("End close zkConnection, zkServer=" + zkServer + ", SessionId : 0x"
                                                + Long.toHexString(zkConn.getZKClient().getSessionId()));
                                    } catch (Throwable e) {
                                        LOG.debug("Zookeeper may be already closed." + "zkServer=" + zkServer);
                                    }
                                    // The recursive connectToZK installs its own watcher, so the
                                    // new connection is rebuilt the same way on its next
                                    // disconnect. compute keeps the newcomer only if the map has
                                    // no entry for this server or still holds the one just closed;
                                    // if another path replaced it meanwhile, the newcomer is
                                    // closed and the other kept.
                                    final ZKConnection newZKConn = connectToZK(zkServer, sessionTimeout);
                                    conns.compute(zkServer, (k, v) -> {
                                        if (v == null || v == oldZKConn) {
                                            return newZKConn;
                                        } else {
                                            try {
                                                newZKConn.close();
                                            } catch (InterruptedException e) {
                                            }
                                            LOG.debug("Monitor :: zkServer : " + zkServer + ", created newZKConn but still use old zkConn.");
                                            return v;
                                        }
                                    });
                                    break;
                                } catch (Throwable e) {
                                    LOG.error("Recreate a connection to zk failed, zkServer=" + zkServer
                                            + " Trying again...", e);
                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException e1) {
                                        LOG.debug("Interrupted", e1);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            ZooKeeper zkClient;
            try {
                zkClient = new ZooKeeper(zkServer, sessionTimeout, watcher);
            } catch (IOException | RuntimeException e) {
                // Stops zkConn's heartbeat thread, which has no client to wait for.
                zkConn.isClosed = true;
                throw e;
            }
            LOG.debug("Create ZooKeeper success. " + "EST: zkServer=" + zkServer + ", timeout=" + sessionTimeout
                    + ", SessionId : 0x" + Long.toHexString(zkClient.getSessionId()));

            // init fills in the client and starts the staleness clock; the heartbeat thread,
            // already running, idles until this client is connected.
            zkConn.init(zkServer, zkClient);
            synchronized (isInitialled) {
                isInitialled.set(true);
                isInitialled.notifyAll();
            }
            // Waits at most 2 × sessionTimeout, e.g. 2000 ms for a 1000 ms timeout; if the first
            // event already arrived, the flag skips the wait so the earlier notify is not missed.
            synchronized (isConnected) {
                if (!isConnected.get())
                    isConnected.wait(sessionTimeout * 2);
            }

            LOG.debug("connectToZK done. " + "EST: zkServer="
                    + zkServer + ", timeout=" + sessionTimeout + ", SessionId : 0x" + Long.toHexString(zkClient.getSessionId()));
            return zkConn;
        }

        /**
         * Returns the live map, not a copy, so Lease instances see replacements made by the
         * monitor or watchers.
         */
        Map<String, ZKConnection> getConns() {
            return conns;
        }

        /**
         * Closes every connection even if one close is interrupted, then rethrows the last
         * interrupt; the entries stay in the map.
         */
        void clear() throws InterruptedException {
            InterruptedException ie = null;
            for (ZKConnection zkConn : conns.values()) {
                try {
                    zkConn.close();
                } catch (InterruptedException e) {
                    ie = e;
                }
            }
            if (ie != null) {
                throw ie;
            }
        }

        /**
         * Largest negotiated timeout among connections as recorded by their heartbeat threads, 0
         * until some heartbeat has seen a connected client. It becomes the timeout written into
         * the lease info and a lower bound on the wait before taking over a lease.
         */
        int getTimeout() {
            int timeout = 0;
            for (ZKConnection zkConn : conns.values()) {
                timeout = Math.max(timeout, zkConn.getTimeout());
            }
            return timeout;
        }
    }

    /**
     * ZK连接
     */
    class ZKConnection {
        /**
         * One server's client plus a heartbeat thread started by the constructor; the heartbeat
         * runs exists(rootPath) about three times per negotiated session timeout and records the
         * time of each success, which expired() compares against that timeout.
         */
        private volatile String zkServer;
        private volatile ZooKeeper zkClient;
        /**
         * Time of the last successful heartbeat, or of init; it stays unchanged while heartbeats
         * fail, so expired() turns true after connTimeout ms.
         */
        private volatile long lastUpdateTime;
        /**
         * Negotiated session timeout copied in by the heartbeat thread each round; 0 until the
         * heartbeat first sees a connected client.
         */
        private volatile int connTimeout;
        /**
         * Stops the heartbeat loop; set by close() and by connectToZK when the client could not be
         * built.
         */
        private volatile boolean isClosed = false;

        ZKConnection() {
            new Thread() {
                public void run() {
                    while (!isClosed) {
                        // Idles in 10 ms steps until init has set the client and it reports
                        // connected.
                        if (zkClient == null || !zkClient.getState().isConnected()) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                            }
                            continue;
                        }
                        // Heartbeats are spaced one third of the session timeout apart, falling
                        // back to 100 ms (a third being 33 ms) when the client reports none.
                        int nst = connTimeout = zkClient.getSessionTimeout();
                        if (nst <= 0) nst = 100;
                        nst = nst / 3;
                        // Example: a 3000 ms timeout gives nst 1000; with the last update 400 ms
                        // ago deltTime is 600, so the thread sleeps, and it sleeps the full nst of
                        // 1000 ms, not deltTime.
                        int deltTime = (int) (nst - (now() - lastUpdateTime));
                        if (deltTime > 0) {
                            try {
                                LOG.debug("zkConnection zkServer : " + zkServer + ", sleepTime : " + deltTime
                                        + ", SessionId : 0x" + Long.toHexString(zkClient.getSessionId()));
                                Thread.sleep(nst);
                            } catch (InterruptedException e) {
                            }
                        }
                        try {
                            // Failures are swallowed; lastUpdateTime then stays old and expired()
                            // reports the lapse.
                            update();
                        } catch (KeeperException e) {
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }.start();
        }

        void init(String zkServer, ZooKeeper zkClient) {
            this.zkServer = zkServer;
            this.zkClient = zkClient;
            this.lastUpdateTime = now();
        }

        ZooKeeper getZKClient() {
            return zkClient;
        }

        /**
         * True once the time since the last successful heartbeat exceeds the negotiated timeout;
         * while connTimeout is still 0, any elapsed millisecond counts.
         */
        boolean expired() {
            return now() - lastUpdateTime > connTimeout;
        }

        int getTimeout() {
            return connTimeout;
        }

        long getLastUpdateTime() {
            return lastUpdateTime;
        }

        /**
         * A cheap read that proves the session works; the timestamp is taken only after it
         * succeeds.
         */
        void update() throws KeeperException, InterruptedException {
            zkClient.exists(rootPath, false);
            lastUpdateTime = now();
            LOG.debug("update zkConnection success. zkServer = " + zkServer + ", SessionId : 0x" + Long.toHexString(zkClient.getSessionId()));
        }

        /**
         * Idempotent: the flag is set before the client is closed, so the heartbeat loop stops and
         * a second call returns at once.
         */
        void close() throws InterruptedException {
            if (isClosed) return;
            isClosed = true;
            zkClient.close();
        }

        boolean isClosed() {
            return isClosed;
        }
    }

    /**
     * Blocks in acquire until this holder becomes leader, gives up, or is interrupted; the
     * returned Lease must be checked with expired() because acquire can return without the lock.
     */
    public Lease createLease(String holder, String leaseName) throws InterruptedException {
        Map<String, ZKConnection> conns = zkSession.getConns();
        Lease lease = leases.computeIfAbsent(leaseName, name -> new Lease(conns, holder, name));
        lease.acquire();
        return lease;
    }

    /**
     * Drops the Lease from the map and deletes its own nodes; the parent node and its lease info
     * stay.
     */
    public void releaseLease(String leaseName) {
        LOG.debug("releaseLease :: leaseName = " + leaseName);
        Lease lease = leases.remove(leaseName);
        if (lease != null) {
            lease.clear();
        }
        LOG.debug("releaseLease :: leaseName = " + leaseName + " success.");
    }

    /**
     * Like releaseLease, then tries to remove the lease's parent node through the alive
     * connections, stopping at the first definite answer (deleted, already gone, still has
     * children) or on interrupt; while no connection gives one, it retries every 100 ms.
     */
    public void clear(String leaseName) {
        LOG.debug("releaseLease :: leaseName = " + leaseName);
        Lease lease = leases.remove(leaseName);
        if (lease != null) {
            lease.clear();
        }

        String leaseZKParentPath = rootPath + "/lease/" + leaseName;

        while (true) {
            boolean hasAliveZKConn = false;
            // A KeeperException not handled below moves on to the next alive connection.
            for (ZKConnection zkConn : zkSession.getConns().values()) {
                if (zkConn.getZKClient().getState().isAlive()) {
                    hasAliveZKConn = true;
                    try {
                        // Version -1 matches any version.
                        zkConn.getZKClient().delete(leaseZKParentPath, -1);
                        LOG.debug("delete leaseZKParentPath : " + leaseZKParentPath + " success.");
                        return;
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored and the parent is left.
                        Thread.currentThread().interrupt();
                        return;
                    } catch (KeeperException.NoNodeException e) {
                        LOG.debug("delete leaseZKParentPath  : " + leaseZKParentPath + " success, NoNodeException.");
                        return;
                    } catch (KeeperException.NotEmptyException e) {
                        // Another holder still has nodes: the parent and its lease info stay.
                        LOG.debug("delete leaseZKParentPath : " + leaseZKParentPath + " failed, other holders remain.");
                        return;
                    } catch (KeeperException e) {
                    }
                }
            }
            // Either way the loop waits 100 ms and tries all connections again.
            if (!hasAliveZKConn) {
                LOG.warn("There is no zkConn is alive, retrying...");
            } else {
                LOG.debug("delete leaseZKParentPath : " + leaseZKParentPath + " failed, retrying...");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Wall-clock milliseconds used for every timestamp and timeout comparison here.
     */
    private long now() {
        return System.currentTimeMillis();
    }

    /**
     * zk预约租约, quorum机制。
     */
    public class Lease {
        /**
         * The session's live connection map; new nodes are created through whichever connection
         * currently serves each server.
         */
        private Map<String, ZKConnection> conns;
        private String holder;
        private String leaseName;
        /**
         * Parent node root/lease/name; its data holds the lease info and its children are every
         * holder's nodes.
         */
        private String leaseZKParentPath;
        /**
         * Prefix for this holder's sequential children, e.g. /r/lease/L/A_ becomes
         * /r/lease/L/A_0000000003 once the server appends the sequence.
         */
        private String leaseZKPathPrefix;
        /**
         * True until selectLeader makes this holder leader; set again when leadership is given up,
         * a lease-info write fails or all own nodes are lost.
         */
        private volatile boolean expired = true;
        /**
         * Counts acquisitions of this lease across holders: when lease info is present a new
         * leader takes the stored version plus one and writes it back.
         */
        private int version = 0;

        Lease(Map<String, ZKConnection> conns, String holder, String leaseName) {
            this.conns = conns;
            this.holder = holder;
            this.leaseName = leaseName;
            this.leaseZKParentPath = rootPath + "/lease/" + leaseName;
            this.leaseZKPathPrefix = rootPath + "/lease/" + leaseName + "/" + holder + "_";
        }

        /**
         * Set only when selectLeader makes this holder leader; init clears it at the start of each
         * acquire round.
         */
        private AtomicBoolean hasLock = new AtomicBoolean(false);
        /**
         * Maps each own node, keyed by its server and full path (e.g.
         * 127.0.0.1:2181/r/lease/L/A_0000000000), to the connection that created it. Each server
         * numbers its sequential nodes on its own, so one path can stand on several servers. Kept
         * in server order, like conns, so the lease info is written, read and cleared through the
         * same server by every holder. Its monitor guards
         * compound checks shared by clear(), selectLeader and EventHandler.
         */
        private Map<String, ZKConnection> myTmpNodes = new ConcurrentSkipListMap<>();
        /**
         * Holders with lower sequence numbers than this holder, as seen in sync selection; the
         * async path removes those that vanish and wakes the waiting acquire once none remain. Its
         * monitor is the wait/notify point.
         */
        private Set<String> preHolders = new ConcurrentSkipListSet<>();
        /**
         * Gate for EventHandler: raised once sync selectLeader has filled preHolders, lowered by
         * init and clear, so handlers do not act on a half-built state.
         */
        private AtomicBoolean initialled = new AtomicBoolean(false);
        /**
         * Set by clear(); EventHandler stops when it sees it, and init lowers it for a new round.
         */
        private AtomicBoolean closed = new AtomicBoolean(false);

        /**
         * Creates an own node on every alive server, watches the parent's children through each
         * own node's connection, and hands the last children list read to selectLeader; a
         * connection loss while reading undoes and restarts the round.
         */
        void acquire() throws InterruptedException {
            // Each failed round waits 100 ms and starts over in this loop.
            while (true) {
                // Already leading: nothing to do. A lease that expired is taken anew.
                if (hasLock.get() && !expired) return;

                init();

                TreeSet<String> tmpNodes = new TreeSet<>();
                for (Map.Entry<String, ZKConnection> connEntry : conns.entrySet()) {
                    String zkServer = connEntry.getKey();
                    ZKConnection zkConn = connEntry.getValue();
                    ZooKeeper zkClient = zkConn.getZKClient();
                    ZooKeeper.States connState = zkClient.getState();
                    if (!connState.isAlive()) continue;

                    try {
                        // The node data names the server it was created on; servers whose client
                        // is not alive are skipped.
                        byte[] data = ("zkServer = " + zkServer).getBytes();
                        String tmpNode = createZKNode(zkClient, leaseZKPathPrefix, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
                        LOG.debug("aquire :: createNode tmpNode : " + tmpNode + ", zkServer : "
                                + zkServer + ", SessionId : 0x" + Long.toHexString(zkClient.getSessionId()));
                        myTmpNodes.put(zkServer + tmpNode, zkConn);
                    } catch (KeeperException e) {
                        LOG.warn("createZKNode failed zkServer = " + zkServer + ", leaseParentZKPath = " + leaseZKPathPrefix, e);
                    }
                }
                LOG.debug("aquire :: holder : " + holder + ", leaseName : "
                        + leaseName + ", createdTmpNodes : " + myTmpNodes);
                // With no server reachable nothing was created; the else branch waits 100 ms and
                // retries.
                if (!myTmpNodes.isEmpty()) {
                    List<String> children = null;
                    List<ZKWatcher> watchers = new LinkedList<>();
                    boolean reAcquire = false;
                    for (Map.Entry<String, ZKConnection> entry : myTmpNodes.entrySet()) {
                        ZKConnection zkConn = entry.getValue();
                        // Strips the "host:port" prefix to get the node path back.
                        String tmpNode = entry.getKey().substring(zkConn.zkServer.length());
                        try {
                            try {
                                ZKWatcher zkWatcher = new ZKWatcher(zkConn.zkServer, tmpNode);
                                // Each getChildren arms a ZKWatcher tied to this server and own
                                // node; children is overwritten on each success, so the list
                                // passed on comes from the last own node in key order that
                                // answered.
                                children = zkConn.getZKClient().getChildren(leaseZKParentPath, zkWatcher);
                                watchers.add(zkWatcher);
                                LOG.debug("aquire :: holder : " + holder + ", leaseName : "
                                        + leaseName + ", getChildren : " + children + ", zkServer ：" + zkConn.zkServer
                                        + ", SessionId : 0x" + Long.toHexString(zkConn.getZKClient().getSessionId()));
                            } catch (KeeperException.ConnectionLossException | KeeperException.SessionExpiredException e) {
                                LOG.debug("getChildren failed, connection is loss, clear all retry acquire...", e);
                                reAcquire = true;
                            }
                        } catch (KeeperException e) {
                            // zkClient may be closed, but watcher will be triger again, no need to retry.
                            LOG.warn("zkClient maybe closed, but watcher will be triger again, not retry, zkServer ：" + zkConn.zkServer + ", zkNode : " + tmpNode, e);
                        }
                        // The first connection loss ends the scan; the round is then undone below.
                        if (reAcquire) break;
                    }
                    // Other KeeperExceptions leave children as read so far; an empty or missing
                    // list is treated like a failed round.
                    if (!reAcquire && children != null && !children.isEmpty()) {
                        tmpNodes.addAll(children);
                        selectLeader(tmpNodes, true);
                        return;
                    } else {
                        LOG.debug("clear reAcquire :: leaseName = " + leaseName);
                        // Cancels this round's watchers, deletes own nodes and retries after 100 ms.
                        for(ZKWatcher zkw : watchers) {
                            zkw.cancell();
                        }
                        watchers.clear();
                        clear();
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }
                        Thread.sleep(100);
                    }
                } else {
                    // Clears the interrupt flag and throws, so acquire ends between rounds.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    Thread.sleep(100);
                }
            }
        }

        public int getVersion() {
            return version;
        }

        /**
         * Bumps the version and writes holder:timeout:version through an own connection; if none
         * accepts the write, the lease is marked expired and the caller must stop acting as
         * holder.
         */
        public int increVersion() throws InterruptedException, IOException {
            version++;
            if (!setLeaseInfoToZK()) {
                expired = true;
                throw new IOException("Session is expired.");
            }
            return version;
        }

        /**
         * Valid only while locked, not expired, not closed, and while at least one own node's
         * connection still has a fresh heartbeat; the lock counts as lost once every such
         * connection has gone longer than its negotiated timeout without one.
         */
        public boolean expired() {
            boolean isExpired = !hasLock.get() || expired || closed.get();
            if (isExpired) return true;
            synchronized (myTmpNodes) {
                for (ZKConnection zkConn : myTmpNodes.values()) {
                    if (!zkConn.expired()) return false;
                }
                return true;
            }
        }

        /**
         * Sync mode, called from acquire, decides whether this holder waits, gives up or becomes
         * leader and then records the lease info; async mode, called from EventHandler, only
         * prunes preHolders against a fresh children list and wakes the waiting acquire when none
         * remain. Both read holders in sequence-number order.
         */
        void selectLeader(TreeSet<String> newTmpNodes, boolean isSync) throws InterruptedException {
            LOG.debug("start selectLeader :: holder : " + holder + ", leaseName : " + leaseName
                    + ", newTmpNodes : " + newTmpNodes + ", isSync : " + isSync);
            if (isSync) {
                // Example: children A_0000000003, B_0000000001, C_0000000002 with holder A give
                // {1:B, 2:C, 3:A}, so preHolders becomes {B, C}.
                Map<Long, String> holdersMap = parseHolders(newTmpNodes);
                Collection<String> holders = holdersMap.values();
                for (String ph : holders) {
                    if(ph.equals(holder)) {
                        break;
                    }
                    preHolders.add(ph);
                }

                // Only now are EventHandlers let through, since they rely on preHolders being
                // filled.
                synchronized (initialled) {
                    initialled.set(true);
                    initialled.notifyAll();
                }

                if (!preHolders.isEmpty()) {
                    try {
                        synchronized (preHolders) {
                            LOG.debug("start selectLeader :: holder : " + holder + ", leaseName : " + leaseName
                                    + ", preHolders : " + preHolders + ", waiting...");
                            // Checked again under the monitor, since the async path may have
                            // emptied the set between the first check and taking the lock.
                            if (!preHolders.isEmpty()) {
                                String leaseInfo = getLeaseInfoFromZK();
                                LOG.debug("getLeaseInfoFromZK :: leaseInfo = " + leaseInfo);
                                // Null means no connection answered. Otherwise the info
                                // "holder:timeout:version" names this holder as the last one.
                                // Either way the attempt gives up:
                                // own nodes are deleted, expired stays true, and after one session
                                // timeout acquire() returns without the lease.
                                if (leaseInfo == null || leaseInfo.startsWith(holder + ":")) {
                                    clear();
                                    expired = true;
                                    LOG.debug("preHolders isNOTEmpty, and last lease holder is myself, holder : " + holder + " get Lease, exit.");
                                    Thread.sleep(sessionTimeout);
                                    return;
                                } else {
                                    // Sleeps until the async path notifies, which it does once
                                    // preHolders is empty, whether the earlier holders left or its
                                    // own clear() emptied the set.
                                    preHolders.wait();
                                }
                            }
                        }
                        // After waking, leadership needs at least one own node left; a clear()
                        // during the wait empties myTmpNodes and ends this attempt as expired.
                        synchronized (myTmpNodes) {
                            if (!myTmpNodes.isEmpty()) {
                                // 选举本session为leader
                                expired = false;
                                hasLock.set(true);
                                LOG.debug("start selectLeader :: holder : " + holder + ", leaseName : " + leaseName
                                        + ", preHolders : " + preHolders + ", become leader.");
                            } else {
                                expired = true;
                                LOG.debug("preHolders isEmpty, and holder : " + holder + " get Lease, but myTmpNodes.isEmpty, exit.");
                                return;
                            }
                        }
                    } catch (InterruptedException e) {
                        LOG.debug("start selectLeader :: holder : " + holder + ", leaseName : " + leaseName
                                + ", preHolders : " + preHolders + ", is interrupted, exit.");
                        clear();
                        throw new InterruptedException();
                    }
                } else {
                    // No earlier holder in the list read, so leadership is immediate.
                    expired = false;
                    hasLock.set(true);
                }

                // 设置lease信息。
                try {
                    // Before writing, a new leader waits out the previous one: info "B:4000:7"
                    // makes it sleep max(4000, own timeout) ms and take version 8; with no info
                    // the local version is incremented.
                    String leaseInfo = getLeaseInfoFromZK();
                    if (leaseInfo != null) {
                        String[] infoParts = leaseInfo.split(":");
                        int lastLeaseTimeout = Integer.valueOf(infoParts[1]);
                        int lastVersion = Integer.valueOf(infoParts[2]);
                        Thread.sleep(Math.max(lastLeaseTimeout, zkSession.getTimeout()));
                        version = lastVersion + 1;
                    } else {
                        version++;
                    }
                    // If no own connection accepts the write, own nodes are dropped; hasLock stays
                    // true and expired false here, but expired() then reports true because closed
                    // is set.
                    if (!setLeaseInfoToZK()) {
                        clear();
                    }
                } catch (InterruptedException e) {
                    LOG.debug("start selectLeader :: holder : " + holder + ", leaseName : " + leaseName
                            + ", preHolders : " + preHolders + ", is interrupted, exit.");
                    clear();
                    throw new InterruptedException();
                }
            } else {
                // Async path, run from EventHandler with a fresh children list from one server.
                Map<Long, String> holdersMap = parseHolders(newTmpNodes);
                Collection<String> holders = holdersMap.values();
                synchronized (myTmpNodes) {
                    // Own holder gone from this server's list: own nodes are deleted, which also
                    // empties preHolders, so the block below wakes a waiting acquire to see
                    // myTmpNodes empty. The wake stays outside this monitor, since acquire holds
                    // preHolders' monitor while it takes myTmpNodes'.
                    if (!holders.contains(holder)) {
                        clear();
                        LOG.debug("Holder : " + holder + ", LeaseName : " + leaseName + " has not got lease, but myTmpNodes is empty, exit.");
                    }
                }
                synchronized (preHolders) {
                    // Earlier holders no longer in the list are dropped; once none remain, the
                    // waiter in the sync path is woken.
                    preHolders.removeIf(preHolder -> !holders.contains(preHolder));
                    if (preHolders.isEmpty()) {
                        preHolders.notifyAll();
                        LOG.info("Holder : " + holder + " acquire lease : " + leaseName);
                    }

                }
            }
        }

        /**
         * Maps each child's sequence number to its holder, taking the text before the first "_" as
         * holder, e.g. "A_0000000003" gives 3 → "A". The TreeMap orders holders by sequence, and a
         * holder with several nodes appears once per node.
         */
        Map<Long, String> parseHolders(Set<String> newTmpNodes) {
            Map<Long, String> holders = new TreeMap<>();
            for (String tmpNode : newTmpNodes) {
                int i = tmpNode.indexOf("_");
                Long n = Long.valueOf(tmpNode.substring(i + 1));
                String holder = tmpNode.substring(0, i);
                holders.put(n, holder);
            }
            return holders;
        }

        void init() {
            // Clears closed left over from a previous clear(), and the lock of an expired lease.
            hasLock.set(false);
            closed.set(false);
            initialled.set(false);
        }

        /**
         * Deletes every own node through the connection that made it, then empties own nodes and
         * preHolders, marks the lease closed and shuts the EventHandler gate; an interrupt during
         * deletion is kept as the thread's interrupt flag. hasLock and expired are left as they
         * are.
         */
        void clear() {
            LOG.debug("clear :: leaseName : " + leaseName);
            synchronized (myTmpNodes) {
                for (Map.Entry<String, ZKConnection> entry : myTmpNodes.entrySet()) {
                    try {
                        deleteFromZKForcely(entry.getValue().getZKClient(), entry.getKey().substring(entry.getValue().zkServer.length()));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                myTmpNodes.clear();
                preHolders.clear();
                closed.set(true);
                initialled.set(false);
            }
        }

        /**
         * Encoding for the lease info written to and read from the parent node.
         */
        private final Charset UTF_8 = Charset.forName("utf-8");

        /**
         * Lease info as text "holder:timeout:version", e.g. "A:4000:3", where timeout is the
         * session's largest negotiated timeout.
         */
        byte[] toBytes() {
            return (holder + ":" + zkSession.getTimeout() + ":" + version).getBytes(UTF_8);
        }

        /**
         * Writes the info to the parent node through the first alive own connection, in server
         * order, that accepts it, matching any version; a KeeperException moves on to the next
         * connection, and false means none accepted.
         */
        boolean setLeaseInfoToZK() throws InterruptedException {
            byte[] data = toBytes();
            synchronized (myTmpNodes) {
                for(ZKConnection zkConn : myTmpNodes.values()) {
                    ZooKeeper zkClient = zkConn.getZKClient();
                    if (zkClient.getState().isAlive()) {
                        while (true) {
                            try {
                                zkClient.setData(leaseZKParentPath, data, -1);
                                return true;
                            } catch (KeeperException e) {
                                LOG.warn("zkServer ： " + zkConn.zkServer, e);
                                break;
                            }
                        }
                    }
                }
                return false;
            }
        }

        /**
         * Reads the info from the first alive own connection that answers; a missing parent gives
         * an empty string, and null means no connection answered, which selectLeader treats as a
         * reason to give up.
         */
        String getLeaseInfoFromZK() throws InterruptedException {
            byte[] data = null;
            synchronized (myTmpNodes) {
                for(ZKConnection zkConn : myTmpNodes.values()) {
                    ZooKeeper zkClient = zkConn.getZKClient();
                    if (!zkClient.getState().isAlive()) {
                        continue;
                    }
                    try {
                        data = zkClient.getData(leaseZKParentPath, false, null);
                    } catch (KeeperException.NoNodeException e) {
                        data = new byte[0];
                    } catch (KeeperException e) {
                        LOG.warn("zkServer ： " + zkConn.zkServer, e);
                        continue;
                    }
                    break;
                }
            }
            return data != null ? new String(data, UTF_8) : null;
        }

        /**
         * Zookeeper连接中断处理
         */
        class ZKWatcher implements Watcher {
            /**
             * Watch on the parent's children bound to one server and one own node; each event is
             * handed to an EventHandler, which arms a new ZKWatcher when it re-reads the children.
             */
            private String zkServer;
            private String zkNode;
            /**
             * Set when acquire abandons the round that armed this watch; a handler still waiting
             * at the gate then returns.
             */
            private boolean cancelled = false;

            ZKWatcher(String zkServer, String zkNode) {
                this.zkServer = zkServer;
                this.zkNode = zkNode;
            }

            @Override
            public void process(WatchedEvent event) {
                LOG.debug("ZKWatcher zkServer : " + zkServer + ", zkNode : " + zkNode + ", event : "
                        + event + ", SessionId : 0x" + Long.toHexString(conns.get(zkServer).getZKClient().getSessionId()));

                Watcher.Event.KeeperState state = event.getState();
                // Disconnected and Expired make the handler drop and recreate this server's own
                // node; SyncConnected with no event type is a reconnect notice and is ignored.
                switch (state) {
                    case Disconnected:
                    case Expired:
                        LOG.debug("ZKWatcher zk expired or disconnected. zkServer : " + zkServer);
                        new EventHandler(zkServer, this, true).start();
                        return;
                    case SyncConnected:
                        if (event.getType() == Watcher.Event.EventType.None) {
                            LOG.debug("ZKWatcher is syncConnected, EventType is None, zkServer : " + zkServer);
                            return;
                        }
                    // Also reached by SyncConnected carrying a node event, as that case falls
                    // through: the children changed, so the handler re-reads them without creating
                    // a node.
                    default:
                        new EventHandler(zkServer, this, false).start();
                }
                return;
            }

            void cancell() {
                cancelled = true;
            }

            boolean isCancelled() {
                return cancelled;
            }

            String getZKNode() {
                return zkNode;
            }

            void setZKNode(String zkNode) {
                this.zkNode = zkNode;
            }
        }

        /**
         * Reacts to one watcher event for one server: drops or recreates own nodes, re-arms the
         * watch and re-runs the async leader check, retrying once per second on failures. Because
         * start() is overridden without calling Thread.start(), no thread is spawned; the work
         * runs on the thread that delivered the event.
         */
        class EventHandler extends Thread {
            private String zkServer;
            private ZKWatcher zkWatcher;
            private boolean createNode;

            EventHandler(String zkServer, ZKWatcher zkWatcher, boolean createNode) {
                this.zkServer = zkServer;
                this.zkWatcher = zkWatcher;
                this.createNode = createNode;
            }

            @Override
            public void start() {
                // Each pass re-reads shared state; continue restarts at once, while errors fall
                // through to the 1 s pause at the end.
                while (true) {
                    try {
                        LOG.debug("EventHandler.start :: zkServer : " + zkServer + ", createNode : " + createNode
                                + ", zkNode : " + zkWatcher.getZKNode() + ", myTmpNodes : " + myTmpNodes
                                + ", hasLock : " + hasLock.get() + ", expired : " + expired + ", initialled : " + initialled.get());
                    } catch (Exception e2) {
                        // A failure while building the log message is retried once and then
                        // ignored.
                        try {
                            LOG.debug("EventHandler.start :: zkServer : " + zkServer + ", createNode : " + createNode
                                    + ", zkNode : " + zkWatcher.getZKNode() + ", myTmpNodes : " + myTmpNodes
                                    + ", hasLock : " + hasLock.get() + ", expired : " + expired + ", initialled : " + initialled.get());
                        } catch (Exception e) {
                        }
                    }
                    // Waits in 100 ms steps for sync selectLeader to open the gate, giving up if
                    // the lease was cleared or the watch cancelled.
                    while (!initialled.get()) {
                        synchronized (initialled) {
                            try {
                                initialled.wait(100);
                            } catch (InterruptedException e) {
                            }
                        }
                        if (closed.get() || zkWatcher.isCancelled()) return;
                    }
                    if (closed.get()) return;
                    // A leader that already lost the lease has nothing to restore.
                    if (hasLock.get() && expired) {
                        return;
                    }
                    // Connection lost: the own node recorded for this server is removed from the
                    // map and deleted through the connection that made it; a leader left without
                    // any own node has lost the lease.
                    if (createNode) {
                        synchronized (myTmpNodes) {
                            ZKConnection zkConn = myTmpNodes.remove(zkServer + zkWatcher.getZKNode());
                            LOG.debug("CreateNode is true, remove zkNode : " + zkWatcher.getZKNode() + " from myTmpNodes.");
                            if (zkConn != null) {
                                try {
                                    deleteFromZKForcely(zkConn.getZKClient(), zkWatcher.getZKNode());
                                } catch (InterruptedException e) {
                                }
                            }

                            if (hasLock.get() && myTmpNodes.isEmpty()) {
                                LOG.debug("Holder : " + holder + ", LeaseName : " + leaseName
                                        + " is expired. myTmpNodes : " + myTmpNodes + ", zkServer = " + zkServer);
                                expired = true;
                                return;
                            }
                        }
                    }
                    // The current connection for the server, which a reconnect may have replaced
                    // since the event.
                    ZKConnection zkConnection = conns.get(zkServer);
                    ZooKeeper zkClient = zkConnection.getZKClient();
                    ZooKeeper.States connState = zkClient.getState();
                    if (connState.isConnected()) {
                        String newCreateNode = null;
                        try {
                            // A leader restores its node on this server without re-running leader
                            // selection.
                            if (hasLock.get()) {
                                if (createNode) {
                                    List<String> beforeTmpNodes = zkClient.getChildren(leaseZKParentPath, null);
                                    Set<String> beforeMyTmpNodes = getMyTmpNodes(beforeTmpNodes, holder);
                                    LOG.debug("EventHandler getChildren :: leaseZKParentPath : " + leaseZKParentPath + ", zkNode : " + zkWatcher.getZKNode()
                                            + ", beforeTmpNodes : " + beforeTmpNodes + ", zkServer = " + zkServer + ", myTmpNodes : " + beforeMyTmpNodes
                                            + ", SessionId : 0x" + Long.toHexString(zkClient.getSessionId()));
                                    // 既然拿到了leaseLock,提交了命题，那么beforeTmpNodes中不应该不包括该Holder的临时节点。容错处理一下。
                                    if (beforeMyTmpNodes.isEmpty()) {
                                        LOG.debug("Holder : " + holder + ", LeaseName : " + leaseName
                                                + " is expired. !beforeHolders.containsValue(holder), zkServer = " + zkServer
                                                + ", SessionId : 0x" + Long.toHexString(zkClient.getSessionId()));
                                        clear();
                                        expired = true;
                                        return;
                                    }
                                    byte[] data = ("zkServer = " + zkServer).getBytes();
                                    newCreateNode = createZKNode(zkClient, leaseZKPathPrefix, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
                                    LOG.debug("EventHandler createZKNode :: zkServer : " + zkServer
                                            + ", newCreateNode : " + newCreateNode
                                            + ", SessionId : 0x" + Long.toHexString(zkClient.getSessionId()));

                                    List<String> afterTmpNodes = zkClient.getChildren(leaseZKParentPath, null);
                                    Set<String> afterMyTmpNodes = getMyTmpNodes(afterTmpNodes, holder);
                                    LOG.debug("EventHandler getChildren :: leaseZKParentPath : " + leaseZKParentPath + ", zkServer : " + zkServer
                                            + ", newCreateNode : " + newCreateNode
                                            + ", afterTmpNodes : " + afterTmpNodes + ", myTmpNodes : " + afterMyTmpNodes
                                            + ", SessionId : 0x" + Long.toHexString(zkClient.getSessionId()));

                                    // A new node is kept only if some own node seen before
                                    // creation still exists after it, showing the holder's claim
                                    // on this server was unbroken. Example: before {A_5}, after
                                    // {A_5, A_7}: removal leaves {A_7}, size 1 ≠ 2, so A_7 is
                                    // kept; before {A_5}, after {A_7}: size stays 1, so A_7 is
                                    // deleted.
                                    int afterSize = afterMyTmpNodes.size();
                                    // 去除已经存在的节点
                                    afterMyTmpNodes.removeAll(beforeMyTmpNodes);
                                    if (afterMyTmpNodes.size() == afterSize) {
                                        // 说明是在过程中建立的，必须要清除
                                        LOG.debug("afterMyTmpNodes.size() == afterSize == " + afterSize + ", deleteFromZKForcely. "
                                                + "Holder : " + holder + ", LeaseName : " + leaseName);
                                        deleteFromZKForcely(zkClient, newCreateNode);

                                        // With at most one own node seen after creation the claim
                                        // is lost; with more, the check is retried at once.
                                        if (afterMyTmpNodes.size() <= 1) {
                                            LOG.debug("Holder : " + holder + ", LeaseName : " + leaseName
                                                    + " is expired. !afterHolders.containsValue(holder), zkServer = " + zkServer
                                                    + ", SessionId : 0x" + Long.toHexString(zkClient.getSessionId()));
                                            clear();
                                            expired = true;
                                            return;
                                        } else {
                                            newCreateNode = null;
                                            continue;
                                        }
                                    }
                                    // A lease cleared or expired meanwhile must not gain a new
                                    // node; otherwise the node is registered with a watcher bound
                                    // to it.
                                    synchronized (myTmpNodes) {
                                        if (closed.get() || expired || myTmpNodes.isEmpty()) {
                                            LOG.debug("closed.get() || expired, exit. newCreateNode : " + newCreateNode
                                                    + ", zkServer : " + zkServer
                                                    + ", SessionId : 0x" + Long.toHexString(zkClient.getSessionId()));
                                            deleteFromZKForcely(zkClient, newCreateNode);
                                            newCreateNode = null;
                                            return;
                                        }
                                        zkWatcher = new ZKWatcher(zkServer, newCreateNode);
                                        myTmpNodes.put(zkServer + newCreateNode, zkConnection);
                                    }

                                } else {
                                    // Watch fired for a leader without connection loss: keep the
                                    // same node if it is still there, otherwise switch to
                                    // recreating it.
                                    String zkNode = zkWatcher.getZKNode();
                                    ZKConnection zkConn = myTmpNodes.get(zkServer + zkNode);
                                    if (zkConn == null) {
                                        LOG.warn("ZKConnection of zkServer : " + zkServer + " is lost, exit. zkNode : " + zkNode);
                                        return;
                                    }
                                    zkClient = zkConn.getZKClient();
                                    // A closed client or a missing node means the node must be
                                    // recreated; continue repeats the pass with createNode set.
                                    if (zkClient.getState() == ZooKeeper.States.CLOSED || zkClient.exists(zkNode, false) == null) {
                                        createNode = true;
                                        LOG.debug("hasLock and createNode is true, but node : " + zkNode + " is lost. retry...");
                                        continue;
                                    }
                                    zkWatcher = new ZKWatcher(zkServer, zkNode);
                                }
                                try {
                                    // Re-arms the watch; the fresh list is checked only for this
                                    // node's bare name and is not handed to selectLeader.
                                    List<String> nowTmpNodes = zkClient.getChildren(leaseZKParentPath, zkWatcher);
                                    LOG.debug("Holder : " + holder + ", LeaseName : " + leaseName + " getChildren to reset watcher. zkServer : " + zkServer
                                            + ", SessionId : 0x" + Long.toHexString(zkClient.getSessionId())
                                            + ", nowTmpNodes ； " + nowTmpNodes);
                                    // The bare name is the path after the parent and "/", e.g.
                                    // /r/lease/L/A_0000000004 → A_0000000004; if it vanished it is
                                    // dropped, and a leader with no own node left is expired.
                                    if(!nowTmpNodes.contains(zkWatcher.getZKNode().substring(leaseZKParentPath.length() + 1))) {
                                        synchronized (myTmpNodes) {
                                            myTmpNodes.remove(zkServer + zkWatcher.getZKNode());
                                            if (myTmpNodes.isEmpty()) {
                                                LOG.debug("Holder : " + holder + ", LeaseName : " + leaseName
                                                        + " is expired. myTmpNodes : " + myTmpNodes + ", zkServer = " + zkServer);
                                                expired = true;
                                                return;
                                            }
                                        }
                                    }
                                    return;
                                } catch (KeeperException.ConnectionLossException | KeeperException.SessionExpiredException e) {
                                    // Connection trouble turns the next pass into a node
                                    // recreation.
                                    LOG.debug("getChildren failed, connection is loss, set createNode=true, retrying...", e);
                                    createNode = true;
                                    continue;
                                } catch (Exception e) {
                                    // zkClient may be closed, but watcher will be triger again, no need to retry.
                                    LOG.warn("zkClient maybe closed, but watcher will be triger again, not retry, zkServer ：" + zkServer + ", zkNode : " + zkWatcher.getZKNode(), e);
                                    return;
                                }
                            } else {
                                // Not yet leader: reuse the own node if the event was not a
                                // connection loss, the client is open and the node still exists;
                                // otherwise create a new one.
                                if (!createNode && zkClient.getState() != ZooKeeper.States.CLOSED
                                        && zkClient.exists(zkWatcher.getZKNode(), false) != null) {
                                    String zkNode = zkWatcher.getZKNode();
                                    ZKConnection zkConn = myTmpNodes.get(zkServer + zkNode);
                                    // The node exists but is not recorded as own, so a new one is
                                    // made instead.
                                    if (zkConn == null) {
                                        createNode = true;
                                        LOG.warn("ZKConnection of zkServer : " + zkServer + " is lost, recreate... "
                                                + "zkNode : " + zkNode + ", leaseName=" + leaseName);
                                        continue;
                                    }
                                    zkWatcher = new ZKWatcher(zkServer, zkNode);
                                    zkClient = zkConn.getZKClient();
                                } else {
                                    // Leadership was gained meanwhile, so the leader branch takes
                                    // over on the next pass.
                                    if (hasLock.get()) {
                                        createNode = true;
                                        LOG.debug("hasLock and createNode is true, retry...");
                                        continue;
                                    }
                                    byte[] data = ("zkServer = " + zkServer).getBytes();
                                    newCreateNode = createZKNode(zkClient, leaseZKPathPrefix, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
                                    LOG.debug("EventHandler createZKNode :: zkServer : " + zkServer
                                            + ", newCreateNode : " + newCreateNode
                                            + ", SessionId : 0x" + Long.toHexString(zkClient.getSessionId()));
                                    synchronized (myTmpNodes) {
                                        // A cleared lease, or a leader that has lost every own
                                        // node, must not gain this node; a leader retries through
                                        // the leader branch, anyone else stops.
                                        if (closed.get() || (hasLock.get() && myTmpNodes.isEmpty())) {
                                            LOG.debug("closed.get() || expired, exit. newCreateNode : " + newCreateNode
                                                    + ", zkServer : " + zkServer
                                                    + ", SessionId : 0x" + Long.toHexString(zkClient.getSessionId()));
                                            deleteFromZKForcely(zkClient, newCreateNode);
                                            newCreateNode = null;
                                            if (hasLock.get()) {
                                                createNode = true;
                                                LOG.debug("hasLock and createNode is true, retry...");
                                                continue;
                                            }
                                            return;
                                        }
                                        zkWatcher = new ZKWatcher(zkServer, newCreateNode);
                                        myTmpNodes.put(zkServer + newCreateNode, zkConnection);
                                    }
                                    LOG.debug("ConnectionLossHandler createZKNode success. zkNode = " + newCreateNode
                                            + ", zkServer = " + zkServer + ", SessionId : 0x" + Long.toHexString(zkClient.getSessionId()));
                                }
                            }
                            List<String> nowTmpNodes;
                            try {
                                // Re-arms the watch with the node's watcher; the list feeds the
                                // async leader check.
                                nowTmpNodes = zkClient.getChildren(leaseZKParentPath, zkWatcher);
                                LOG.debug("Holder : " + holder + ", LeaseName : " + leaseName + " hasLock, getChildren to reset watcher. zkServer : " + zkServer
                                        + ", SessionId : 0x" + Long.toHexString(zkClient.getSessionId()) + ", nowTmpNodes ； " + nowTmpNodes);
                            } catch (KeeperException.ConnectionLossException | KeeperException.SessionExpiredException e) {
                                // loss connection or session expired, the watcher will be triger again, will try getChildren.
                                LOG.debug("getChildren failed, connection is loss, set createNode=true, retrying...", e);
                                createNode = true;
                                continue;
                            } catch (Exception e) {
                                // zkClient may be closed, but watcher will be triger again, no need to retry.
                                LOG.warn("zkClient maybe closed, but watcher will be triger again, not retry, zkServer ：" + zkServer + ", zkNode : " + zkWatcher.getZKNode(), e);
                                return;
                            }
                            selectLeader(new TreeSet<>(nowTmpNodes), false);
                            return;
                        } catch (KeeperException e) {
                            // A node created in this pass is deleted before retrying, so failed
                            // passes leave no stray own nodes.
                            if (newCreateNode != null) {
                                try {
                                    deleteFromZKForcely(zkClient, newCreateNode);
                                } catch (InterruptedException interruptedException) {
                                }
                                newCreateNode = null;
                            }
                            LOG.warn("ConnectionLossHandler createZKNode leaseZKPathPrefix = " + leaseZKPathPrefix + ", zkServer = " + zkServer
                                    + " KeeperException, retry..., SessionId : 0x" + Long.toHexString(zkClient.getSessionId()), e);
                        } catch (InterruptedException e) {
                            LOG.debug("ConnectionLossHandler is interrupted, leaseZKPathPrefix = " + leaseZKPathPrefix
                                    + ", zkServer = " + zkServer);
                        }
                    } else {
                        LOG.debug("zkServer : " + zkServer + ", ZK states : " + connState + " is not connected., SessionId : 0x"
                                + Long.toHexString(zkClient.getSessionId()));
                    }
                    try {
                        // A 1 s pause between passes after an error or while the server is not
                        // connected.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        LOG.debug("ConnectionLossHandler is interrupted, zkPath="
                                + leaseZKParentPath + ", zkServer = " + zkServer);
                    }
                }
            }

            Set<String> getMyTmpNodes(List<String> tmpNodes, String mine) {
                Set<String> myTmpNodes = new TreeSet<>();
                for (String tn : tmpNodes) {
                    // Nodes are named holder_sequence, so only mine start with "mine_".
                    if(tn.startsWith(mine + "_")) myTmpNodes.add(tn);
                }
                return myTmpNodes;
            }
        }

        /**
         * Deletes a node of any version, stopping on success, connection loss, a missing node,
         * existing children or an expired session; other errors retry every 100 ms while the
         * client is alive, and a client that is not alive skips the delete. An interrupt is
         * remembered, the delete retried, and InterruptedException thrown at the end.
         */
        private void deleteFromZKForcely(ZooKeeper zkClient, String zkNode) throws InterruptedException {
            if (zkNode == null) return;
            boolean isInterrupted = false;
            while (zkClient.getState().isAlive()) {
                try {
                    zkClient.delete(zkNode, -1);
                    break;
                } catch (KeeperException.ConnectionLossException cle) {
                    break;
                } catch (KeeperException.NoNodeException nne) {
                            /* already deleted by someone */
                    break;
                } catch (KeeperException.NotEmptyException nbe) {
                            /* there are child */
                    break;
                } catch (KeeperException.SessionExpiredException sexpe) {
                    break;
                } catch (InterruptedException ie) {
                    isInterrupted = true;
                } catch (Throwable e) {
                    LOG.error("Exception happens when forcely detele lock lockNode=" + zkNode, e);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        isInterrupted = true;
                        LOG.error("InterruptedException", e1);
                    }
                }
            }
            LOG.debug("deleteFromZKForcely zkNode : " + zkNode);
            if (isInterrupted) {
                throw new InterruptedException();
            }
        }

        /**
         * Creates a node, building missing parents as persistent nodes with no data by recursion;
         * a null path returns null, and if the node already exists the given path is returned
         * instead of a created name.
         */
        private String createZKNode(ZooKeeper dzkClient, String path, byte[] data,
                                    List<ACL> acl, CreateMode createMode) throws KeeperException, InterruptedException {
            try {
                if (path == null) {
                    return null;
                }
                return dzkClient.create(path, data, acl, createMode);
            } catch (KeeperException.NodeExistsException nee) {
                return path;
            } catch (KeeperException.NoNodeException nne) {
                // Example: creating /r/lease/L/A_ with /r/lease/L missing first creates
                // /r/lease/L, which may in turn create /r/lease and /r, then retries the original
                // create.
                createZKNode(dzkClient, getParent(path), null, acl, CreateMode.PERSISTENT);
                return createZKNode(dzkClient, path, data, acl, createMode);
            }
        }

        /**
         * Parent of a path, or null for a top-level path: /r/lease/L/A_ → /r/lease/L and /r →
         * null, which ends the parent recursion.
         */
        private String getParent(String node) {
            int idx = node.lastIndexOf("/");
            return idx <= 0 ? null : node.substring(0, idx);
        }
    }

    /**
     * Demo: connects to three servers with a 1000 ms timeout, acquires lease "slease" as holder
     * "BBB" and prints every 2 seconds whether it has expired.
     */
    public static void main(String[] args) throws Exception {
        SLeaseManager leaseManager = new SLeaseManager("/test_dck/slm", "zk01.example,zk02.example,zk03.example", 1000);
        String holder = "BBB";
        Lease lease = leaseManager.createLease(holder, "slease");
        for (int i = 0; i < 100000; i++) {
            System.out.println(holder + " : " + lease.expired());
            Thread.sleep(2000);
        }
    }
}
