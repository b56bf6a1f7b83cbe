/*
 * Checks three static zza overloads of zzf: one takes keys and values as inline pairs, one takes
 * parallel key and value arrays, and one takes set items as varargs. Each result must equal the
 * expected map or set and must throw UnsupportedOperationException when it is changed.
 */
package com.google.android.gms.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class zzfTest {

	@Test
	public void mapsHoldTheirPairsAndAreUnmodifiable() {
		Map<String, Integer> three = zzf.zza("a", 1, "b", 2, "c", 3);
		assertEquals(Map.of("a", 1, "b", 2, "c", 3), three);
		assertThrows(UnsupportedOperationException.class, () -> three.put("d", 4));

		// The six-pair call covers a longer argument list than the three-pair call above it.
		Map<String, Integer> six = zzf.zza("a", 1, "b", 2, "c", 3, "d", 4, "e", 5, "f", 6);
		assertEquals(Map.of("a", 1, "b", 2, "c", 3, "d", 4, "e", 5, "f", 6), six);
		assertThrows(UnsupportedOperationException.class, () -> six.remove("a"));

		// Runs sizes 0 to 3, so the empty map is covered too; copyOf cuts both arrays to the first
		// n entries.
		for (int n = 0; n <= 3; n++) {
			String[] keys = Arrays.copyOf(new String[] {"a", "b", "c"}, n);
			Integer[] values = Arrays.copyOf(new Integer[] {1, 2, 3}, n);
			Map<String, Integer> map = zzf.zza(keys, values);
			assertEquals(n, map.size());
			for (int i = 0; i < n; i++) {
				assertEquals(values[i], map.get(keys[i]));
			}
			assertThrows(UnsupportedOperationException.class, () -> map.put("z", 0));
		}
	}

	@Test
	public void unequalKeyAndValueArraysAreRefused() {
		// Two keys against one value must be refused, and the message gives the key count first
		// and the value count second.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> zzf.zza(new String[] {"a", "b"}, new Integer[] {1}));
		assertEquals("Key and values array lengths not equal: 2 != 1", e.getMessage());
	}

	@Test
	public void setsOfZeroToFiveItemsHoldThemAndAreUnmodifiable() {
		String[] items = {"a", "b", "c", "d", "e"};
		// Sizes 0 to 5 are tried; with n = 0 the copy is empty, so the result must be an empty
		// set.
		for (int n = 0; n <= items.length; n++) {
			String[] some = Arrays.copyOf(items, n);
			Set<String> set = zzf.zza(some);
			assertEquals(new HashSet<>(Arrays.asList(some)), set);
			assertThrows(UnsupportedOperationException.class, () -> set.add("z"));
		}
		// The varargs form is also called with three literal items.
		assertEquals(Set.of("x", "y", "z"), zzf.zza("x", "y", "z"));
	}
}
