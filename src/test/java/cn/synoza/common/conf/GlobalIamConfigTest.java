package cn.synoza.common.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.synoza.common.InProcessZK;
import cn.synoza.common.node.OosZKNode;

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
		assertEquals("http", GlobalIamConfig.getProtocol());

		zk.write(OosZKNode.globalIamConfigPath, "{\"policyCacheWhiteList\": \"\", \"ak\": \"new-ak\"}");
		InProcessZK.await(() -> GlobalIamConfig.getAk().equals("new-ak"));
		assertEquals(Set.of(), GlobalIamConfig.getPolicyCacheWhiteList());
		assertEquals("iam.example", GlobalIamConfig.getIamHost());
	}
}
