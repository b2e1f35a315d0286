package org.eclipse.rdf4j.query;

/**
 * Thrown when a query cannot be evaluated.
 */
public class QueryEvaluationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public QueryEvaluationException(String message) {
		super(message);
	}

	public QueryEvaluationException(String message, Throwable cause) {
		super(message, cause);
	}
}
