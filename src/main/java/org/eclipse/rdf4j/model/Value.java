package org.eclipse.rdf4j.model;

import java.io.Serializable;

/**
 * An RDF value.
 */
public interface Value extends Serializable {
}
