package cn.synoza.common;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Set;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * A real ZooKeeper server from the zookeeper jar, run inside the test JVM. A tick of 200 ms caps
 * session timeouts at 4 s, so expiry tests stay quick.
 */
public class InProcessZK {
	/** The port that src/test/resources' regionhhz-site.xml and globalhhz-site.xml name. */
	public static final int PORT = 21810;

	private final File dir;
	private final int port;
	private ZooKeeperServer server;
	private ServerCnxnFactory factory;

	public InProcessZK(int port) throws Exception {
		this.dir = Files.createTempDirectory("zk").toFile();
		this.port = port;
		start();
	}

	public String address() {
		return "127.0.0.1:" + port;
	}

	/** Starts the server again on its data and port after stop(). */
	public void start() throws Exception {
		server = new ZooKeeperServer(dir, dir, 200);
		factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 100);
		factory.startup(server);
	}

	/** Expires every client session, as the server does when a client is silent too long. */
	public void expireSessions() {
		for (Set<Long> ids : server.getSessionExpiryMap().values()) {
			for (long id : ids) {
				server.expire(id);
			}
		}
	}

	public void stop() {
		factory.shutdown();
		server.shutdown();
	}
}
