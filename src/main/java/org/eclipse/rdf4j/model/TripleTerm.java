package org.eclipse.rdf4j.model;

/**
 * An RDF triple used as a value.
 */
public interface TripleTerm extends Value {

	Resource getSubject();

	IRI getPredicate();

	Value getObject();
}
