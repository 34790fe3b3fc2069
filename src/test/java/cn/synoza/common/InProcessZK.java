package cn.synoza.common;

import cn.synoza.common.dsync.ZKClient;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * A real ZooKeeper server from the zookeeper jar, run inside the test JVM. A tick of 200 ms caps
 * session timeouts at 4 s, so expiry tests stay quick. Registered as a test class's extension, it
 * stops after the class's tests.
 */
public class InProcessZK implements AfterAllCallback {
	/** The port that src/test/resources' regionhhz-site.xml and globalhhz-site.xml name. */
	public static final int PORT = 21810;

	private final File dir;
	private final int port;
	private ZooKeeperServer server;
	private ServerCnxnFactory factory;

	public InProcessZK(int port) {
		this.port = port;
		try {
			this.dir = Files.createTempDirectory("zk").toFile();
			start();
		} catch (Exception e) {
			throw new IllegalStateException("ZooKeeper server on " + port, e);
		}
	}

	@Override
	public void afterAll(ExtensionContext context) {
		stop();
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

	/** Writes the node, and its missing parents, as an operator would. */
	public void write(String path, String data) throws Exception {
		ZKClient client = new ZKClient(address(), 4000);
		client.createSetData(path, data == null ? null : data.getBytes(StandardCharsets.UTF_8), true,
				ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		client.close();
	}

	/** Reads the node's data as text. */
	public String read(String path) throws Exception {
		ZKClient client = new ZKClient(address(), 4000);
		byte[] data = client.getData(path, false, null);
		client.close();
		return new String(data, StandardCharsets.UTF_8);
	}

	/** Waits up to 10 s for the condition, which a listener makes true. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long st = System.currentTimeMillis();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() - st > 10000) {
				throw new AssertionError("not seen within 10 s");
			}
			Thread.sleep(50);
		}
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
