/*
 * Starts a ZooKeeper server in the JVM on the shared test port, writes the global IAM node and
 * checks GlobalIamConfig's getters. It then rewrites the node and waits for the reload that the
 * change triggers, catching stderr to see the logged config.
 */
package cn.synoza.common.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.synoza.common.InProcessZK;
import cn.synoza.common.node.OosZKNode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class GlobalIamConfigTest {
	@RegisterExtension
	static InProcessZK zk = new InProcessZK(InProcessZK.PORT);

	@Test
	void fieldsComeFromTheGlobalNodeAndFollowItsChanges() throws Exception {
		zk.write(OosZKNode.globalIamConfigPath, "{\"iamHost\": \"iam.example\", \"port\": 9470, \"useCache\": true,"
				+ " \"cacheTimeOut\": 5000, \"policyCacheWhiteList\": \"p1,p2\"}");
		assertEquals("iam.example", GlobalIamConfig.getIamHost());
		assertEquals(9470, GlobalIamConfig.getPort());
		assertTrue(GlobalIamConfig.isUseCache());
		assertEquals(5000, GlobalIamConfig.getCacheTimeout());
		assertEquals(Set.of("p1", "p2"), GlobalIamConfig.getPolicyCacheWhiteList());
		// The node has no protocol, so the getter gives "http".
		assertEquals("http", GlobalIamConfig.getProtocol());

		// the secret key is masked in the log
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// Autoflush makes each log line reach err as it is written, so await can see it.
		System.setErr(new PrintStream(err, true));
		try {
			zk.write(OosZKNode.globalIamConfigPath,
					"{\"policyCacheWhiteList\": \"\", \"ak\": \"new-ak\", \"sk\": \"sk-secret\"}");
			// Polls until the reload has logged, so the getters below read the new values.
			InProcessZK.await(() -> err.toString().contains("IamConfig is:"));
		} finally {
			System.setErr(stderr);
		}
		assertTrue(err.toString().contains("\"sk\":\"******\""), err.toString());
		assertFalse(err.toString().contains("sk-secret"), err.toString());
		assertEquals("new-ak", GlobalIamConfig.getAk());
		// An empty string gives an empty set.
		assertEquals(Set.of(), GlobalIamConfig.getPolicyCacheWhiteList());
		// iamHost is missing from the second write, so it keeps its earlier value.
		assertEquals("iam.example", GlobalIamConfig.getIamHost());
	}
}
