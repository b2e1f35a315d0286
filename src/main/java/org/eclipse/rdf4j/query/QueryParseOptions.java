package org.eclipse.rdf4j.query;

import java.io.Serializable;

/**
 * Immutable query-string parser compatibility settings.
 */
public record QueryParseOptions(boolean blankNodeReferences) implements Serializable {

	/** Parsing with blank-node references enabled. */
	public static final QueryParseOptions DEFAULT = new QueryParseOptions(true);

	/** Strict parsing with blank-node references disabled. */
	public static final QueryParseOptions STRICT = new QueryParseOptions(false);
}
