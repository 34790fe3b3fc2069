/*
 * Checks ReplicaMode's parsing of "EC_" strings, its rule check against a size, and the list of
 * modes it gives for a size.
 */
package cn.synoza.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReplicaModeTest {
	@Test
	void parserTakesThreeOrFourPartsAndDerivesTheMinimum() {
		// With only two numbers, in the cases shown the third is the first plus the second minus
		// one, but never below 1: 4+2-1=5, 3+0-1=2, and 1+0-1=0 becomes 1.
		assertEquals("EC_4_2_6", ReplicaMode.parser("EC_4_2_6").toStringAll());
		assertEquals("EC_4_2_5", ReplicaMode.parser("EC_4_2").toStringAll());
		assertEquals("EC_3_0_2", ReplicaMode.parser("EC_3_0").toStringAll());
		assertEquals("EC_1_0_1", ReplicaMode.parser("EC_1_0").toStringAll());
		// Two or five numbers give null, not an exception.
		assertNull(ReplicaMode.parser("EC_4"));
		assertNull(ReplicaMode.parser("EC_1_2_3_4"));
		// equality ignores the minimum
		assertEquals(ReplicaMode.parser("EC_4_2_6"), ReplicaMode.parser("EC_4_2"));
	}

	@Test
	void checkReplicaModeRules() {
		// Each false case changes one part of a true one; (4,2,5) passes for 6 but fails for 5,
		// where only the size differs.
		assertTrue(ReplicaMode.checkReplicaMode(new ReplicaMode(4, 2, 5), 6));
		assertTrue(ReplicaMode.checkReplicaMode(new ReplicaMode(3, 0, 1), 3));
		assertFalse(ReplicaMode.checkReplicaMode(new ReplicaMode(0, 2, 2), 6));
		assertFalse(ReplicaMode.checkReplicaMode(new ReplicaMode(2, -1, 2), 6));
		assertFalse(ReplicaMode.checkReplicaMode(new ReplicaMode(4, 2, 7), 6));
		assertFalse(ReplicaMode.checkReplicaMode(new ReplicaMode(4, 2, 3), 6));
		assertFalse(ReplicaMode.checkReplicaMode(new ReplicaMode(4, 2, 5), 5));
	}

	@Test
	void replicaModesListsTheModesOfTheFirstSize() {
		List<String> modes = new ArrayList<>();
		for (ReplicaMode m : ReplicaMode.replicaModes(4)) {
			modes.add(m.toStringAll());
		}
		// For size 4 the seven modes come in this order.
		assertEquals(List.of("EC_1_0_1", "EC_2_0_2", "EC_3_0_3", "EC_4_0_4", "EC_1_1_2", "EC_1_2_3", "EC_2_1_3"), modes);
		// Size 8 gives the same count, 7, as size 4.
		assertEquals(7, ReplicaMode.replicaModes(8).size());
	}
}
