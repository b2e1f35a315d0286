package org.eclipse.rdf4j.query;

import java.io.Serializable;

import org.eclipse.rdf4j.model.Value;

/**
 * A named value of a query solution.
 */
public interface Binding extends Serializable {

	String getName();

	Value getValue();
}
