/*
 * Decides whether a blank node refers to an already stored node, and gives its raw id. Remote and
 * generated nodes never do, repository nodes answer for themselves, and others are checked through
 * the factory when it resolves stored ids.
 */
package org.eclipse.rdf4j.query.impl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.StoredBNodeIdResolver;
import org.eclipse.rdf4j.model.ValueFactory;

/**
 * Resolves blank-node provenance, caching stored-id lookups in a bounded least-recently-used map.
 */
@InternalUseOnly
public final class BNodeOrigins {

	public static final int MAX_CACHED_LOOKUPS = 65536;

	private final ValueFactory factory;
	/**
	 * Access order means reads refresh an entry; after an insert pushes the size past
	 * MAX_CACHED_LOOKUPS, the least recently used entry is evicted.
	 */
	private final Map<String, Boolean> stored = new LinkedHashMap<>(256, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
			return size() > MAX_CACHED_LOOKUPS;
		}
	};

	public BNodeOrigins(ValueFactory factory) {
		this.factory = Objects.requireNonNull(factory);
	}

	public boolean isReference(BNode value) {
		if (value instanceof RemoteBNode || value instanceof GeneratedBNode) {
			return false;
		}
		if (value instanceof RepositoryBNode result) {
			return result.isReference();
		}
		if (factory instanceof StoredBNodeIdResolver resolver) {
			String id = value.getID();
			Boolean known = stored.get(id);
			if (known == null) {
				// False answers are cached too, so each id is queried once until evicted.
				known = resolver.hasStoredBNodeId(id);
				stored.put(id, known);
			}
			return known;
		}
		return false;
	}

	public static String rawID(BNode value) {
		return value instanceof RepositoryBNode result ? result.getRawID() : value.getID();
	}
}
