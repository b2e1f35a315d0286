package org.eclipse.rdf4j.model;

/**
 * An RDF blank node.
 */
public interface BNode extends Resource {

	String getID();
}
