package org.eclipse.rdf4j.query;

import java.io.Serializable;
import java.util.Set;

import org.eclipse.rdf4j.model.Value;

/**
 * A set of named values, such as one query solution.
 */
public interface BindingSet extends Iterable<Binding>, Serializable {

	Set<String> getBindingNames();

	Binding getBinding(String name);

	Value getValue(String name);

	boolean hasBinding(String name);

	int size();
}
