/*
 * Holds one flag that turns experimental query optimizations on or off, and only two shared
 * instances of it ever exist.
 */
package org.eclipse.rdf4j.query;

/**
 * Query-time execution policy selected without changing the query string.
 */
public final class QueryExecutionPolicy {

	public static final QueryExecutionPolicy DEFAULT = new QueryExecutionPolicy(false);
	public static final QueryExecutionPolicy EXPERIMENTAL = new QueryExecutionPolicy(true);
	private final boolean experimentalQueryOptimizations;

	private QueryExecutionPolicy(boolean experimentalQueryOptimizations) {
		this.experimentalQueryOptimizations = experimentalQueryOptimizations;
	}

	/**
	 * Returns one of the two shared constants instead of allocating, so two policies with the same
	 * flag are the same object.
	 */
	public static QueryExecutionPolicy of(boolean experimentalQueryOptimizations) {
		return experimentalQueryOptimizations ? EXPERIMENTAL : DEFAULT;
	}

	public boolean experimentalQueryOptimizations() {
		return experimentalQueryOptimizations;
	}
}
