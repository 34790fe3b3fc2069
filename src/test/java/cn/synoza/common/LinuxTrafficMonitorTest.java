/*
 * Checks that LinuxTrafficMonitor, reading a file laid out like the Linux /proc/net/dev table,
 * reports receive and transmit rates in kB per second, per interface and as a total. The test
 * writes a first snapshot, lets the monitor start, writes a second snapshot with larger byte
 * counters, then reads the rates once a full one-second sample has passed.
 */
package cn.synoza.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.tuple.Pair;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinuxTrafficMonitorTest {
	@TempDir
	Path dir;

	static String line(String eth, long rx, long tx) {
		// The receive byte count comes first, then seven more receive columns, then the transmit
		// byte count, in the header's column order; %6s right-aligns the interface name to six
		// characters.
		return String.format("%6s: %d 10 0 0 0 0 0 0 %d 10 0 0 0 0 0 0%n", eth, rx, tx);
	}

	/**
	 * eth1 is fixed at 5000 in both snapshots, so its rate must come out as 0.
	 */
	static String dev(long eth0Rx, long eth0Tx, long lo, long bond) {
		return "Inter-|   Receive                                                |  Transmit\n"
				+ " face |bytes    packets errs drop fifo frame compressed multicast|bytes    packets errs drop fifo colls carrier compressed\n"
				+ line("lo", lo, lo) + line("eth0", eth0Rx, eth0Tx) + line("eth1", 5000, 5000) + line("bond0", bond, bond);
	}

	@Test
	void totalAndPerInterfaceRatesLeaveLoopbackAndBondsOutOfTheTotal() throws Exception {
		File netfile = dir.resolve("dev").toFile();
		Files.writeString(netfile.toPath(), dev(1000, 1000, 1000, 1000));
		LinuxTrafficMonitor monitor = new LinuxTrafficMonitor(netfile);
		// The short wait lets the monitor read the first snapshot before the counters change.
		Thread.sleep(300);
		// within the next one-second sample: eth0 gets 200 kB in and 100 kB out, lo and bond0 much more
		Files.writeString(netfile.toPath(), dev(1000 + 204800, 1000 + 102400, 1000 + 1024000, 1000 + 1024000));
		// More than a second, so at least one whole sample covers the change.
		Thread.sleep(1100);

		Pair<Double, Double> total = monitor.getBandwidth();
		// eth0 took 204800 bytes, which is 200 kB, in about one second, so about 200 kB/s; the
		// band allows for timing jitter. The total matches eth0 alone because eth1 did not move
		// and lo and bond0 are left out.
		assertTrue(total.first() > 170 && total.first() < 230, "rx " + total.first());
		assertTrue(total.second() > 85 && total.second() < 115, "tx " + total.second());
		Pair<Double, Double> eth0 = monitor.getBandwidth("eth0");
		assertTrue(eth0.first() > 170 && eth0.first() < 230, "eth0 rx " + eth0.first());
		assertTrue(eth0.second() > 85 && eth0.second() < 115, "eth0 tx " + eth0.second());
		// lo gained 1024000 bytes, which is 1000 kB, so its own rate stays above 850.
		assertTrue(monitor.getBandwidth("lo").first() > 850);
		assertEquals(0.0, monitor.getBandwidth("eth1").first());
		// An interface absent from the file gives 0.0, not an error.
		assertEquals(0.0, monitor.getBandwidth("eth9").first());
	}
}
