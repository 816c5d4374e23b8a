/*
 * Checks how CachedValueExtractor resolves dotted paths through maps, ODRecord entries and bean
 * getters. It drops dollar signs and skips empty parts between dots. An unknown name, or a null
 * that must be walked past, throws NoSuchFieldException.
 */
package com.gallabex.report.od;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CachedValueExtractorTest {

	/**
	 * The path part "address" reaches this getter, which shows that beans are walked through their
	 * getters.
	 */
	public static class Customer {
		public Map<String, Object> getAddress() {
			return Map.of("town", "Bern");
		}
	}

	@Test
	void pathsWalkMapsRecordsAndBeansIgnoringDollarsAndEmptyParts() throws Exception {
		ODRecord record = new ODRecord();
		record.put("customer", new Customer());
		record.put("none", null);
		Map<String, Object> data = Map.of("rec", record);
		CachedValueExtractor extractor = new CachedValueExtractor();

		assertEquals("Bern", extractor.getValue(data, "rec.customer.address.town"));
		// Dollars are removed anywhere in a part ("cust$omer" gives "customer"), and the empty
		// parts from ".." and the trailing dot are skipped.
		assertEquals("Bern", extractor.getValue(data, "$rec..cust$omer.address.town."));
		// A path of only dots has no parts, so the start object itself is returned.
		assertSame(data, extractor.getValue(data, ".."));
		// A null at the path's last step is returned as is; only a null met before the end throws,
		// as the next test shows.
		assertNull(extractor.getValue(data, "rec.none"));
	}

	@Test
	void unknownNamesAndNullsOnThePathThrowNoSuchFieldException() {
		ODRecord record = new ODRecord();
		record.put("none", null);
		CachedValueExtractor extractor = new CachedValueExtractor();

		assertThrows(NoSuchFieldException.class, () -> extractor.getValue(Collections.emptyMap(), "missing"));
		assertThrows(NoSuchFieldException.class, () -> extractor.getValue(record, "missing"));
		assertThrows(NoSuchFieldException.class, () -> extractor.getValue(new Customer(), "phone"));
		assertThrows(NoSuchFieldException.class, () -> extractor.getValue(record, "none.town"));
	}
}
