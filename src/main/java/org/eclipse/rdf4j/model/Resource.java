package org.eclipse.rdf4j.model;

/**
 * An RDF value that can name a graph or stand as the subject of a triple.
 */
public interface Resource extends Value {
}
