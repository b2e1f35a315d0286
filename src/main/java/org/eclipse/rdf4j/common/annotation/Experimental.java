package org.eclipse.rdf4j.common.annotation;

/**
 * Marks an API that may change or be removed without notice.
 */
public @interface Experimental {
}
