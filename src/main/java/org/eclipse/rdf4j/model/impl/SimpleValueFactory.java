/*
 * Creates IRIs, blank nodes and triple terms as small immutable objects, reached through one
 * shared instance. A blank node created without an ID gets this instance's random prefix followed
 * by a counter value, so repeated calls on one instance give different IDs.
 */
package org.eclipse.rdf4j.model.impl;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;

/**
 * A value factory whose IRIs and triple terms are equal by value.
 */
public class SimpleValueFactory implements ValueFactory {

	private static final SimpleValueFactory INSTANCE = new SimpleValueFactory();

	/**
	 * Built from "n", the 32 hex digits of a random UUID with its hyphens removed, and "-", and
	 * fixed for the life of the instance.
	 */
	private final String prefix = "n" + UUID.randomUUID().toString().replace("-", "") + "-";
	private final AtomicLong next = new AtomicLong();

	protected SimpleValueFactory() {
	}

	public static SimpleValueFactory getInstance() {
		return INSTANCE;
	}

	public IRI createIRI(String iri) {
		return new SimpleIRI(Objects.requireNonNull(iri));
	}

	@Override
	public BNode createBNode() {
		// getAndIncrement yields 0, 1, 2 and so on, so the first two IDs end in "-0" and "-1", and
		// concurrent calls never share a value.
		return createBNode(prefix + next.getAndIncrement());
	}

	@Override
	public BNode createBNode(String id) {
		// A null ID is rejected by the SimpleBNode constructor.
		return new SimpleBNode(id);
	}

	@Override
	public TripleTerm createTripleTerm(Resource subject, IRI predicate, Value object) {
		// A null part throws NullPointerException before the record is built.
		return new SimpleTripleTerm(Objects.requireNonNull(subject), Objects.requireNonNull(predicate),
				Objects.requireNonNull(object));
	}

	private record SimpleIRI(String iri) implements IRI {
	}

	private record SimpleTripleTerm(Resource subject, IRI predicate, Value object) implements TripleTerm {
		@Override
		public Resource getSubject() {
			return subject;
		}

		@Override
		public IRI getPredicate() {
			return predicate;
		}

		@Override
		public Value getObject() {
			return object;
		}
	}
}
