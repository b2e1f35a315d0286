package org.eclipse.rdf4j.model.impl;

import java.util.Objects;

import org.eclipse.rdf4j.model.BNode;

/**
 * A blank node that is equal to any other blank node with the same ID.
 */
public class SimpleBNode implements BNode {

	private static final long serialVersionUID = 1L;

	private final String id;

	protected SimpleBNode(String id) {
		this.id = Objects.requireNonNull(id);
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof BNode node && id.equals(node.getID());
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return "_:" + id;
	}
}
