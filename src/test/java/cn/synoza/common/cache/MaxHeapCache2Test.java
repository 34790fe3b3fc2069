package cn.synoza.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class MaxHeapCache2Test {
	static void add(MaxHeapCache2<String> cache, String key, int times) {
		for (int i = 0; i < times; i++) {
			cache.add(key);
		}
	}

	@Test
	void mostAddedKeysComeFirstUntilTheyLeaveTheWindow() throws Exception {
		MaxHeapCache2<String> cache = new MaxHeapCache2<>(2, 2500);
		add(cache, "b", 2);
		add(cache, "a", 5);
		add(cache, "c", 1);
		assertNull(cache.peek());
		Thread.sleep(1200);
		// the background refresh, once a second, keeps the two most added
		assertEquals("a", cache.peek());
		assertEquals(List.of("a", "b"), cache.peek(5));
		assertFalse(cache.contains("c"));

		cache.remove("a");
		assertEquals(List.of("b"), cache.peek(5));
		Thread.sleep(5);
		add(cache, "a", 1);
		Thread.sleep(2300);
		// the early adds have left the window; the "a" added after its removal has not
		assertEquals(List.of("a"), cache.peek(5));
		Thread.sleep(1500);
		assertNull(cache.peek());
	}
}
