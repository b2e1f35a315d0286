/*
 * Rejects a dataset marked as an explicit read dataset whose default and named graph sets are both
 * null or empty; null or non-explicit datasets pass unchecked.
 */
package org.eclipse.rdf4j.query.impl;

import java.util.Set;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.query.Dataset;

@InternalUseOnly
public final class DatasetUtils {

	private DatasetUtils() {
	}

	public static void requireRepresentableReadDataset(Dataset dataset) {
		if (dataset != null && dataset.isExplicitReadDataset()
				&& isEmpty(dataset.getDefaultGraphResources())
				&& isEmpty(dataset.getNamedGraphResources())) {
			throw new IllegalArgumentException(
					"An explicit empty read dataset cannot be serialized using graph names");
		}
	}

	private static boolean isEmpty(Set<?> graphs) {
		return graphs == null || graphs.isEmpty();
	}
}
