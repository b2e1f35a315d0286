package org.eclipse.rdf4j.common.annotation;

/**
 * Marks an API that is public for technical reasons only and is not meant for use outside RDF4J.
 */
public @interface InternalUseOnly {
}
