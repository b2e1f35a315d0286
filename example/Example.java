/*
 * Runs the library end to end. A Store record creates values through the shared SimpleValueFactory
 * and reports a fixed set of blank-node IDs as stored. A scope bound to that store creates two
 * fresh blank nodes, and a remote row is mapped into the scope and converted back for the same
 * endpoint. Last, a strategy decision is recorded inside an explanation context and printed as
 * text.
 */
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.BNodeIdResolver;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.explanation.Explanation;
import org.eclipse.rdf4j.query.explanation.QueryExplanationContext;
import org.eclipse.rdf4j.query.explanation.StrategyDecision;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;
import org.eclipse.rdf4j.query.impl.BlankNodeReferences;
import org.eclipse.rdf4j.query.impl.MapBindingSet;
import org.eclipse.rdf4j.query.impl.RemoteBNode;

/**
 * Uses the library as a query engine would: fresh blank nodes beside stored ones, a remote result imported and sent
 * back, a reference token, and a strategy decision captured while previewing a plan.
 */
public class Example {

	/** A backend's value factory that knows which blank-node IDs it stores. */
	record Store(Set<String> stored) implements ValueFactory, BNodeIdResolver {
		/**
		 * Delegates to the SimpleValueFactory singleton, so generated IDs come from that
		 * instance's prefix and counter, not from this store.
		 */
		public BNode createBNode() {
			return SimpleValueFactory.getInstance().createBNode();
		}

		public BNode createBNode(String id) {
			return SimpleValueFactory.getInstance().createBNode(id);
		}

		public TripleTerm createTripleTerm(Resource subject, IRI predicate, Value object) {
			return SimpleValueFactory.getInstance().createTripleTerm(subject, predicate, object);
		}

		/**
		 * Answers from the stored set alone: "q-0" and "q-2" give true, any other ID false.
		 */
		public boolean hasBNodeId(String id) {
			return stored.contains(id);
		}
	}

	public static void main(String[] args) {
		// Both stored IDs begin with the "q-" prefix given to the scope below.
		Store store = new Store(Set.of("q-0", "q-2"));
		BlankNodeAllocationScope scope = new BlankNodeAllocationScope("q-", null);
		// The store is bound as the scope's local factory before any node is created or imported.
		scope.bindLocalValueFactory(store);
		// Sorting fixes the printed order, since the iteration order of Set.of is unspecified.
		System.out.println("stored: " + store.stored().stream().sorted().toList());
		System.out.println("fresh: " + scope.createBNode(store) + " " + scope.createBNode(store));

		// The same endpoint object is passed to both the import and the export below.
		Object endpoint = new Object();
		MapBindingSet row = new MapBindingSet();
		row.addBinding("x", SimpleValueFactory.getInstance().createBNode("r1"));
		// The row binds x to a blank node with ID r1, and map is called with null as its second
		// argument.
		BindingSet imported = RemoteBNode.newResponseScope(scope, store, endpoint, true).map(row, null);
		System.out.println("imported: _:r1 as " + imported.getValue("x"));
		// The imported set is sent back with only the name "x" selected.
		BindingSet sent = RemoteBNode.toRemoteBindings(imported, Set.of("x"), endpoint, true, true);
		System.out.println("sent back: " + sent.getValue("x"));
		System.out.println("reference: " + BlankNodeReferences.toReference("node 1"));

		// try-with-resources closes the context after the decision is printed.
		try (QueryExplanationContext context = QueryExplanationContext.enter(Explanation.Level.Optimized)) {
			// Two candidates are recorded: HashJoin is flagged true and MergeJoin false, with a
			// reason for declining it.
			QueryExplanationContext.record(new StrategyDecision("join", System.currentTimeMillis(), "static",
					"HashJoin", "NestedLoopJoin", "The right side is small",
					List.of(new StrategyDecision.Candidate("HashJoin", 10, true, "Selected", null, null),
							new StrategyDecision.Candidate("MergeJoin", 5, false, "Declined", "Inputs are not sorted",
									null))));
			// Index 0 is read because the record call above is the only one in this block.
			System.out.print(context.decisions().get(0).toText());
		}
	}
}
