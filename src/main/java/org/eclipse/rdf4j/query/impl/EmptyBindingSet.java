/*
 * Represents a solution with no bindings through one shared instance. Every lookup returns null,
 * so the inherited getValue yields null and hasBinding yields false.
 */
package org.eclipse.rdf4j.query.impl;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.rdf4j.query.AbstractBindingSet;
import org.eclipse.rdf4j.query.Binding;

/**
 * A binding set with no bindings.
 */
public final class EmptyBindingSet extends AbstractBindingSet {

	private static final long serialVersionUID = 1L;

	/**
	 * Because the constructor is private, callers reach this single instance through getInstance.
	 */
	private static final EmptyBindingSet INSTANCE = new EmptyBindingSet();

	private EmptyBindingSet() {
	}

	public static EmptyBindingSet getInstance() {
		return INSTANCE;
	}

	@Override
	public Set<String> getBindingNames() {
		return Set.of();
	}

	@Override
	public Binding getBinding(String name) {
		return null;
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public Iterator<Binding> iterator() {
		return Collections.emptyIterator();
	}
}
