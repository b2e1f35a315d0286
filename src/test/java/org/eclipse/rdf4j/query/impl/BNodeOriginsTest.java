/*
 * Checks how BNodeOrigins tells whether a blank node refers to a node stored in the backend, and
 * which raw ID rawID reports for a plain node and for a negotiated repository result.
 */
package org.eclipse.rdf4j.query.impl;

import static org.eclipse.rdf4j.query.impl.TestBackend.VF;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class BNodeOriginsTest {

	@Test
	void tellsWhereABlankNodeCameFrom() {
		TestBackend backend = new TestBackend("s");
		BNodeOrigins origins = new BNodeOrigins(backend);
		// A plain node is checked against the backend's stored IDs. The lookups list below shows
		// that "s", asked twice, was looked up only once.
		assertTrue(origins.isReference(VF.createBNode("s")));
		assertTrue(origins.isReference(VF.createBNode("s")));
		assertFalse(origins.isReference(VF.createBNode("t")));
		assertEquals(List.of("s", "t"), backend.lookups);
		// A generated node is not a reference even when its ID is stored, and neither is a plain
		// node checked with a factory that has no stored-ID lookup.
		assertFalse(origins.isReference(GeneratedBNode.restore("s")));
		assertFalse(new BNodeOrigins(VF).isReference(VF.createBNode("s")));

		// A negotiated repository result answers from its flag rather than from the backend. rawID
		// gives its raw ID, not the wire one, and gives a plain node's own ID.
		RepositoryBNode result = RepositoryBNode.fromNegotiatedResult("wire", "raw", true);
		assertTrue(origins.isReference(result));
		assertFalse(origins.isReference(RepositoryBNode.fromNegotiatedResult("s", "s", false)));
		assertEquals("raw", BNodeOrigins.rawID(result));
		assertEquals("s", BNodeOrigins.rawID(VF.createBNode("s")));
	}
}
