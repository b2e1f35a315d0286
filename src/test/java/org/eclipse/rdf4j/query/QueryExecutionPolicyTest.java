/*
 * Checks that QueryExecutionPolicy.of returns one of two shared instances for its flag, and that
 * each instance reports the matching experimental-optimization setting.
 */
package org.eclipse.rdf4j.query;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class QueryExecutionPolicyTest {

	@Test
	void ofChoosesTheSharedPolicy() {
		assertSame(QueryExecutionPolicy.EXPERIMENTAL, QueryExecutionPolicy.of(true));
		assertSame(QueryExecutionPolicy.DEFAULT, QueryExecutionPolicy.of(false));
		// The assertSame checks above prove identity, so this reads the flag held by the shared
		// instance itself.
		assertTrue(QueryExecutionPolicy.of(true).experimentalQueryOptimizations());
		assertFalse(QueryExecutionPolicy.DEFAULT.experimentalQueryOptimizations());
	}
}
