package org.eclipse.rdf4j.model;

/**
 * Implemented by a backend's value factory that can tell whether a blank-node ID is stored in the backend.
 */
public interface StoredBNodeIdResolver {

	boolean hasStoredBNodeId(String id);
}
