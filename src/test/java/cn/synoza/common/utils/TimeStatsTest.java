/*
 * Times named operations under a request key with TimeStats: init starts an empty record, each
 * startOpt and endOpt pair adds an entry in call order, and clear removes the key, so a later read
 * throws NullPointerException.
 */
package cn.synoza.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TimeStatsTest {
	@Test
	void operationsAreTimedInTheirOrder() throws Exception {
		TimeStats.init("req");
		assertEquals("{}", TimeStats.getTimeStats("req"));
		TimeStats.startOpt("req", "read");
		Thread.sleep(50);
		TimeStats.endOpt("req", "read");
		TimeStats.startOpt("req", "write");
		TimeStats.endOpt("req", "write");
		String stats = TimeStats.getTimeStats("req");
		assertTrue(stats.matches("\\{read: \\d+, write: \\d+\\}"), stats);
		// The read time is cut out of the text: the 50 ms sleep makes it at least 50, and under
		// 1000 allows for a slow machine.
		long read = Long.parseLong(stats.replaceAll("\\{read: (\\d+),.*", "$1"));
		assertTrue(read >= 50 && read < 1000, stats);
		TimeStats.clear("req");
		assertThrows(NullPointerException.class, () -> TimeStats.getTimeStats("req"));
	}
}
