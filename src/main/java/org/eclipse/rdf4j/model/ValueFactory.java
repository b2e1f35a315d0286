/*
 * Declares creation of blank nodes, with or without an ID, and triple terms.
 */
package org.eclipse.rdf4j.model;

/**
 * Creates RDF values.
 */
public interface ValueFactory {

	BNode createBNode();

	BNode createBNode(String id);

	TripleTerm createTripleTerm(Resource subject, IRI predicate, Value object);
}
