package org.eclipse.rdf4j.query;

import org.eclipse.rdf4j.model.Value;

/**
 * Base of binding sets, reading values and presence through {@link #getBinding(String)}.
 */
public abstract class AbstractBindingSet implements BindingSet {

	private static final long serialVersionUID = 1L;

	@Override
	public Value getValue(String name) {
		Binding binding = getBinding(name);
		return binding == null ? null : binding.getValue();
	}

	@Override
	public boolean hasBinding(String name) {
		return getBinding(name) != null;
	}
}
