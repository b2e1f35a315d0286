/*
 * Checks that requireRepresentableReadDataset refuses a read dataset only when it is explicit and
 * has neither default nor named graphs.
 */
package org.eclipse.rdf4j.query.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;

import org.eclipse.rdf4j.model.Resource;
import org.junit.jupiter.api.Test;

class DatasetUtilsTest {

	@Test
	void onlyAnExplicitReadDatasetWithNoGraphsIsRefused() {
		Set<Resource> graph = Set.of(TestBackend.VF.createIRI("urn:g"));
		// An explicit dataset with empty defaults and null named graphs is refused. A non-explicit
		// dataset passes, as do one with default graphs, one with named graphs, and null. The
		// remove graphs play no part here.
		assertThrows(IllegalArgumentException.class, () -> DatasetUtils
				.requireRepresentableReadDataset(new TestDataset(Set.of(), null, Set.of(), null, true)));
		DatasetUtils.requireRepresentableReadDataset(new TestDataset(Set.of(), null, Set.of(), null, false));
		DatasetUtils.requireRepresentableReadDataset(new TestDataset(graph, Set.of(), null, null, true));
		DatasetUtils.requireRepresentableReadDataset(new TestDataset(null, graph, null, null, true));
		DatasetUtils.requireRepresentableReadDataset(null);
	}
}
