/*
 * Checks that Misc formats and parses dates in GMT whatever the JVM's default zone, by moving that
 * zone eight hours east of GMT before working on the epoch.
 */
package cn.synoza.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class MiscDatesTest {
	@Test
	void datesAreParsedAndFormattedInGMTWhateverTheLocalZone() throws Exception {
		// a JVM east of GMT, as on the product's hosts
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		Date epoch = new Date(0);
		assertEquals("Thu, 1 Jan 1970 00:00:00 GMT", Misc.formatGMTTime(epoch));
		assertEquals(epoch, Misc.parseDateFormat("Thu, 1 Jan 1970 00:00:00 GMT"));
		// An explicit offset is honoured: 08:00 at +0800 is 00:00 GMT, the epoch.
		assertEquals(epoch, Misc.parseDateFormat("Thu, 1 Jan 1970 08:00:00 +0800"));
		assertEquals("Thu, 1 Jan 1970 00:00:00 GMT", Misc.formatGMTTime(epoch));
	}
}
