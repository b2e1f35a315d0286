package org.eclipse.rdf4j.query.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class BlankNodeReferencesTest {

	@Test
	void referenceTokensRoundTrip() {
		String id = "a b>\uD83D\uDE00";
		String token = BlankNodeReferences.toReference(id);
		assertEquals("<_:a\\u0020b\\u003E\uD83D\uDE00>", token);
		assertEquals("_:" + id, BlankNodeReferences.decodeIRIRef(token));
		assertEquals("\uD83D\uDE00J", BlankNodeReferences.decodeIRIRef("<\\U0001f600\\u004a>"));
	}

	@Test
	void badTokensAreRefused() {
		for (String token : new String[] { "a", "<a", "<a b>", "<a>b>", "<a\\>", "<\\u12>", "<\\u12G4>",
				"<\\x0041>", "<\\U00110000>", "<\\uD800>", "<\uD800>" }) {
			assertThrows(IllegalArgumentException.class, () -> BlankNodeReferences.decodeIRIRef(token), token);
		}
		assertThrows(IllegalArgumentException.class, () -> BlankNodeReferences.toIRIRef("\uD800"));
	}
}
