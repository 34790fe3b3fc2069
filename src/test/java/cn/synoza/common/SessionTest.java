package cn.synoza.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SessionTest {
	@Test
	void entriesLiveUntilTheirTimeoutAndThenGoToTheHandler() throws Exception {
		List<String> expired = new ArrayList<>();
		Session<String, String> session = new Session<>(900, e -> expired.add(e.getKey() + "=" + e.getValue().second()));
		assertNull(session.update("a", "1"));
		assertEquals("1", session.update("a", "2"));
		session.update("b", "3");
		assertEquals("2", session.get("a"));
		assertEquals("3", session.remove("b"));
		assertNull(session.get("b"));

		Thread.sleep(600);
		// getAndUpdate and update(k) give "a" a new timeout
		assertEquals("2", session.getAndUpdate("a"));
		session.update("c", "4");
		Thread.sleep(600);
		assertEquals("2", session.update("a"));
		Thread.sleep(600);
		// "c" is past its timeout: the next put hands it to the handler and drops it
		session.update("d", "5");
		assertEquals(List.of("c=4"), expired);
		assertNull(session.get("c"));
		assertEquals("2", session.get("a"));

		Thread.sleep(1200);
		// an expired entry gives null from getAndUpdate and is dropped without the handler
		assertNull(session.getAndUpdate("a"));
		assertNull(session.get("a"));
		assertEquals(List.of("c=4"), expired);
	}
}
