package org.eclipse.rdf4j.model;

/**
 * An RDF IRI.
 */
public interface IRI extends Resource {
}
