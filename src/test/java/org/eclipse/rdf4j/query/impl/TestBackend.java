/*
 * Gives the tests a backend value factory that delegates node creation to the shared simple
 * factory. The stored-ID set answers both ID checks, but only the stored-ID check is logged in
 * lookups.
 */
package org.eclipse.rdf4j.query.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.BNodeIdResolver;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.StoredBNodeIdResolver;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

/**
 * A backend's value factory for the tests: it stores some blank-node IDs, records its stored-ID lookups, and makes
 * each asked-for ID into the one {@code ids} gives (or fails there).
 */
class TestBackend implements ValueFactory, BNodeIdResolver, StoredBNodeIdResolver {

	/**
	 * A shared plain value factory that the other tests import statically.
	 */
	static final SimpleValueFactory VF = SimpleValueFactory.getInstance();

	/**
	 * Holds each hasStoredBNodeId argument in call order, including repeats, so a test can see
	 * exactly which IDs were looked up.
	 */
	final List<String> lookups = new ArrayList<>();
	private final Set<String> stored;
	private final UnaryOperator<String> ids;

	TestBackend(String... stored) {
		// The identity mapping makes every created node carry exactly the requested ID.
		this(UnaryOperator.identity(), stored);
	}

	TestBackend(UnaryOperator<String> ids, String... stored) {
		// Set.of throws on a duplicate or null ID, so each stored ID may be given only once.
		this.stored = Set.of(stored);
		this.ids = ids;
	}

	@Override
	public BNode createBNode() {
		// Anonymous nodes bypass ids, so their IDs come from the simple factory.
		return VF.createBNode();
	}

	@Override
	public BNode createBNode(String id) {
		// The mapping can rename the ID or throw, which tests use to model a factory that
		// misbehaves.
		return VF.createBNode(ids.apply(id));
	}

	@Override
	public TripleTerm createTripleTerm(Resource subject, IRI predicate, Value object) {
		return VF.createTripleTerm(subject, predicate, object);
	}

	@Override
	public boolean hasBNodeId(String id) {
		// Gives the same answer as hasStoredBNodeId but is not recorded in lookups.
		return stored.contains(id);
	}

	@Override
	public boolean hasStoredBNodeId(String id) {
		lookups.add(id);
		return stored.contains(id);
	}
}
