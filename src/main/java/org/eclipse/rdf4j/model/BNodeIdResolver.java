package org.eclipse.rdf4j.model;

/**
 * Implemented by a backend's value factory that can tell whether a blank-node ID is already in use.
 */
public interface BNodeIdResolver {

	boolean hasBNodeId(String id);
}
