package org.eclipse.rdf4j.query;

import java.util.Set;

import org.eclipse.rdf4j.model.Resource;

/**
 * The graphs a query reads from and an update writes to. A graph name can be a blank node.
 */
public interface Dataset {

	Set<Resource> getDefaultGraphResources();

	Set<Resource> getNamedGraphResources();

	Set<Resource> getDefaultRemoveGraphResources();

	Resource getDefaultInsertGraphResource();

	/** Whether the query names its read graphs explicitly rather than reading the whole store. */
	boolean isExplicitReadDataset();
}
