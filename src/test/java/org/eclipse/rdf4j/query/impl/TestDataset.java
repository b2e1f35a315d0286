package org.eclipse.rdf4j.query.impl;

import java.util.Set;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.query.Dataset;

/** A caller's dataset for the tests. */
record TestDataset(Set<Resource> getDefaultGraphResources, Set<Resource> getNamedGraphResources,
		Set<Resource> getDefaultRemoveGraphResources, Resource getDefaultInsertGraphResource,
		boolean isExplicitReadDataset) implements Dataset {
}
