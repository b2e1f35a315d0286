/*
 * A SimpleBNode subclass for the nodes BlankNodeAllocationScope generates; restore rebuilds one
 * from an ID.
 */
package org.eclipse.rdf4j.query.impl;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.impl.SimpleBNode;

@InternalUseOnly
public final class GeneratedBNode extends SimpleBNode {

	private static final long serialVersionUID = 1L;

	GeneratedBNode(String id) {
		super(id);
	}

	public static GeneratedBNode restore(String id) {
		return new GeneratedBNode(id);
	}
}
