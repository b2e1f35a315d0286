/*
 * Tests how blank nodes from a remote endpoint's results are brought into local evaluation under
 * local aliases while keeping their provenance. A response scope maps each remote ID once.
 * Canonical IDs keep equality and trusted identity across responses, and non-canonical ones do
 * not. Bindings sent back to an endpoint must carry canonical IDs of that same endpoint. Other
 * tests check that copies keep provenance, and that a spill scope swaps remote and repository
 * nodes for references and resolves them back.
 */
package org.eclipse.rdf4j.query.impl;

import static org.eclipse.rdf4j.query.impl.TestBackend.VF;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.impl.RemoteBNode.Provenance;
import org.eclipse.rdf4j.query.impl.RemoteBNode.ResponseScope;
import org.junit.jupiter.api.Test;

class RemoteBNodeTest {

	private static final IRI P = VF.createIRI("urn:p");
	private final Object endpoint = new Object();

	/** Imports a remote blank node through a new allocation scope, so that its alias is always {@code l-0}. */
	private RemoteBNode imported(String remoteID, boolean canonical) {
		return (RemoteBNode) RemoteBNode
				.newResponseScope(new BlankNodeAllocationScope("l-", null), new TestBackend(), endpoint, canonical)
				.map(VF.createBNode(remoteID));
	}

	@Test
	void importsTheBlankNodesOfRemoteResults() {
		BlankNodeAllocationScope scope = new BlankNodeAllocationScope("l-", null);
		TestBackend backend = new TestBackend();
		ResponseScope response = RemoteBNode.newResponseScope(scope, backend, endpoint, false);
		// Within one response, the same remote ID maps to the same alias, and so does the mapped
		// node itself.
		RemoteBNode first = (RemoteBNode) response.map(VF.createBNode("r"));
		assertSame(first, response.map(VF.createBNode("r")));
		assertSame(first, response.map(first));
		assertEquals(new Provenance(endpoint, "r", false), first.getProvenance());
		RemoteBNode foreign = imported("f", false);
		// A node imported through another response gets its own alias here, but its provenance is
		// kept.
		RemoteBNode foreignAlias = (RemoteBNode) response.map(foreign);
		assertSame(foreignAlias, response.map(foreign));
		assertEquals(foreign.getProvenance(), foreignAlias.getProvenance());
		// A non-canonical ID in a new response becomes a different node, even from the same
		// endpoint.
		RemoteBNode other = (RemoteBNode) RemoteBNode.newResponseScope(scope, backend, endpoint, false)
				.map(VF.createBNode("r"));
		assertNotEquals(first, other);
		assertFalse(RemoteBNode.sameTrustedIdentity(first, other));

		// With canonical IDs, nodes mapped in different responses are equal and share trusted
		// identity.
		RemoteBNode canonical = (RemoteBNode) RemoteBNode.newResponseScope(scope, backend, endpoint, true)
				.map(VF.createBNode("r"));
		ResponseScope next = RemoteBNode.newResponseScope(scope, backend, endpoint, true);
		RemoteBNode again = (RemoteBNode) next.map(VF.createBNode("r"));
		assertEquals(canonical, again);
		assertTrue(RemoteBNode.sameTrustedIdentity(canonical, again));
		// Blank nodes inside triple terms are mapped through the same per-response table.
		assertSame(again, ((TripleTerm) next.map(VF.createTripleTerm(VF.createBNode("r"), P, P))).getSubject());

		MapBindingSet original = new MapBindingSet();
		original.addBinding("x", canonical);
		// Seeded original bindings are taken into account when aliases are made. The alias created
		// for "s" below is l-4.
		next.seedOriginalBindings(bindings("y", VF.createBNode("l-3")));
		MapBindingSet result = bindings("x", VF.createBNode("r"));
		result.addBinding("y", VF.createBNode("s"));
		// Mapping a result row against the caller's original bindings keeps the binding order. For
		// the canonical ID the caller sent, it returns the caller's own node.
		BindingSet mapped = next.map(result, original);
		assertEquals(List.of("x", "y"), List.copyOf(mapped.getBindingNames()));
		assertSame(canonical, mapped.getValue("x"));
		assertEquals("l-4", ((BNode) mapped.getValue("y")).getID());
		MapBindingSet plain = bindings("p", P);
		// A row with no blank nodes is returned as the same object.
		assertSame(plain, next.map(plain, original));
	}

	@Test
	void sendsBindingsToARemoteReceiverOnlyWithCanonicalIDs() {
		RemoteBNode remote = imported("r", true);
		BNode local = VF.createBNode("local");
		MapBindingSet caller = bindings("x", remote);
		caller.addBinding("y", local);
		// Only the listed names are converted. x, and the remote node inside z's triple term, go
		// out as the canonical remote ID. y is unlisted and passes through unchanged.
		BindingSet wire = RemoteBNode.toRemoteBindings(caller, bindings("z", VF.createTripleTerm(remote, P, P)),
				Set.of("x", "z"), endpoint, true, true);
		assertEquals(VF.createBNode("r"), wire.getValue("x"));
		assertSame(local, wire.getValue("y"));
		assertEquals(VF.createTripleTerm(VF.createBNode("r"), P, P), wire.getValue("z"));
		// originalBindings recovers the caller's node only for the converted plain binding. For a
		// row not produced by toRemoteBindings, it returns the input itself.
		assertSame(remote, RemoteBNode.originalBindings(wire).getValue("x"));
		assertFalse(RemoteBNode.originalBindings(wire).hasBinding("z"));
		assertSame(caller, RemoteBNode.originalBindings(caller));

		// Listing a local blank node among the names to convert is refused.
		assertThrows(QueryEvaluationException.class,
				() -> RemoteBNode.toRemoteBindings(caller, Set.of("y"), endpoint, true, true));
		// A remote node is refused when it is sent to another endpoint, when the first flag is
		// false, or when its ID is not canonical.
		assertThrows(QueryEvaluationException.class,
				() -> RemoteBNode.toRemoteValue(remote, new Object(), true, true));
		assertThrows(QueryEvaluationException.class, () -> RemoteBNode.toRemoteValue(remote, endpoint, false, true));
		RemoteBNode nonCanonical = imported("r", false);
		assertThrows(QueryEvaluationException.class, () -> RemoteBNode.toRemoteValue(nonCanonical, endpoint, true, true));
	}

	@Test
	void copiesKeepTheirProvenance() {
		RemoteBNode remote = imported("r", true);
		// A plain node with the same ID stands in as a copy of the remote node.
		BNode copy = VF.createBNode(remote.getID());
		// preserveProvenance returns the original when given the original. For a copy with an
		// equal ID, it restores the remote identity, and it refuses a changed ID.
		assertSame(remote, RemoteBNode.preserveProvenance(remote, remote));
		assertTrue(RemoteBNode.sameTrustedIdentity(remote,
				(RemoteBNode) RemoteBNode.preserveProvenance(remote, copy)));
		assertThrows(QueryEvaluationException.class,
				() -> RemoteBNode.preserveProvenance(remote, VF.createBNode("changed")));

		TripleTerm triple = VF.createTripleTerm(remote, P, VF.createTripleTerm(remote, P, P));
		TripleTerm captured = VF.createTripleTerm(copy, P, VF.createTripleTerm(copy, P, P));
		assertFalse(RemoteBNode.containsRemoteIdentity(captured));
		// Triple terms are matched position by position, including nested ones. The result equals
		// the captured value but carries the remote identity again, and a value of a different
		// shape is refused.
		Value preserved = RemoteBNode.preserveProvenance(triple, captured);
		assertEquals(captured, preserved);
		assertTrue(RemoteBNode.containsRemoteIdentity(((TripleTerm) preserved).getObject()));
		assertThrows(QueryEvaluationException.class, () -> RemoteBNode.preserveProvenance(triple, P));

		GeneratedBNode generated = GeneratedBNode.restore("g");
		// Generated nodes are preserved the same way: the same ID returns the node, and a
		// different ID is refused.
		assertSame(generated, RemoteBNode.preserveProvenance(generated, VF.createBNode("g")));
		assertThrows(QueryEvaluationException.class,
				() -> RemoteBNode.preserveProvenance(generated, VF.createBNode("h")));
	}

	@Test
	void spillsAndRestoresRemoteAndRepositoryBlankNodes() {
		RemoteBNode remote = imported("r", true);
		RepositoryBNode stored = RepositoryBNode.fromNegotiatedResult("w", "raw", true);
		try (RemoteBNode.SpillScope spill = new RemoteBNode.SpillScope()) {
			// replace returns a reference object, and the same one for a repeated node. Resolving
			// it gives back a node with the same trusted identity.
			Object reference = spill.replace(remote);
			assertSame(reference, spill.replace(remote));
			assertTrue(RemoteBNode.sameTrustedIdentity(remote,
					assertInstanceOf(RemoteBNode.class, spill.resolve(reference))));
			// A repository node resolves to the very same object, and a value that is not a blank
			// node passes through replace unchanged.
			assertSame(stored, spill.resolve(spill.replace(stored)));
			assertSame(P, spill.replace(P));
			// Replacing another imported remote node here is refused, and a reference cannot be
			// resolved in a different spill scope.
			assertThrows(QueryEvaluationException.class, () -> spill.replace(imported("s", true)));
			assertThrows(QueryEvaluationException.class, () -> new RemoteBNode.SpillScope().resolve(reference));
		}
	}

	private static MapBindingSet bindings(String name, Value value) {
		MapBindingSet bindings = new MapBindingSet();
		bindings.addBinding(name, value);
		return bindings;
	}
}
