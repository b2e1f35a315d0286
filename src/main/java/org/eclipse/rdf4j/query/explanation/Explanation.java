package org.eclipse.rdf4j.query.explanation;

/**
 * An explanation of how a query is or was evaluated.
 */
public interface Explanation {

	/**
	 * How far a query is taken before it is explained: parsed only, optimized into a plan (a preview that runs
	 * nothing), executed, or executed and timed.
	 */
	enum Level {
		Unoptimized,
		Optimized,
		Executed,
		Timed
	}
}
