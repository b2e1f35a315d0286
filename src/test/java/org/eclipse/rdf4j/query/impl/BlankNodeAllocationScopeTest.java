/*
 * Exercises the scope that hands out fresh blank nodes during query evaluation. The tests show
 * which reserved, stored and caller-supplied IDs are skipped, and when allocation is refused
 * because freshness cannot be shown. They also check that one node is kept per label in each
 * solution and solution occurrence. Finally they cover how a scope is activated and tied to an
 * owner, and how reference snapshots are cached against the algebra's identity stamps.
 */
package org.eclipse.rdf4j.query.impl;

import static org.eclipse.rdf4j.query.impl.TestBackend.VF;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope.IdentityStamp;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope.SolutionActivation;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope.SolutionSnapshot;
import org.junit.jupiter.api.Test;

class BlankNodeAllocationScopeTest {

	private static final IRI P = VF.createIRI("urn:p");

	@Test
	void freshNodesAvoidReservedAndStoredIDs() {
		// With prefix "s-" and no known-ID check, candidates are tried in order as s-0, s-1 and so
		// on.
		BlankNodeAllocationScope scope = new BlankNodeAllocationScope("s-", null);
		scope.bindLocalValueFactory(new TestBackend("s-1", "s-7"));
		scope.reserveKnownID("s-0");
		scope.reserve("s-2");
		scope.reserve(VF.createBNode("s-3"));
		MapBindingSet bindings = new MapBindingSet();
		// Blank nodes inside the triple terms of bound values are reserved too: s-4 as a subject
		// and s-5 one level deeper.
		bindings.addBinding("t", VF.createTripleTerm(VF.createBNode("s-4"), P,
				VF.createTripleTerm(VF.createBNode("s-5"), P, P)));
		scope.reserve(bindings);
		// Dataset graph names are reserved as well: s-6 from the named graphs and s-8 as the
		// insert graph.
		scope.reserve(new TestDataset(null, Set.of(VF.createBNode("s-6")), null, VF.createBNode("s-8"), true));
		BNode fresh = scope.createBNode(VF);
		assertInstanceOf(GeneratedBNode.class, fresh);
		// Every ID from s-0 to s-8 is taken, either by a reservation or by the bound backend's
		// stored set (s-1, s-7). The first free candidate is therefore s-9.
		assertEquals("s-9", fresh.getID());

		// The known-ID check refuses k-0. k-1 is returned even though the factory passed to
		// createBNode lists it as stored.
		BlankNodeAllocationScope known = new BlankNodeAllocationScope("k-", id -> id.equals("k-0"));
		assertEquals("k-1", known.createBNode(new TestBackend("k-1")).getID());
	}

	@Test
	void allocationIsRefusedWhenFreshnessCannotBeShown() {
		// The no-argument scope can allocate until something is reserved. After that it refuses,
		// and so does a scope derived from it.
		BlankNodeAllocationScope fixed = new BlankNodeAllocationScope();
		assertInstanceOf(GeneratedBNode.class, fixed.createBNode(VF));
		fixed.reserve("r");
		assertThrows(QueryEvaluationException.class, () -> fixed.createBNode(VF));
		assertThrows(QueryEvaluationException.class, () -> fixed.newEvaluationScope().createBNode(VF));
		// A failure inside the factory is wrapped in QueryEvaluationException, with the original
		// exception kept as the cause.
		assertInstanceOf(IllegalArgumentException.class, assertThrows(QueryEvaluationException.class,
				() -> fixed.createBNode(new TestBackend(id -> {
					throw new IllegalArgumentException(id);
				}))).getCause());
		// A factory that returns a node with a different ID from the one requested is refused.
		assertThrows(QueryEvaluationException.class,
				() -> new BlankNodeAllocationScope().createBNode(new TestBackend(id -> id + "x")));

		BlankNodeAllocationScope bound = new BlankNodeAllocationScope();
		bound.bindLocalValueFactory(new TestBackend());
		// The local value factory can be bound only once per scope.
		assertThrows(QueryEvaluationException.class, () -> bound.bindLocalValueFactory(new TestBackend()));
	}

	@Test
	void oneBlankNodePerLabelPerSolution() {
		BlankNodeAllocationScope scope = new BlankNodeAllocationScope("s-", null);
		TestBackend backend = new TestBackend();
		MapBindingSet row = new MapBindingSet();
		// Within one row a label always maps to one node. A different label, or a different row
		// object, gets a different node.
		BNode b = scope.getOrCreateBNode("b", row, backend);
		assertSame(b, scope.getOrCreateBNode("b", row, backend));
		assertNotEquals(b, scope.getOrCreateBNode("c", row, backend));
		assertNotEquals(b, scope.getOrCreateBNode("b", new MapBindingSet(), backend));
		SolutionSnapshot snapshot;
		// Visiting an occurrence makes the row current, so a null row resolves to that row's
		// nodes. The snapshot captures them.
		try (SolutionActivation visit = scope.visitSolutionOccurrence(row, "union")) {
			assertSame(b, scope.getOrCreateBNode("b", null, backend));
			snapshot = scope.snapshotCurrentSolution();
		}
		// A second visit of the same row with the same tag is a new occurrence and gets new nodes.
		try (SolutionActivation again = scope.visitSolutionOccurrence(row, "union")) {
			assertNotEquals(b, scope.getOrCreateBNode("b", null, backend));
		}
		MapBindingSet restored = new MapBindingSet();
		// Restoring the snapshot into an empty row gives that row the nodes of the first
		// occurrence.
		scope.restoreSolution(restored, snapshot);
		assertSame(b, scope.getOrCreateBNode("b", restored, backend));
		// Beginning an occurrence gets new nodes even for a restored row.
		try (SolutionActivation begun = scope.beginSolutionOccurrence(restored)) {
			assertNotEquals(b, scope.getOrCreateBNode("b", null, backend));
		}
	}

	@Test
	void activeScopeAndScopePerOwner() {
		BlankNodeAllocationScope scope = new BlankNodeAllocationScope();
		// With nothing activated, currentOrNew returns a scope other than this one.
		assertNotSame(scope, BlankNodeAllocationScope.currentOrNew());
		Object owner = new Object();
		try (BlankNodeAllocationScope.Activation active = scope.activate()) {
			// Activations nest: the inner one shadows this scope until it is closed.
			try (BlankNodeAllocationScope.Activation inner = new BlankNodeAllocationScope().activate()) {
				assertNotSame(scope, BlankNodeAllocationScope.currentOrNew());
			}
			assertSame(scope, BlankNodeAllocationScope.currentOrNew());
			// forOwner ties the active scope to the owner, and the tie outlasts the activation. A
			// different owner gets a different scope.
			assertSame(scope, BlankNodeAllocationScope.forOwner(owner));
		}
		assertSame(scope, BlankNodeAllocationScope.forOwner(owner));
		assertNotSame(scope, BlankNodeAllocationScope.forOwner(new Object()));
	}

	@Test
	void remembersReferencesWhileTheAlgebraIsUnchanged() {
		BlankNodeAllocationScope scope = new BlankNodeAllocationScope();
		Object root = new Object();
		// Each identity stamp pairs an object with a label. A snapshot is found only when the same
		// stamps are passed in again.
		List<IdentityStamp> structure = List.of(new IdentityStamp(root, "join"),
				new IdentityStamp(VF.createBNode("n"), "n"));
		scope.rememberReferenceSnapshot(root, Set.of("r"), Set.of("k"), structure);
		assertEquals(Set.of("r"), scope.getReferenceSnapshot(root, structure));
		// The known-identity snapshot is the union of the references, the known IDs and the
		// blank-node IDs found in the stamps. An equal copy of the stamp list matches.
		assertEquals(Set.of("r", "k", "n"), scope.getKnownIdentitySnapshot(root, List.copyOf(structure)));
		// A stamp with a changed label does not find the snapshot.
		assertNull(scope.getReferenceSnapshot(root, List.of(new IdentityStamp(root, "union"), structure.get(1))));
		// After the mismatched lookup, the original stamps no longer find the snapshot either.
		assertNull(scope.getReferenceSnapshot(root, structure));
	}
}
