/*
 * Tests the explanation context that is reached through static methods while a query is explained.
 * Entering it at a level decides whether it is a preview and which bindings are visible. A nested
 * context hides the outer one until it is closed, and the outer one is then current again.
 * Decisions are kept only in preview. The tests also show how runtime conditions turn a recorded
 * strategy decision into a runtime-dependent one, and how a decision renders as a summary line and
 * as a text table.
 */
package org.eclipse.rdf4j.query.explanation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.explanation.Explanation.Level;
import org.eclipse.rdf4j.query.explanation.StrategyDecision.Candidate;
import org.eclipse.rdf4j.query.impl.MapBindingSet;
import org.junit.jupiter.api.Test;

class QueryExplanationContextTest {

	/**
	 * An eligible candidate with the higher priority. Its null reason shows as an empty cell in
	 * the rendered table.
	 */
	private static final Candidate HASH = new Candidate("HashJoin", 10, true, "Selected", null, null);
	/**
	 * An ineligible candidate with a reason for declining. The runtime-condition test shows that
	 * conditions leave it as it is.
	 */
	private static final Candidate MERGE = new Candidate("MergeJoin", 5, false, "Declined", "Inputs are not sorted",
			null);
	/**
	 * All three tests share this decision. Recording relabels it on capture, so the same instance
	 * can be recorded several times in one context.
	 */
	private static final StrategyDecision JOIN = new StrategyDecision("join", 1, "static", "HashJoin",
			"NestedLoopJoin", "The right side is small", List.of(HASH, MERGE));

	@Test
	void capturesDecisionsOnlyWhilePreviewingAndRestoresTheOuterContext() {
		MapBindingSet bindings = new MapBindingSet();
		bindings.addBinding("x", SimpleValueFactory.getInstance().createIRI("urn:x"));
		// Optimized is the preview level, so this context captures decisions and exposes the given
		// bindings.
		try (QueryExplanationContext outer = QueryExplanationContext.enter(Level.Optimized, bindings)) {
			assertTrue(QueryExplanationContext.isPreview());
			assertEquals(bindings.getValue("x"), QueryExplanationContext.bindings().getValue("x"));
			Object plan = new Object();
			// inspectOnce is true only the first time a given object is seen in this context.
			assertTrue(QueryExplanationContext.inspectOnce(plan));
			assertFalse(QueryExplanationContext.inspectOnce(plan));
			// Executed nests a context that is not a preview and has no bindings. Closing it makes
			// the outer context current again.
			try (QueryExplanationContext inner = QueryExplanationContext.enter(Level.Executed)) {
				assertFalse(QueryExplanationContext.isPreview());
				assertEquals(0, QueryExplanationContext.bindings().size());
				// Outside preview, inspectOnce is false even for a new object, and the record call
				// below keeps nothing.
				assertFalse(QueryExplanationContext.inspectOnce(new Object()));
				QueryExplanationContext.record(JOIN);
				assertEquals(List.of(), inner.decisions());
			}
			assertTrue(QueryExplanationContext.isPreview());
			QueryExplanationContext.record(JOIN);
			QueryExplanationContext.record(JOIN);
			// The second record made here is labelled "Decision 2: join", so the record made
			// inside the inner context did not land in this list.
			assertEquals("Decision 2: join", outer.decisions().get(1).decisionPoint());
		}
		// Once the outermost context is closed, no preview is active.
		assertFalse(QueryExplanationContext.isPreview());
	}

	@Test
	void runtimeConditionMakesTheDecisionAndEligibleCandidatesRuntimeDependent() {
		try (QueryExplanationContext context = QueryExplanationContext.enter(Level.Optimized)) {
			// Nested conditions are joined with "; " from outer to inner. They apply only to
			// records made inside the callbacks.
			QueryExplanationContext.withRuntimeCondition("?x is bound",
					() -> QueryExplanationContext.withRuntimeCondition("?y is small",
							() -> QueryExplanationContext.record(JOIN)));
			QueryExplanationContext.record(JOIN);
			StrategyDecision dependent = context.decisions().get(0);
			assertEquals("runtime dependent", dependent.mode());
			// A runtime-dependent decision names no current choice, and its reason becomes the
			// joined conditions.
			assertNull(dependent.wouldSelect());
			assertEquals("?x is bound; ?y is small", dependent.reason());
			// Only eligible candidates are rewritten: priority and eligibility become null, the
			// decision becomes "Runtime dependent", and the joined conditions fill the last field.
			// MERGE is kept unchanged.
			assertEquals(new Candidate("HashJoin", null, null, "Runtime dependent", null, "?x is bound; ?y is small"),
					dependent.candidates().get(0));
			assertEquals(MERGE, dependent.candidates().get(1));
			// When there is no choice, the summary prints the placeholder "Runtime dependent" with
			// the mode in brackets.
			assertEquals("Would select now: Runtime dependent (runtime dependent)", dependent.summary());
			// The record made after the callbacks returned keeps the decision's static mode.
			assertEquals("static", context.decisions().get(1).mode());
		}
	}

	@Test
	void rendersADecisionAsText() {
		// The text form is a heading with the decision point, the summary with its fallback, and
		// the reason line. A header follows, then one row per candidate in list order, with Yes/No
		// for eligibility and an empty cell for a null reason.
		assertEquals("Strategies — join\n"
				+ "Would select now: HashJoin (static); fallback: NestedLoopJoin\n"
				+ "The right side is small\n"
				+ "Priority | Strategy | Can attempt? | Decision | Reason\n"
				+ "10 | HashJoin | Yes | Selected | \n"
				+ "5 | MergeJoin | No | Declined | Inputs are not sorted\n", JOIN.toText());
		// With nothing selected, the placeholder depends on the mode: "no dispatch" gives "No
		// strategy required", while "static" gives "No eligible strategy".
		assertEquals("Would select now: No strategy required (no dispatch)",
				new StrategyDecision("filter", 1, "no dispatch", null, null, "", List.of()).summary());
		assertEquals("Would select now: No eligible strategy (static)",
				new StrategyDecision("join", 1, "static", null, null, "", List.of()).summary());
	}
}
