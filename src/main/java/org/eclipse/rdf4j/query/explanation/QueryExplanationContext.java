/*
 * Tracks, per thread, whether a query plan is being previewed, and collects the strategy decisions
 * made meanwhile. Entering pushes a context over the current one and close restores the one
 * beneath, so contexts must be closed in reverse order. The static helpers act only when the
 * thread's current context is a preview.
 */
package org.eclipse.rdf4j.query.explanation;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;
import org.eclipse.rdf4j.query.impl.MapBindingSet;

/**
 * Internal thread-bound context that captures structured strategy decisions while previewing a query plan.
 */
@Experimental
@InternalUseOnly
public final class QueryExplanationContext implements AutoCloseable {

	private static final ThreadLocal<QueryExplanationContext> CURRENT = new ThreadLocal<>();

	private final QueryExplanationContext previous;
	private final boolean preview;
	private final Map<Object, Boolean> inspected = new IdentityHashMap<>();
	private final List<StrategyDecision> decisions = new ArrayList<>();
	private final BindingSet bindings;
	private String runtimeCondition;

	private QueryExplanationContext(boolean preview, BindingSet bindings) {
		this.previous = CURRENT.get();
		this.preview = preview;
		// Bindings are copied, so the caller's later changes are not seen; null gives an empty
		// set.
		MapBindingSet copy = new MapBindingSet();
		if (bindings != null) {
			bindings.forEach(copy::addBinding);
		}
		this.bindings = copy;
		CURRENT.set(this);
	}

	public static QueryExplanationContext enter(Explanation.Level level) {
		return enter(level, EmptyBindingSet.getInstance());
	}

	public static QueryExplanationContext enter(Explanation.Level level, BindingSet bindings) {
		// Only the Optimized level previews, yet other levels still push a context, which hides an
		// outer preview until closed.
		return new QueryExplanationContext(level == Explanation.Level.Optimized, bindings);
	}

	public static BindingSet bindings() {
		return isPreview() ? CURRENT.get().bindings : EmptyBindingSet.getInstance();
	}

	public static void withRuntimeCondition(String condition, Runnable inspect) {
		if (!isPreview()) {
			return;
		}
		QueryExplanationContext context = CURRENT.get();
		String previousCondition = context.runtimeCondition;
		// Nested conditions join, e.g. "A" then "B" gives "A; B"; finally restores "A" even if
		// inspect throws.
		context.runtimeCondition = previousCondition == null ? condition : previousCondition + "; " + condition;
		try {
			inspect.run();
		} finally {
			context.runtimeCondition = previousCondition;
		}
	}

	public static void record(StrategyDecision decision) {
		if (!isPreview()) {
			return;
		}
		QueryExplanationContext context = CURRENT.get();
		String condition = context.runtimeCondition;
		List<StrategyDecision.Candidate> candidates = decision.candidates();
		if (condition != null) {
			// Under a condition, candidates not explicitly declined lose priority and eligibility
			// and become Runtime dependent with that condition.
			candidates = candidates.stream()
					.map(candidate -> Boolean.FALSE.equals(candidate.canAttempt()) ? candidate
							: new StrategyDecision.Candidate(candidate.strategy(), null, null, "Runtime dependent", null,
									condition))
					.toList();
		}
		// Numbers decisions from 1 in recording order; under a condition, mode becomes runtime
		// dependent, selection and fallback are dropped, and the reason is the condition.
		context.decisions
				.add(new StrategyDecision("Decision " + (context.decisions.size() + 1) + ": "
						+ decision.decisionPoint(), decision.capturedAtMillis(),
						condition == null ? decision.mode() : "runtime dependent",
						condition == null ? decision.wouldSelect() : null,
						condition == null ? decision.fallback() : null,
						condition == null ? decision.reason() : condition, candidates));
	}

	public List<StrategyDecision> decisions() {
		return List.copyOf(decisions);
	}

	public static boolean isPreview() {
		QueryExplanationContext context = CURRENT.get();
		return context != null && context.preview;
	}

	/**
	 * True only on a plan object's first sighting in a preview; identity decides sameness, so
	 * equal but distinct plans each count.
	 */
	public static boolean inspectOnce(Object plan) {
		QueryExplanationContext context = CURRENT.get();
		return context != null && context.preview && context.inspected.put(plan, Boolean.TRUE) == null;
	}

	@Override
	public void close() {
		// With no outer context, the entry is removed rather than left holding null.
		if (previous == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(previous);
		}
	}
}
