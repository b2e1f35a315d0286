/*
 * Blank node taken from a negotiated result, whose ID is the wire ID and which also keeps a raw ID
 * and a reference flag. The flag is transient, so after Java deserialization it reads false while
 * the raw ID is kept.
 */
package org.eclipse.rdf4j.query.impl;

import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.impl.SimpleBNode;

@InternalUseOnly
public final class RepositoryBNode extends SimpleBNode {

	private static final long serialVersionUID = 1L;

	private final String rawID;
	private final transient boolean reference;

	private RepositoryBNode(String wireID, String rawID, boolean reference) {
		super(wireID);
		this.rawID = Objects.requireNonNull(rawID);
		this.reference = reference;
	}

	public static RepositoryBNode fromNegotiatedResult(String wireID, String rawID, boolean reference) {
		return new RepositoryBNode(wireID, rawID, reference);
	}

	public String getRawID() {
		return rawID;
	}

	public boolean isReference() {
		return reference;
	}
}
