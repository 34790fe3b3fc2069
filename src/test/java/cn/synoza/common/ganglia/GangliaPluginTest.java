/*
 * Sends metrics through GangliaPlugin and checks that each reaches both addresses in gmetadAddr,
 * and that GangliaMan builds fake-IP host names from the prefix in the region config. The config
 * goes into ZooKeeper under region1's oosConfig before any test runs. receive reads two datagrams
 * for one metric and joins them as text, so the checks need no knowledge of the packet layout.
 */
package cn.synoza.common.ganglia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.synoza.common.InProcessZK;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Two UDP sockets on loopback stand in for gmond and its backup, which gmetadAddr names.
 */
class GangliaPluginTest {
	@RegisterExtension
	static InProcessZK zk = new InProcessZK(InProcessZK.PORT);
	static DatagramSocket gmond;
	static DatagramSocket backup;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick free ports, which are then written into the config.
		gmond = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		backup = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// The 5 s timeout makes receive throw rather than hang when a packet never comes.
		gmond.setSoTimeout(5000);
		backup.setSoTimeout(5000);
		zk.write("/oos/dataRegion/region1/config/oosConfig", "{\"gmetadAddr\": \"127.0.0.1:" + gmond.getLocalPort()
				+ ",127.0.0.1:" + backup.getLocalPort() + "\", \"gangliaFakeIpPrefix\": \"10.9\"}");
	}

	@AfterAll
	static void stop() {
		gmond.close();
		backup.close();
	}

	/** The metadata and the value packet of one metric, as text. */
	static String receive(DatagramSocket socket) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 2; i++) {
			// 1500 bytes per packet; a longer datagram would be cut short.
			DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
			socket.receive(p);
			// ISO-8859-1 maps each byte to one char, so binary fields cannot break the decoding of
			// the names around them.
			sb.append(new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1)).append('|');
		}
		return sb.toString();
	}

	@Test
	void metricsReachGmondAndItsBackup() throws Exception {
		GangliaPlugin.sendToGanglia("put_average_time", "12", "int32", "ms", "region1_oos", null);
		for (DatagramSocket socket : new DatagramSocket[] { gmond, backup }) {
			String packets = receive(socket);
			assertTrue(packets.contains("put_average_time") && packets.contains("region1_oos") && packets.contains("12"),
					packets);
		}

		String fake = GangliaMan.getFakeIpHost("ostor_3");
		assertEquals("10.9.1.4:ostor_3", fake);
		// The fake host goes in as the last argument and must show up in the packet text.
		GangliaPlugin.sendToGangliaWithFakeIp("disk_num", "7", "int32", "", "region1_oos", null, fake);
		for (DatagramSocket socket : new DatagramSocket[] { gmond, backup }) {
			String packets = receive(socket);
			assertTrue(packets.contains("disk_num") && packets.contains(fake), packets);
		}
	}

	@Test
	void fakeHostsNumberTheClusters() {
		// The host is the 10.9 prefix, then 1 and a last number, then the name: the name's digits
		// plus one (id12 gives 13, ostor_3 gives 4), 2 for a name without digits and 1 for the OOS
		// group.
		assertEquals("10.9.1.1:region1_oos", GangliaMan.getFakeIpHost(GangliaMan.OOS_GROUP_NAME));
		assertEquals("10.9.1.2:nodigits", GangliaMan.getFakeIpHost("nodigits"));
		assertEquals("10.9.1.13:id12", GangliaMan.getFakeIpHost("id12"));
	}
}
