/*
 * Checks that processUniqueId keeps one counter per source-system-and-currency prefix in the given
 * map, stores it as three-digit text and appends it to the prefix.
 */
package com.draledor.pangea.hook;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class GDMUnitEvolHookTest {

	@Test
	public void countsIdsPerSourceSystemAndCurrency() {
		Map<String, String> counters = new HashMap<>();
		assertEquals("SAPUSD001", GDMUnitEvolHook.processUniqueId(counters, "SAP", "USD"));
		assertEquals("SAPUSD002", GDMUnitEvolHook.processUniqueId(counters, "SAP", "USD"));
		assertEquals("SAPEUR001", GDMUnitEvolHook.processUniqueId(counters, "SAP", "EUR"));
		assertEquals("002", counters.get("SAPUSD"));
	}
}
