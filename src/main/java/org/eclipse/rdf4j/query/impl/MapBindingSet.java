package org.eclipse.rdf4j.query.impl;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.AbstractBindingSet;
import org.eclipse.rdf4j.query.Binding;

/**
 * A mutable binding set that keeps its bindings in insertion order.
 */
public class MapBindingSet extends AbstractBindingSet {

	private static final long serialVersionUID = 1L;

	private final Map<String, Binding> bindings;

	public MapBindingSet() {
		this(8);
	}

	public MapBindingSet(int capacity) {
		bindings = new LinkedHashMap<>(capacity);
	}

	/** Adds a binding, replacing any binding of the same name. */
	public void addBinding(Binding binding) {
		bindings.put(binding.getName(), binding);
	}

	public void addBinding(String name, Value value) {
		addBinding(new SimpleBinding(name, value));
	}

	/** Binds the name to the value, replacing any binding of that name in its place. */
	public void setBinding(String name, Value value) {
		addBinding(name, value);
	}

	@Override
	public Set<String> getBindingNames() {
		return bindings.keySet();
	}

	@Override
	public Binding getBinding(String name) {
		return bindings.get(name);
	}

	@Override
	public int size() {
		return bindings.size();
	}

	@Override
	public Iterator<Binding> iterator() {
		return bindings.values().iterator();
	}

	private record SimpleBinding(String name, Value value) implements Binding {
		@Override
		public String getName() {
			return name;
		}

		@Override
		public Value getValue() {
			return value;
		}
	}
}
